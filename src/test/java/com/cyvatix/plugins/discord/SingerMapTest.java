/*
 * Checks SingerMap's lookups by singer name and by user id, and its TSV file across restarts. It
 * also checks how lines it cannot use are skipped and how a whole file it cannot read is kept
 * aside.
 */
package com.cyvatix.plugins.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingerMapTest {

    @TempDir
    Path dir;

    @Test
    void findsEveryUserOfASingerByTheHostsNameKey() {
        SingerMap map = new SingerMap(dir.resolve("singer-map.tsv").toFile());
        map.put("111", "Mary  Jane", SingerMap.Origin.SLASH);
        map.put("222", " mary jane ", SingerMap.Origin.MANUAL);
        map.put("333", "Bob", SingerMap.Origin.MANUAL);
        // Both spellings match "MARY JANE", so the lookup ignores case, trims the ends and
        // collapses inner spaces; the results come back in order of user id.
        assertEquals(List.of("111", "222"), map.userIdsForSinger("MARY JANE"));
        // Blank and null names match no one.
        assertTrue(map.userIdsForSinger("  ").isEmpty());
        assertTrue(map.userIdsForSinger(null).isEmpty());

        // Putting a blank name removes the mapping, so the remove below finds nothing and returns
        // false.
        map.put("333", "", SingerMap.Origin.MANUAL);
        assertNull(map.forUser("333"), "a blank name unmaps");
        assertFalse(map.remove("333"));
    }

    @Test
    void mappingsSurviveARestartAndBadLinesAreSkipped() throws Exception {
        File file = dir.resolve("singer-map.tsv").toFile();
        SingerMap map = new SingerMap(file);
        map.put("111", "Alice", SingerMap.Origin.SLASH);
        map.noteDiscordName("111", "alice#discord");
        // The three added lines have no user id, no singer name, and a bad origin with a bad
        // timestamp. The first two are skipped; the third is kept as MANUAL with updatedAt 0, so
        // two entries remain.
        Files.writeString(file.toPath(), Files.readString(file.toPath())
                + "\tNoUser\tMANUAL\t1\n222\t\tMANUAL\t1\n333\tBob\tweird\tnotanumber\n");

        SingerMap again = new SingerMap(file);
        assertEquals(2, again.size());
        assertEquals(SingerMap.Origin.SLASH, again.forUser("111").origin);
        // The name given by noteDiscordName lives only in memory and reads back empty after a
        // restart.
        assertEquals("", again.forUser("111").discordName, "the Discord name is not saved");
        assertEquals(SingerMap.Origin.MANUAL, again.forUser("333").origin);
        assertEquals(0L, again.forUser("333").updatedAt);
    }

    @Test
    void anUnreadableFileIsKeptAsideAndNotSavedOver() throws Exception {
        File file = dir.resolve("singer-map.tsv").toFile();
        // The ë written as a single ISO-8859-1 byte makes the file unreadable as a whole, not just
        // that line.
        Files.write(file.toPath(), "111\tZo\u00eb\n333\tBob\n".getBytes(StandardCharsets.ISO_8859_1));
        new SingerMap(file).put("444", "Carol", SingerMap.Origin.SLASH);
        // The put does not overwrite the old contents; they are kept in a ".unreadable" file
        // beside the map.
        assertTrue(Files.readString(dir.resolve("singer-map.tsv.unreadable"), StandardCharsets.ISO_8859_1).contains("333\tBob"));
    }
}
