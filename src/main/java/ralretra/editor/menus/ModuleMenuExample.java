package ralretra.editor.menus;

import ralretra.io.Module;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * Example: a window whose menu bar holds the Module menu.
 */
public class ModuleMenuExample {

    /**
     * Shows the window. Choosing a port under Module > Select Port makes it the selected port.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(new ModuleMenu(e -> Module.setPort(e.getActionCommand())).rootMenu);
            JFrame frame = new JFrame("Module");
            frame.setJMenuBar(menuBar);
            frame.setSize(400, 300);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
        });
    }
}
