package examplehost;

import com.cyvatix.plugin.AudioTap;
import com.cyvatix.plugin.PlaybackEvent;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.SingerNames;
import com.cyvatix.plugins.discord.DiscordPartyPlugin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the karaoke host program, which can't be had here: it does the host's part for the
 * plugin and no more. It loads DiscordPartyPlugin, hands it this PluginContext, shows the settings
 * tab in a window, and turns typed commands into the player's playback events:
 *
 * <pre>
 *   song SINGER | TITLE | SECONDS   a song starts
 *   next SINGER | TITLE             the next song is known
 *   end                             the song ends
 *   filler FILE.wav                 filler starts, and its audio goes to the plugin's tap
 *   quit
 * </pre>
 *
 * {@code java -cp … examplehost.ExampleHost DATA_DIR ROSTER.tsv} — the roster has one singer a line,
 * {@code NAME<tab>PIN}, the PIN may be left out.
 */
public class ExampleHost implements PluginContext {

    public final DiscordPartyPlugin plugin = new DiscordPartyPlugin();

    private final File dataDir;
    private final Logger logger = Logger.getLogger("plugin");
    /** Singer names, normalized, to their PIN ("" for none). */
    private final Map<String, String> pins = new HashMap<>();
    private volatile AudioTap tap;
    private Thread filler;

    // The player: one song loaded at a time, its position counted while it plays.
    private boolean loaded;
    private boolean playing;
    private int lengthSeconds = -1;
    private long playedMs;
    private long resumedAtMs;

    public ExampleHost(File dataDir, File roster) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(roster.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (line.isBlank() || line.startsWith("#")) continue;
            pins.put(SingerNames.normalize(f[0]), f.length > 1 ? f[1].trim() : "");
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        ExampleHost host = new ExampleHost(new File(args[0]), new File(args[1]));
        host.plugin.init(host);
        JFrame frame = new JFrame("Discord Party settings");
        SwingUtilities.invokeAndWait(() -> {
            frame.setContentPane(new JScrollPane(host.plugin.getConfigPanel()));
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    host.plugin.onConfigPanelClosed();
                    host.plugin.shutdown();
                    System.exit(0);
                }
            });
            frame.setSize(760, 900);
            frame.setVisible(true);
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            host.command(line);
        }
        SwingUtilities.invokeLater(frame::dispose);
    }

    /** One typed command, as the host's player would deliver it. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String[] f = (words.length > 1 ? words[1] : "").split("\\|");
        String singer = f[0].trim();
        String title = f.length > 1 ? f[1].trim() : "";
        switch (words[0]) {
            case "song":
                int length = f.length > 2 ? Integer.parseInt(f[2].trim()) : 0;
                load(length);
                player("playing " + singer + " — " + title);
                plugin.onSongStarted(new PlaybackEvent(singer, title, length, false));
                break;
            case "next":
                plugin.onNextSongPrefetch(new PlaybackEvent(singer, title, 0, false));
                break;
            case "end":
                endSong();
                break;
            case "filler":
                File wav = new File(f[0].trim());
                load(-1);
                player("filler " + wav.getName());
                plugin.onSongStarted(new PlaybackEvent("", wav.getName(), 0, true));
                playFiller(wav);
                break;
            default:
                player("? commands: song SINGER | TITLE | SECONDS, next SINGER | TITLE, end, filler FILE.wav, quit");
        }
    }

    private synchronized void load(int length) {
        if (filler != null) filler.interrupt();
        loaded = length >= 0;
        playing = loaded;
        lengthSeconds = length;
        playedMs = 0;
        resumedAtMs = System.currentTimeMillis();
    }

    private void endSong() {
        synchronized (this) {
            loaded = false;
            playing = false;
        }
        player("song ended");
        plugin.onSongEnded();
    }

    /** Feeds the WAV file's PCM, in its own format, to whichever tap is set, in real time. */
    private synchronized void playFiller(File wav) {
        filler = new Thread(() -> {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
                AudioFormat format = in.getFormat();
                byte[] block = new byte[Math.max(format.getFrameSize(), 1) * 2205];
                long start = System.currentTimeMillis();
                long sent = 0;
                for (int n; (n = in.read(block)) > 0 && !Thread.currentThread().isInterrupted(); ) {
                    AudioTap t = tap;
                    if (t != null) t.onAudio(block, 0, n, format);
                    sent += n;
                    long due = start + (long) (sent / format.getFrameSize() * 1000 / format.getFrameRate());
                    Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                }
                player("filler ended");
            } catch (InterruptedException stopped) {
                player("filler stopped");
            } catch (Exception e) {
                player("filler failed: " + e);
            }
        }, "filler");
        filler.setDaemon(true);
        filler.start();
    }

    private static void player(String what) {
        System.out.println("[player] " + what);
    }

    // --- PluginContext ---------------------------------------------------------------------

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public File getPluginDataDir() { return dataDir; }

    @Override
    public void setFillerAudioTap(AudioTap tap) { this.tap = tap; }

    @Override
    public boolean singerExists(String singerName) {
        return pins.containsKey(SingerNames.normalize(singerName));
    }

    @Override
    public boolean singerHasPin(String singerName) {
        return !pins.getOrDefault(SingerNames.normalize(singerName), "").isEmpty();
    }

    @Override
    public boolean verifySingerPin(String singerName, String pin) {
        return singerHasPin(singerName) && pin != null
                && pins.get(SingerNames.normalize(singerName)).equals(pin.trim());
    }

    @Override
    public synchronized void karaokePause() {
        player("pause");
        if (playing) playedMs += System.currentTimeMillis() - resumedAtMs;
        playing = false;
    }

    @Override
    public synchronized void karaokePlay() {
        player("play");
        if (loaded && !playing) resumedAtMs = System.currentTimeMillis();
        playing = loaded;
    }

    @Override
    public void karaokeNext() {
        player("next: skipping the song");
        endSong();
    }

    @Override
    public synchronized boolean isKaraokePlaying() { return playing; }

    @Override
    public synchronized int getKaraokePositionSeconds() {
        if (!loaded) return -1;
        return (int) ((playedMs + (playing ? System.currentTimeMillis() - resumedAtMs : 0)) / 1000);
    }

    @Override
    public synchronized int getKaraokeLengthSeconds() { return loaded ? lengthSeconds : -1; }
}
