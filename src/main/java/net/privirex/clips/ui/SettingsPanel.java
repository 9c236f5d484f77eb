package net.privirex.clips.ui;
// SKELETON: to be written (issue 8)
import javax.swing.JPanel;
final class SettingsPanel extends JPanel {
    SettingsPanel(App app) { }
}
