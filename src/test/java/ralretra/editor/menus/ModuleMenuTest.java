/*
 * Checks the Module menu against a port served by ModuleStub: submenu 0 lists serial ports as
 * check boxes and submenu 1 holds one IP address item. The selected port and stored address are
 * static fields of Module shared by every test, so each test that depends on them sets them first.
 */
package ralretra.editor.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.ModuleStub;
import ralretra.io.Module;

class ModuleMenuTest {

    /**
     * The IP item's text starts with this while the address is being fetched.
     */
    private static final String FETCHING = "ip: fetching...";

    /** The menu as the example joins it: a chosen port becomes the selected one. */
    private final ModuleMenu menu = new ModuleMenu(e -> Module.setPort(e.getActionCommand()));

    /** Opens the menu afresh and gives its submenu at index. */
    private JMenu open(int index) {
        // Clearing the selection first makes the next setSelected(true) a real change even when
        // the menu was left selected, so each call opens it anew.
        menu.rootMenu.setSelected(false);
        menu.rootMenu.setSelected(true);
        return (JMenu) menu.rootMenu.getMenuComponent(index);
    }

    /** Waits until the IP address item is no longer fetching and gives its text. */
    private static String fetched(JMenu ipMenu) throws InterruptedException {
        JMenuItem item = ipMenu.getItem(0);
        // Polls at most 300 times, 100 ms apart, about 30 seconds; if fetching never ends, the
        // fetching text comes back and the caller's assertion fails.
        for (int i = 0; i < 300 && item.getText().startsWith(FETCHING); i++) {
            Thread.sleep(100);
        }
        return item.getText();
    }

    private JCheckBoxMenuItem portItem() {
        JMenu ports = open(0);
        for (int i = 0; i < ports.getItemCount(); i++) {
            if (ports.getItem(i).getText().equals(ModuleStub.PORT)) {
                return (JCheckBoxMenuItem) ports.getItem(i);
            }
        }
        throw new AssertionError(ModuleStub.PORT + " is not listed");
    }

    @Test
    void selectPortListsThePortAndChoosingItSelectsIt(@TempDir Path dir) throws Exception {
        try (ModuleStub stub = new ModuleStub(dir)) {
            // Clears the selected port so the stub's item must start unchecked.
            Module.setPort("");
            JCheckBoxMenuItem item = portItem();
            assertFalse(item.getState());
            item.doClick();
            assertEquals(ModuleStub.PORT, Module.getPort());
            // portItem reopens the menu, so this check mark reflects the port now stored in
            // Module.
            assertTrue(portItem().getState());
            // lets the address fetches that opening started end while the stand-in runs
            fetched((JMenu) menu.rootMenu.getMenuComponent(1));
        }
    }

    @Test
    void ipAddressShowsFetchingThenTheModulesAddress(@TempDir Path dir) throws Exception {
        try (ModuleStub stub = new ModuleStub(dir)) {
            Module.setPort(ModuleStub.PORT);
            // Clears the stored address so the expected one can only come from the module's reply.
            Module.setIpAddress(new byte[4]);
            JMenu ipMenu = open(1);
            assertTrue(ipMenu.getItem(0).getText().startsWith(FETCHING));
            assertEquals(ModuleStub.IP, fetched(ipMenu));
        }
    }

    @Test
    void ipAddressShowsTheLastStoredAddressWhenThePortNeverAppears() throws Exception {
        // No port of this name exists, so once fetching ends the item must show the address Module
        // already holds, 192.0.2.99.
        Module.setPort("/dev/ttyUSB99");
        Module.setIpAddress(new byte[] {(byte) 192, 0, 2, 99});
        assertEquals("192.0.2.99", fetched(open(1)));
    }

    @Test
    void aDisabledMenuIsGreyedOutAndEmpty() {
        menu.enabled = false;
        JMenu ports = open(0);
        JMenu ipMenu = (JMenu) menu.rootMenu.getMenuComponent(1);
        assertFalse(ports.isEnabled());
        assertFalse(ipMenu.isEnabled());
        assertEquals(0, ports.getItemCount() + ipMenu.getItemCount());
    }
}
