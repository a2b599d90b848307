/*
 * Keeps a persisted mapping from Discord user ID to karaoke singer name, one entry per user. It is
 * loaded once from a tab-separated file when constructed and rewritten in full after each put or
 * removal. Lookups go by user or, through userIdsForSinger, by normalized singer name, so several
 * users may share one name. The public methods are synchronized on the instance, so callers on
 * different threads see whole updates. The Discord display name is held in memory only and is not
 * written to the file.
 */
package com.cyvatix.plugins.discord;

import com.cyvatix.plugin.SingerNames;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SingerMap {

    /**
     * How a mapping was made; missing or unknown values in the file read as MANUAL.
     */
    public enum Origin {
        SLASH, MANUAL, QUEUE;

        /**
         * Case and surrounding spaces are ignored, so " slash " parses as SLASH.
         */
        static Origin parse(String s) {
            if (s == null) return MANUAL;
            try { return Origin.valueOf(s.trim().toUpperCase()); }
            catch (IllegalArgumentException e) { return MANUAL; }
        }
    }

    public static class Entry {
        public final String userId;
        public final String singerName;
        public final Origin origin;
        public final long updatedAt;
        /**
         * Kept in memory only; put carries it over when an entry under the same ID is replaced.
         */
        public String discordName = "";

        public Entry(String userId, String singerName, Origin origin, long updatedAt) {
            this.userId = userId;
            this.singerName = singerName;
            this.origin = origin;
            this.updatedAt = updatedAt;
        }
    }

    private final File file;
    /**
     * Insertion order is kept, and it is also the order lines are saved and IDs are returned.
     */
    private final Map<String, Entry> byUser = new LinkedHashMap<>();

    public SingerMap(File file) {
        this.file = file;
        load();
    }

    /**
     * Matches by normalized name; a name that normalizes to empty matches no one.
     */
    public synchronized List<String> userIdsForSinger(String singerName) {
        List<String> out = new ArrayList<>(2);
        String want = normalize(singerName);
        if (want.isEmpty()) return out;
        for (Entry e : byUser.values()) {
            if (normalize(e.singerName).equals(want)) {
                out.add(e.userId);
            }
        }
        return out;
    }

    public synchronized Entry forUser(String userId) {
        return byUser.get(userId);
    }

    public synchronized List<Entry> entries() {
        return new ArrayList<>(byUser.values());
    }

    public synchronized int size() {
        return byUser.size();
    }

    /**
     * A blank ID is ignored and a blank name removes the mapping; the ID and name are trimmed
     * before storing.
     */
    public synchronized void put(String userId, String singerName, Origin origin) {
        if (userId == null || userId.trim().isEmpty()) return;
        if (singerName == null || singerName.trim().isEmpty()) {
            remove(userId);
            return;
        }
        Entry prev = byUser.get(userId);
        Entry e = new Entry(userId.trim(), singerName.trim(), origin,
                System.currentTimeMillis());
        if (prev != null) e.discordName = prev.discordName;
        byUser.put(e.userId, e);
        save();
    }

    public synchronized boolean remove(String userId) {
        if (userId == null) return false;
        boolean had = byUser.remove(userId) != null;
        // The file is written only when an entry was actually removed.
        if (had) save();
        return had;
    }

    public synchronized void noteDiscordName(String userId, String discordName) {
        Entry e = byUser.get(userId);
        // Users with no mapping are ignored; nothing is saved, since the display name is not
        // persisted.
        if (e != null && discordName != null) e.discordName = discordName;
    }

    private void load() {
        if (file == null || !file.exists()) return;
        try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Empty lines and lines starting with #, such as the header save writes, are
                // skipped.
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                // The -1 limit keeps trailing empty fields; lines with fewer than two fields or a
                // blank ID or name are dropped, and a missing or bad timestamp reads as 0.
                String[] f = line.split("\t", -1);
                if (f.length < 2 || f[0].trim().isEmpty() || f[1].trim().isEmpty()) continue;
                long ts = 0L;
                if (f.length > 3) {
                    try { ts = Long.parseLong(f[3].trim()); } catch (NumberFormatException ignored) {}
                }
                Entry e = new Entry(f[0].trim(), f[1].trim(),
                        Origin.parse(f.length > 2 ? f[2] : null), ts);
                // A later line for the same user replaces an earlier one.
                byUser.put(e.userId, e);
            }
        } catch (IOException e) {
            // An unreadable file leaves the map with whatever was read so far, possibly empty; the
            // file is kept aside so that the next save does not write the partial map over it.
            File aside = new File(file.getPath() + ".unreadable");
            file.renameTo(aside);
            System.err.println("[Discord] singer map unreadable, kept as " + aside + ": " + e.getMessage());
        }
    }

    private void save() {
        if (file == null) return;
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // write to a temp file first, then move it over the real one
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try (BufferedWriter w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            // The header starts with # so load skips it; each line after it holds the fields in
            // the order shown.
            w.write("# QUP Discord Party -- discordUserId\tqupSingerName\torigin\tupdatedAtEpochMs");
            w.newLine();
            for (Entry e : byUser.values()) {
                w.write(e.userId); w.write('\t');
                w.write(e.singerName); w.write('\t');
                w.write(e.origin.name()); w.write('\t');
                w.write(Long.toString(e.updatedAt)); w.newLine();
            }
        } catch (IOException e) {
            // A failure while writing the temp file leaves the real file untouched.
            System.err.println("[Discord] singer map save failed: " + e.getMessage());
            return;
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("[Discord] singer map save failed: " + e.getMessage());
        }
    }

    /**
     * Delegates to SingerNames, so the same rule decides matches here and in RoomController's
     * up-next key.
     */
    static String normalize(String s) {
        return SingerNames.normalize(s);
    }
}
