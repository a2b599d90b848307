/*
 * Renders the Discord Party plugin's config pane offscreen to a PNG and reports pass or fail
 * through the exit code. It initialises a real DiscordPartyPlugin against a proxy PluginContext
 * that answers only the data dir, logger and app version. It then builds the pane on the event
 * thread, catching any throwable so the main thread can report it. A second event-thread pass
 * clamps the size, lays out the whole component tree and paints it, and the run passes only when
 * the written file exceeds 4096 bytes.
 */
package com.cyvatix.plugins.discord;

import CyvaTixEngine.Config.ConfigPane;

import com.formdev.flatlaf.FlatDarkLaf;
import com.cyvatix.plugin.PluginContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Visual test for the Discord Party config pane: builds the real plugin (init → getConfigPanel)
 * against a stub context, sizes it, and renders it to a PNG. Exit 0 = it rendered.
 *
 *   java -cp … com.cyvatix.plugins.discord.DiscordPaneRenderTest [outputDir]
 */
public final class DiscordPaneRenderTest {

    public static void main(String[] args) throws Exception {
        File out = new File(args.length > 0 ? args[0] : "build/discord-pane");
        out.mkdirs();
        // A fresh temp directory is the plugin's data dir, so init loads its config and singer map
        // from an empty location.
        File scratch = Files.createTempDirectory("qup-discord-render").toFile();
        scratch.deleteOnExit();

        DiscordPartyPlugin plugin = new DiscordPartyPlugin();
        PluginContext ctx = stubContext(scratch);

        // One-slot arrays carry the panel and any error out of the lambda, because captured locals
        // must be effectively final.
        final JPanel[] holder = new JPanel[1];
        final Throwable[] err = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A look-and-feel failure is ignored so the pane still renders with the default
                // look.
                UIManager.setLookAndFeel(new FlatDarkLaf());
            } catch (Throwable ignored) {
            }
            try {
                plugin.init(ctx);
                holder[0] = plugin.getConfigPanel();
                ConfigPane.applyLightTheme(holder[0]);
            } catch (Throwable t) {
                err[0] = t;
            }
        });
        if (err[0] != null) {
            System.out.println("FAIL  config pane threw during construction");
            err[0].printStackTrace(System.out);
            System.exit(1);
        }
        if (holder[0] == null) {
            System.out.println("FAIL  getConfigPanel() returned null");
            System.exit(1);
        }

        final JPanel panel = holder[0];
        final File png = new File(out, "discord-party-pane.png");
        SwingUtilities.invokeAndWait(() -> {
            Dimension pref = panel.getPreferredSize();
            // Width is clamped to 720..1200 and height to 600..2000, so a preferred width of 500
            // becomes 720 and 1500 becomes 1200.
            int w = Math.max(720, Math.min(1200, pref.width));
            int h = Math.max(600, Math.min(2000, pref.height));
            panel.setSize(w, h);
            panel.doLayout();
            // doLayout only positions direct children, so the recursive pass gives nested
            // components real bounds before painting.
            layoutTree(panel);

            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // printAll paints the panel and all its descendants into the image without the panel
            // being shown in a window.
            panel.printAll(g);
            g.dispose();
            try {
                ImageIO.write(img, "png", png);
            } catch (Exception e) {
                System.out.println("FAIL  could not write PNG: " + e);
            }
        });

        // A failed PNG write only prints a message, so this size check is what turns it into exit
        // code 1.
        boolean ok = png.isFile() && png.length() > 4096;
        System.out.println((ok ? "PASS  " : "FAIL  ") + "config pane rendered -> " + png.getAbsolutePath()
                + " (" + png.length() + " bytes)");
        plugin.shutdown();
        System.exit(ok ? 0 : 1);
    }

    /** Recursive doLayout so nested contents get real bounds before printAll. */
    private static void layoutTree(Container c) {
        c.doLayout();
        for (Component child : c.getComponents()) {
            if (child instanceof Container) layoutTree((Container) child);
        }
    }

    /** Minimal dynamic PluginContext: data dir, logger and version are stubbed,
     *  every other method returns a safe default. */
    private static PluginContext stubContext(File dataDir) {
        // Three methods get stubbed answers. Other methods return false for boolean, -1 for int
        // and long, 0.0 for double, and null for everything else.
        InvocationHandler h = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getPluginDataDir": return dataDir;
                case "getLogger": return Logger.getLogger("DiscordPaneRenderTest");
                case "getAppVersion": return "0.0.0-render";
                default:
                    Class<?> rt = method.getReturnType();
                    if (rt == boolean.class) return false;
                    if (rt == int.class) return -1;
                    if (rt == long.class) return -1L;
                    if (rt == double.class) return 0.0;
                    return null;
            }
        };
        return (PluginContext) Proxy.newProxyInstance(
                PluginContext.class.getClassLoader(), new Class<?>[]{PluginContext.class}, h);
    }

    private DiscordPaneRenderTest() {}
}
