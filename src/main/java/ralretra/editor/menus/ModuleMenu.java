/*
 * Builds the "Module" menu, whose contents are rebuilt every time it opens. It holds a submenu of
 * the serial port names found at that moment, with the selected port checked, and a submenu
 * showing the module's IP address. Picking a port passes its name as the action command to the
 * listener given at construction. The IP entry starts as a placeholder and is filled in by a
 * background task that waits for the selected port, tests the connection, then writes the stored
 * IP address on the Swing event thread. The enabled flag is read on each rebuild.
 */
package ralretra.editor.menus;

import ralretra.DSLog;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;
import ralretra.io.Module;
import ralretra.io.ModuleSerialPort;

import java.awt.event.ActionListener;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ModuleMenu {

    /**
     * The main root menu
     */
    public JMenu rootMenu;

    /**
     * The action listener run when someone selects one of the port items.
     */
    private ActionListener itemListener;

    /**
     * If the menu is enabled. When disabled, the menu options will be greyed
     * out.
     */
    public boolean enabled = true;

    public ModuleMenu() {
        initMenu();
    }

    public ModuleMenu(ActionListener itemListener) {
        initMenu();
        // The listener is only read when the menu is opened, so assigning it after initMenu still
        // takes effect.
        this.itemListener = itemListener;
    }

    /**
     * Create the menu
     */
    private void initMenu() {
        rootMenu = new JMenu();
        rootMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // This runs on every selection, so clearing first keeps submenus from piling up,
                // and each opening rescans the ports.
                rootMenu.removeAll();
                rootMenu.add(createPortMenu(ModuleMenu.this).getComponent());
                rootMenu.add(createIpMenu(ModuleMenu.this).getComponent());
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        rootMenu.setText("Module");
    }

    /**
     * Create the menu for selecting the COM port
     */
    public static JMenu createPortMenu(ModuleMenu menu) {
        JMenu portMenu = new JMenu();
        portMenu.setText("Select Port");
        if (menu.enabled) {
            // Each port name is compared to this value with equals, so it must not be null.
            String selectedPort = Module.getPort();

            //For each of the items in the list, add it in
            for (String portName : new ModuleSerialPort().portNames) {
                //Assemble the menu item
                JCheckBoxMenuItem item = new JCheckBoxMenuItem();
                item.setText(portName);
                item.setActionCommand(portName);
                // With the no-argument constructor this listener is null, which Swing ignores, so
                // the items do nothing when picked.
                item.addActionListener(menu.itemListener);

                //See if we should check it
                if (selectedPort.equals(portName)) {
                    item.setState(true);
                } else {
                    item.setState(false);
                }
                //Add it to the menu
                portMenu.add(item);
            }
        } else {
            // When disabled, the submenu is returned empty and greyed out, and no port scan is
            // made.
            portMenu.setEnabled(menu.enabled);
        }
        return portMenu;
    }

    /**
     * Create the menu showing the module's IP address
     */
    public static JMenu createIpMenu(ModuleMenu menu) {
        JMenu ipMenu = new JMenu();
        ipMenu.setText("IP Address");
        if (menu.enabled) {
            //Assemble the menu item
            JCheckBoxMenuItem item = new JCheckBoxMenuItem();
            item.setText("ip: fetching...     ");
            ipMenu.add(item);
            // This runs off the event thread because waiting for the port can block for about 11
            // seconds. The result is true only when the connection test passes.
            CompletableFuture.supplyAsync(() -> {
                new ModuleSerialPort((text, type, data) -> {
                    // Maps each notification type onto a log type, so DONE is logged as OK.
                    switch (type) {
                        case INFO:
                            DSLog.log(text, DSLog.MessageType.INFO, null);
                            break;
                        case WARNING:
                            DSLog.log(text, DSLog.MessageType.WARNING, null);
                            break;
                        case ERROR:
                            DSLog.log(text, DSLog.MessageType.ERROR, null);
                            break;
                        case DONE:
                            DSLog.log(text, DSLog.MessageType.OK, null);
                            break;
                        default:
                            DSLog.log(text, DSLog.MessageType.INFO, null);
                            break; // Any other type is logged as information
                    }
                });
                try {
                    ModuleSerialPort.waitForPort();
                } catch (SerialPortDoesNotExistException ex) {
                    // The text is set through invokeLater so the change happens on the event
                    // thread. On failure, the item shows whatever IP address Module already holds.
                    SwingUtilities.invokeLater(() -> item.setText(Module.getIpAddress()));
                    return false;
                }
                try {
                    ModuleSerialPort.testConnection();
                } catch (SerialPortTestExecption e) {
                    SwingUtilities.invokeLater(() -> item.setText(Module.getIpAddress()));
                    return false;
                }
                SwingUtilities.invokeLater(() -> item.setText(Module.getIpAddress()));
                return true;
            });

        } else {
            ipMenu.setEnabled(menu.enabled);
        }
        return ipMenu;
    }
}
