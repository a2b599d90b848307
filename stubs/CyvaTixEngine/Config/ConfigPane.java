package CyvaTixEngine.Config;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

/**
 * Stand-in for the karaoke host's settings window: only its theme pass, which gives a plugin's
 * pane the host's light colours.
 */
public final class ConfigPane {

    private static final Color BACKGROUND = new Color(0xF5F5F7);
    private static final Color FOREGROUND = new Color(0x1D1D1F);

    private ConfigPane() {}

    public static void applyLightTheme(JComponent pane) {
        paint(pane);
    }

    private static void paint(Component c) {
        c.setBackground(BACKGROUND);
        c.setForeground(FOREGROUND);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) paint(child);
        }
    }
}
