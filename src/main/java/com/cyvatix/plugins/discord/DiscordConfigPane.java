/*
 * Shows and edits the Discord settings, copying DiscordConfig fields into Swing widgets and
 * writing them back when the user saves, connects or runs channel setup. The constructor builds
 * the widgets, then loads values into them, then fills the status line. That order matters because
 * loading writes into widgets that must already exist. Handlers change the shared cfg object
 * directly and persist it with plugin.saveConfig(). Long operations go through the plugin's async
 * methods with a callback that re-enables the buttons and prints into the report area. The mapping
 * table reads its rows from plugin.getSingers() and must be reloaded after every change.
 */
package com.cyvatix.plugins.discord;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import com.cyvatix.plugins.discord.DiscordBot.NamedId;
import com.cyvatix.plugins.discord.DiscordConfig.OpenMic;
import com.cyvatix.plugins.discord.SingerMap.Origin;

/**
 * The "Discord Party" settings tab: bot connection, server and channel pickers,
 * show rules and the Discord user to singer mapping table.
 */
public class DiscordConfigPane extends JPanel {

    /**
     * Opens an HTML div with a 540-pixel width. Labels put it after "<html>" so their text wraps
     * at that width instead of running on one line.
     */
    private static final String WRAP = "<div width=\"540\">";

    private final DiscordPartyPlugin plugin;
    /**
     * Held for the pane's lifetime. Handlers assign its fields in place, and nothing reaches disk
     * until plugin.saveConfig() is called.
     */
    private final DiscordConfig cfg;

    // connection & status
    private JCheckBox cbEnabled;
    private JPasswordField tfToken;
    private JButton btnConnect, btnDisconnect, btnInvite;
    private JLabel lblStatus;

    // channels
    private JComboBox<NamedId> cbGuild, cbVoice, cbAnnounce;
    private JButton btnRefresh, btnSetup;
    private JTextArea taReport;

    // show behaviour
    private JSpinner spGrace;
    private JRadioButton rbOff, rbOn, rbAlways;
    private JSpinner spStart, spEnd;
    private JCheckBox cbPa, cbSkipOnLeave, cbRequirePin;

    // mapping
    private MappingModel mappingModel;
    private JTable tblMappings;

    /**
     * build() must come before loadFromConfig(), because loading calls setters on widgets that
     * build() creates.
     */
    public DiscordConfigPane(DiscordPartyPlugin plugin) {
        this.plugin = plugin;
        this.cfg = plugin.getConfig();
        build();
        loadFromConfig();
        refreshStatus();
    }

    /**
     * Every child is set to LEFT_ALIGNMENT because a Y_AXIS BoxLayout places children by their
     * alignmentX. Mixing alignments would shift sections sideways.
     */
    private void build() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel title = new JLabel("Discord Party");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setAlignmentX(LEFT_ALIGNMENT);
        add(title);

        JLabel intro = new JLabel("<html>" + WRAP + "QUP runs the room: only the current singer can talk, "
                + "missing singers get paged, and filler plays between songs.</html>");
        intro.setFont(intro.getFont().deriveFont(11f));
        intro.setAlignmentX(LEFT_ALIGNMENT);
        add(intro);
        add(Box.createVerticalStrut(6));

        lblStatus = new JLabel("Not connected");
        lblStatus.setFont(lblStatus.getFont().deriveFont(Font.ITALIC, 11f));
        lblStatus.setAlignmentX(LEFT_ALIGNMENT);
        add(lblStatus);
        add(Box.createVerticalStrut(8));

        cbEnabled = new JCheckBox("Enable Discord room automation");
        cbEnabled.setAlignmentX(LEFT_ALIGNMENT);
        add(cbEnabled);
        add(Box.createVerticalStrut(8));

        add(buildConnectionSection());
        add(Box.createVerticalStrut(8));
        add(buildChannelSection());
        add(Box.createVerticalStrut(8));
        add(buildShowSection());
        add(Box.createVerticalStrut(8));
        add(buildMappingSection());
        add(Box.createVerticalStrut(10));

        JPanel bottom = row();
        JButton btnSave = new JButton("Save settings");
        btnSave.addActionListener(e -> onSave());
        bottom.add(btnSave);
        bottom.setAlignmentX(LEFT_ALIGNMENT);
        add(bottom);
    }

    private JPanel buildConnectionSection() {
        JPanel sec = section("Bot");

        JLabel how = new JLabel("<html>" + WRAP + "1. Create an application at <b>discord.com/developers/applications</b>"
                + " &rarr; Bot &rarr; Reset Token, and paste it here.<br>"
                + "2. Connect, then use <b>Copy invite URL</b> and open it to add the bot to your server.<br>"
                + "3. In Server Settings &rarr; Roles, drag the bot's role <b>above</b> \"On Stage\".<br>"
                + "No privileged intents needed.</html>");
        how.setFont(how.getFont().deriveFont(11f));
        how.setAlignmentX(LEFT_ALIGNMENT);
        sec.add(how);
        sec.add(Box.createVerticalStrut(6));

        JPanel tokenLine = row();
        tokenLine.add(new JLabel("Bot token:"));
        // A password field keeps the token masked, and its text is read with getPassword().
        tfToken = new JPasswordField(28);
        tokenLine.add(tfToken);
        sec.add(tokenLine);

        JPanel buttons = row();
        btnConnect = new JButton("Connect");
        btnConnect.addActionListener(e -> onConnect());
        btnDisconnect = new JButton("Disconnect");
        btnDisconnect.addActionListener(e -> onDisconnect());
        btnInvite = new JButton("Copy invite URL");
        btnInvite.addActionListener(e -> onCopyInvite());
        buttons.add(btnConnect);
        buttons.add(btnDisconnect);
        buttons.add(btnInvite);
        sec.add(buttons);
        return sec;
    }

    private JPanel buildChannelSection() {
        JPanel sec = section("Server & channels");

        cbGuild = picker();
        // Only the server picker has a listener, so choosing a server reloads the voice and text
        // channel lists. Refilling this box in fill() also changes its selection, so the listener
        // can fire during a refill as well as on user picks.
        cbGuild.addActionListener(e -> onGuildChanged());
        cbVoice = picker();
        cbAnnounce = picker();
        sec.add(labelled("Server:", cbGuild));
        sec.add(labelled("Karaoke voice channel:", cbVoice));
        sec.add(labelled("Announcements channel:", cbAnnounce));

        JPanel buttons = row();
        btnRefresh = new JButton("Refresh lists");
        // Re-reads the bot's current lists without reconnecting.
        btnRefresh.addActionListener(e -> populatePickers());
        btnSetup = new JButton("Set up my channel");
        btnSetup.addActionListener(e -> onSetup());
        buttons.add(btnRefresh);
        buttons.add(btnSetup);
        sec.add(buttons);

        JLabel why = new JLabel("<html>" + WRAP + "<i>\"Set up my channel\" creates the \"On Stage\" role, denies Speak"
                + " to @everyone on the karaoke channel and registers /iam. Safe to re-run — it's also the test button.</i></html>");
        why.setFont(why.getFont().deriveFont(11f));
        why.setAlignmentX(LEFT_ALIGNMENT);
        sec.add(why);

        // The single output for every handler message. report() replaces its whole text each time.
        taReport = new JTextArea(6, 60);
        taReport.setEditable(false);
        taReport.setLineWrap(true);
        taReport.setWrapStyleWord(true);
        JScrollPane sp = new JScrollPane(taReport);
        sp.setAlignmentX(LEFT_ALIGNMENT);
        sp.setPreferredSize(new Dimension(560, 110));
        // The maximum height stops the vertical BoxLayout from stretching the report area to fill
        // spare space.
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        sec.add(Box.createVerticalStrut(4));
        sec.add(sp);
        return sec;
    }

    private JPanel buildShowSection() {
        JPanel sec = section("Show rules");

        // The default of 60 only shows until loadFromConfig() writes the saved value. The range is
        // 0 to 3600 in steps of 5.
        spGrace = new JSpinner(new SpinnerNumberModel(60, 0, 3600, 5));
        sec.add(labelled("Grace period for a missing singer (seconds):", spGrace));

        JLabel openMic = new JLabel("Open mic");
        openMic.setFont(openMic.getFont().deriveFont(Font.BOLD));
        openMic.setAlignmentX(LEFT_ALIGNMENT);
        sec.add(Box.createVerticalStrut(6));
        sec.add(openMic);

        rbOff = new JRadioButton("Off — room stays locked all show");
        rbOn = new JRadioButton("On — room opens between songs, plus the applause windows below");
        rbAlways = new JRadioButton("Always — never lock the room (badges and paging still run)");
        ButtonGroup bg = new ButtonGroup();
        bg.add(rbOff);
        bg.add(rbOn);
        bg.add(rbAlways);
        for (JRadioButton rb : new JRadioButton[] { rbOff, rbOn, rbAlways }) {
            rb.setAlignmentX(LEFT_ALIGNMENT);
            // Each radio button re-runs the enable check, so the two window spinners follow the
            // chosen mode.
            rb.addActionListener(e -> syncOpenMicEnabled());
            sec.add(rb);
        }

        // Both defaults are replaced by the config values on load. Each spinner accepts 0 to 600.
        spStart = new JSpinner(new SpinnerNumberModel(10, 0, 600, 1));
        spEnd = new JSpinner(new SpinnerNumberModel(15, 0, 600, 1));
        sec.add(labelled("Open for the first N seconds of a song (0 = off):", spStart));
        sec.add(labelled("Open for the last N seconds of a song (0 = off):", spEnd));
        sec.add(Box.createVerticalStrut(6));

        cbPa = new JCheckBox("Bot plays filler music into the voice channel");
        cbPa.setAlignmentX(LEFT_ALIGNMENT);
        sec.add(cbPa);
        cbSkipOnLeave = new JCheckBox("Skip the song if the singer leaves the channel mid-song");
        cbSkipOnLeave.setAlignmentX(LEFT_ALIGNMENT);
        sec.add(cbSkipOnLeave);
        cbRequirePin = new JCheckBox("Require the singer's PIN for /iam");
        cbRequirePin.setAlignmentX(LEFT_ALIGNMENT);
        sec.add(cbRequirePin);

        JLabel pinWhy = new JLabel("<html>" + WRAP + "<i>On (recommended): claiming a name opens a private dialog"
                + " asking for the singer's PIN, so nobody can take someone else's slot. Phone singers get"
                + " their PIN automatically &mdash; but a singer who signed up before this update needs to open"
                + " the app once to back-fill it. Until they do, /iam refuses them and the log says \"no PIN on"
                + " file\"; map them by hand below in the meantime. Off: anyone can claim any name.</i></html>");
        pinWhy.setFont(pinWhy.getFont().deriveFont(11f));
        pinWhy.setAlignmentX(LEFT_ALIGNMENT);
        sec.add(pinWhy);
        return sec;
    }

    private JPanel buildMappingSection() {
        JPanel sec = section("Singer mapping");

        JLabel intro = new JLabel("<html>" + WRAP + "Singers claim their name with <b>/iam &lt;name&gt;</b> in Discord."
                + " Add rows by hand to fix a mismatch, or map a <b>second</b> Discord user to the same"
                + " singer name to put a duet partner on stage too.</html>");
        intro.setFont(intro.getFont().deriveFont(11f));
        intro.setAlignmentX(LEFT_ALIGNMENT);
        sec.add(intro);
        sec.add(Box.createVerticalStrut(4));

        // The model reads from plugin.getSingers(), so every add or delete below calls reload() to
        // show the change.
        mappingModel = new MappingModel();
        tblMappings = new JTable(mappingModel);
        tblMappings.setFillsViewportHeight(true);
        JScrollPane sp = new JScrollPane(tblMappings);
        sp.setAlignmentX(LEFT_ALIGNMENT);
        sp.setPreferredSize(new Dimension(560, 140));
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 180));
        sec.add(sp);

        JPanel buttons = row();
        JButton add = new JButton("Add / edit…");
        // A null prefill opens the form with an empty user field. onSuggest passes a chosen
        // member's id instead.
        add.addActionListener(e -> onAddMapping(null));
        JButton delete = new JButton("Delete row");
        delete.addActionListener(e -> onDeleteMapping());
        JButton suggest = new JButton("Suggest from room…");
        suggest.addActionListener(e -> onSuggest());
        buttons.add(add);
        buttons.add(delete);
        buttons.add(suggest);
        sec.add(buttons);
        return sec;
    }

    // ------------------------------------------------------------------ sync

    private void loadFromConfig() {
        // Copies each config field into its widget. commitWidgetsToConfig() does the reverse,
        // field for field.
        cbEnabled.setSelected(cfg.enabled);
        tfToken.setText(cfg.botToken);
        spGrace.setValue(cfg.graceSeconds);
        spStart.setValue(cfg.openMicStartSeconds);
        spEnd.setValue(cfg.openMicEndSeconds);
        cbPa.setSelected(cfg.botPlaysFiller);
        cbSkipOnLeave.setSelected(cfg.skipWhenSingerLeaves);
        cbRequirePin.setSelected(cfg.requirePin);
        // Any mode other than OFF or ALWAYS, ON included, selects the "On" button.
        switch (cfg.openMicMode) {
            case OFF: rbOff.setSelected(true); break;
            case ALWAYS: rbAlways.setSelected(true); break;
            default: rbOn.setSelected(true); break;
        }
        // Needed here because calling setSelected() in code does not fire the radio buttons'
        // action listeners. Without this call the spinners would keep their initial enabled state.
        syncOpenMicEnabled();
        // Fills the pickers from whatever lists the bot currently returns, choosing the configured
        // ids where they are present.
        populatePickers();
        mappingModel.reload();
    }

    /** Copy widget state into the config object (no disk write). */
    void commitWidgetsToConfig() {
        cfg.enabled = cbEnabled.isSelected();
        // Trimmed so that whitespace picked up while pasting does not end up in the stored token.
        cfg.botToken = new String(tfToken.getPassword()).trim();
        // The spinner models were built with int arguments, so their values come back as Integer.
        cfg.graceSeconds = (Integer) spGrace.getValue();
        cfg.openMicStartSeconds = (Integer) spStart.getValue();
        cfg.openMicEndSeconds = (Integer) spEnd.getValue();
        cfg.botPlaysFiller = cbPa.isSelected();
        cfg.skipWhenSingerLeaves = cbSkipOnLeave.isSelected();
        cfg.requirePin = cbRequirePin.isSelected();
        // Checks Off first, then Always, and otherwise writes ON, so a group with nothing selected
        // also saves ON.
        cfg.openMicMode = rbOff.isSelected() ? OpenMic.OFF
                : rbAlways.isSelected() ? OpenMic.ALWAYS : OpenMic.ON;
        NamedId guild = (NamedId) cbGuild.getSelectedItem();
        NamedId voice = (NamedId) cbVoice.getSelectedItem();
        // A null selection comes from an empty picker. It leaves the saved server and voice ids
        // unchanged.
        if (guild != null) cfg.guildId = guild.id;
        if (voice != null) cfg.voiceChannelId = voice.id;
        // Only the "(none)" entry means the picker was never filled — keep the
        // saved announce channel rather than clearing it.
        if (cbAnnounce.getItemCount() > 1) {
            // At this point the list holds real channels, so picking "(none)" stores the empty id
            // and clears the announce channel.
            NamedId ann = (NamedId) cbAnnounce.getSelectedItem();
            cfg.announceChannelId = ann == null ? "" : ann.id;
        }
    }

    /** Commit and save the config. The "Save settings" button. */
    void savePreferences() {
        // The widget values are committed first, so the saved file reflects what the user sees.
        commitWidgetsToConfig();
        plugin.saveConfig();
    }

    private void onSave() {
        savePreferences();
        report("Settings saved.");
        // Refreshed after saving so the status line matches the new settings.
        refreshStatus();
    }

    private void syncOpenMicEnabled() {
        // Only "On" uses the start and end windows. Off and Always grey them out while keeping
        // their values.
        boolean on = rbOn.isSelected();
        spStart.setEnabled(on);
        spEnd.setEnabled(on);
    }

    // --------------------------------------------------------------- actions

    private void onConnect() {
        // Only the token and the enabled flag are taken from the widgets here. Other unsaved edits
        // stay in the widgets until the next save.
        cfg.botToken = new String(tfToken.getPassword()).trim();
        cfg.enabled = cbEnabled.isSelected();
        if (cfg.botToken.isEmpty()) {
            report("Paste a bot token first.");
            return;
        }
        // Connecting implies automation is wanted, so the box is ticked to keep the widget and the
        // config in agreement.
        if (!cfg.enabled) {
            cbEnabled.setSelected(true);
            cfg.enabled = true;
        }
        // Saved before connecting, so a pasted token is kept even if the connection fails.
        plugin.saveConfig();
        // Disables the action buttons until the callback runs, so two bot operations cannot be
        // started at once.
        setBusy(true);
        report("Connecting…");
        // Once the attempt finishes, the callback refills the pickers with whatever the bot now
        // returns. It then chooses the message from getBot().isReady().
        plugin.connectAsync(() -> {
            setBusy(false);
            populatePickers();
            refreshStatus();
            report(plugin.getBot().isReady()
                    ? "Connected. Pick your server and channels, then \"Set up my channel\"."
                    : "Connect failed — see the status line above.");
        });
    }

    private void onDisconnect() {
        setBusy(true);
        // Follows the same busy pattern as connecting: buttons stay disabled until the callback
        // restores them.
        plugin.disconnectAsync(() -> {
            setBusy(false);
            refreshStatus();
            report("Disconnected. The room has been unlocked and the stage cleared.");
        });
    }

    private void onCopyInvite() {
        // A null URL is treated as "not connected yet", as the message below tells the user.
        String url = plugin.getBot().inviteUrl();
        if (url == null) {
            report("Connect first — the invite URL needs the bot's application id.");
            return;
        }
        // The system clipboard can be unavailable. Any Throwable falls back to printing the URL so
        // it can be copied by hand.
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(url), null);
            report("Invite URL copied to the clipboard:\n" + url);
        } catch (Throwable t) {
            report("Invite URL (copy this):\n" + url);
        }
    }

    /**
     * The selection is null when the box has just been emptied during a refill, and that case is
     * ignored.
     */
    private void onGuildChanged() {
        NamedId g = (NamedId) cbGuild.getSelectedItem();
        if (g == null) return;
        cfg.guildId = g.id;
        // setTargets() is called before voiceChannels() and textChannels(), which take no server
        // argument.
        plugin.getBot().setTargets(cfg.guildId, cfg.voiceChannelId, cfg.announceChannelId,
                cfg.onStageRoleId);
        fill(cbVoice, plugin.getBot().voiceChannels(), cfg.voiceChannelId, false);
        fill(cbAnnounce, plugin.getBot().textChannels(), cfg.announceChannelId, true);
    }

    private void populatePickers() {
        DiscordBot bot = plugin.getBot();
        fill(cbGuild, bot.guilds(), cfg.guildId, false);
        fill(cbVoice, bot.voiceChannels(), cfg.voiceChannelId, false);
        fill(cbAnnounce, bot.textChannels(), cfg.announceChannelId, true);
    }

    /**
     * Replaces a picker's items and chooses a selection. For example, with preferredId "123" and
     * items with ids "5" and "123", index 1 is selected. If nothing matches, the combo box keeps
     * the default selection it gets while items are added.
     */
    private void fill(JComboBox<NamedId> box, List<NamedId> items, String preferredId,
                      boolean offerNone) {
        // Captured before removeAllItems(), because clearing drops the current selection.
        NamedId keep = (NamedId) box.getSelectedItem();
        box.removeAllItems();
        if (offerNone) {
            box.addItem(new NamedId("", "(none)"));
        }
        for (NamedId n : items) {
            box.addItem(n);
        }
        // Prefer the configured id; else keep whatever was selected before.
        for (int i = 0; i < box.getItemCount(); i++) {
            NamedId n = box.getItemAt(i);
            // A null preferredId is compared as "", which matches the "(none)" entry. The earlier
            // selection is only restored when preferredId is null. A configured id that is not in
            // the list does not bring the old pick back.
            if (n.id.equals(preferredId == null ? "" : preferredId)
                    || (preferredId == null && keep != null && n.equals(keep))) {
                box.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * A server and a voice channel are required. The announcements channel may be left as
     * "(none)".
     */
    private void onSetup() {
        NamedId guild = (NamedId) cbGuild.getSelectedItem();
        NamedId voice = (NamedId) cbVoice.getSelectedItem();
        if (guild == null || voice == null) {
            report("Pick a server and a karaoke voice channel first.");
            return;
        }
        // Commits and saves every widget first, so setup runs against the choices on screen.
        onSave();
        setBusy(true);
        report("Setting up…");
        // The callback gets a list of lines, which are joined one per line into the report.
        plugin.setupChannelAsync(lines -> {
            setBusy(false);
            report(String.join("\n", lines));
        });
    }

    private void onAddMapping(String prefillUserId) {
        JTextField userField = new JTextField(prefillUserId == null ? "" : prefillUserId, 22);
        JTextField singerField = new JTextField(22);
        // A single-column GridLayout stacks each label above its field, with 4 pixels between
        // rows.
        JPanel form = new JPanel(new GridLayout(0, 1, 0, 4));
        form.add(new JLabel("Discord user ID (right-click a user → Copy User ID):"));
        form.add(userField);
        form.add(new JLabel("QUP singer name (exactly as it appears in the rotation):"));
        form.add(singerField);
        int ok = JOptionPane.showConfirmDialog(this, form, "Add / edit mapping",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) return;
        String id = userField.getText().trim();
        String name = singerField.getText().trim();
        // Both values are checked after trimming, so input made only of spaces counts as empty.
        if (id.isEmpty() || name.isEmpty()) {
            report("Both fields are required.");
            return;
        }
        // Stored with Origin.MANUAL, which the table shows in the "Source" column as "manual". The
        // singer name is not checked against the rotation.
        plugin.getSingers().put(id, name, Origin.MANUAL);
        mappingModel.reload();
        report("Mapped " + id + " → " + name);
    }

    private void onDeleteMapping() {
        // The table has no row sorter, so this view index is also the model index passed to
        // rowAt().
        int row = tblMappings.getSelectedRow();
        if (row < 0) {
            report("Select a row to delete.");
            return;
        }
        SingerMap.Entry e = mappingModel.rowAt(row);
        // rowAt() returns null for an index outside the current rows.
        if (e == null) return;
        // Entries are removed by Discord user id, not by singer name.
        plugin.getSingers().remove(e.userId);
        mappingModel.reload();
        report("Removed the mapping for " + e.singerName + ".");
    }

    private void onSuggest() {
        List<NamedId> members = plugin.getBot().membersInKaraokeChannel();
        if (members.isEmpty()) {
            report("Nobody is in the karaoke voice channel right now.");
            return;
        }
        // Given an array, the dialog offers a drop-down showing each member's toString(). It
        // returns the chosen element, or null on cancel, and the first member is preselected.
        NamedId pick = (NamedId) JOptionPane.showInputDialog(this,
                "Who do you want to map?", "Suggestions from the room",
                JOptionPane.PLAIN_MESSAGE, null,
                members.toArray(), members.get(0));
        if (pick == null) return;
        // Reuses the add form with the user id filled in, so only the singer name has to be typed.
        onAddMapping(pick.id);
    }

    /** Rebuilds the status line; safe to call from any thread. */
    public void refreshStatus() {
        // Calls from other threads re-post this method to the event dispatch thread and return, so
        // the label is only touched there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refreshStatus);
            return;
        }
        StringBuilder s = new StringBuilder(plugin.getStatusText());
        RoomController room = plugin.getRoom();
        // The room's last action is appended only while the bot is ready.
        if (room != null && plugin.getBot().isReady()) {
            s.append("  •  ").append(room.lastAction);
        }
        PaAudioSender pa = plugin.getPa();
        // PA counters are shown only when filler playback is turned on and the bot is connected to
        // voice.
        if (pa != null && cfg.botPlaysFiller && plugin.getBot().isVoiceConnected()) {
            s.append("  •  PA: ").append(pa.framesSent.get()).append(" frames");
            long dropped = pa.framesDropped.get();
            // The dropped count appears only when it is above zero, for example "PA: 1200 frames
            // (3 dropped)".
            if (dropped > 0) {
                s.append(" (").append(dropped).append(" dropped)");
            }
        }
        lblStatus.setText(s.toString());
    }

    /** Reloads the mapping table on the event dispatch thread. */
    public void refreshMappingsLater() {
        // Lets code running off the event dispatch thread request a table reload.
        SwingUtilities.invokeLater(() -> mappingModel.reload());
    }

    /**
     * Copy invite and Save are left enabled while busy. Only the four buttons that start bot work
     * are blocked.
     */
    private void setBusy(boolean busy) {
        btnConnect.setEnabled(!busy);
        btnDisconnect.setEnabled(!busy);
        btnSetup.setEnabled(!busy);
        btnRefresh.setEnabled(!busy);
        setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    private void report(String s) {
        taReport.setText(s);
        // Moves the caret to the start, so a long report scrolls to its first line instead of its
        // last.
        taReport.setCaretPosition(0);
    }

    // --------------------------------------------------------------- helpers

    private static JPanel section(String title) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder(title));
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    private static JComboBox<NamedId> picker() {
        JComboBox<NamedId> box = new JComboBox<>();
        // Fixes the width at 280 pixels and keeps the default height. The same value is used as
        // the minimum so the box cannot shrink.
        Dimension pref = new Dimension(280, box.getPreferredSize().height);
        box.setPreferredSize(pref);
        box.setMinimumSize(pref);
        return box;
    }

    private static JPanel row() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        p.setAlignmentX(LEFT_ALIGNMENT);
        // The 34-pixel height cap stops BoxLayout from stretching each row vertically.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        return p;
    }

    private static JPanel labelled(String text, JComponent component) {
        JPanel p = row();
        p.add(new JLabel(text));
        p.add(component);
        return p;
    }

    /**
     * Serves the singer map as a three-column table. rows is replaced as a whole on each reload(),
     * and the model methods index into it.
     */
    private class MappingModel extends AbstractTableModel {
        private final String[] cols = { "Discord user", "QUP singer name", "Source" };
        private List<SingerMap.Entry> rows = new ArrayList<>();

        void reload() {
            // Display names are filled in only while the bot is ready. Otherwise, entries without
            // a name show their raw user id.
            rows = plugin.getSingers().entries();
            // Fill in missing display names from the bot when it is connected.
            DiscordBot bot = plugin.getBot();
            if (bot.isReady()) {
                for (SingerMap.Entry e : rows) {
                    if (e.discordName == null || e.discordName.isEmpty()) {
                        e.discordName = bot.displayName(e.userId);
                    }
                }
            }
            // Signals that all data changed, so the table re-reads every row and its row count.
            fireTableDataChanged();
        }

        SingerMap.Entry rowAt(int i) {
            // Returns null when the index is negative or past the end, rather than throwing.
            return i >= 0 && i < rows.size() ? rows.get(i) : null;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return cols.length;
        }

        @Override
        public String getColumnName(int c) {
            return cols[c];
        }

        @Override
        public Object getValueAt(int r, int c) {
            SingerMap.Entry e = rows.get(r);
            switch (c) {
                case 0:
                    // An entry with name "Sam" and id "42" shows as "Sam  (42)". With no name,
                    // only "42" is shown.
                    return e.discordName == null || e.discordName.isEmpty()
                            ? e.userId : e.discordName + "  (" + e.userId + ")";
                case 1:
                    return e.singerName;
                default:
                    // Any column after the first two shows the origin in lower case, for example
                    // MANUAL becomes "manual".
                    return e.origin.name().toLowerCase();
            }
        }
    }
}
