/*
 * Checks ModuleSerialPort's static calls, which act on whichever port Module holds, so each test
 * sets that port first; one uses ModuleStub's port and two use a port name that never exists.
 */
package ralretra.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.ModuleStub;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;

class ModuleSerialPortTest {

    @Test
    void testConnectionStoresTheModulesAddress(@TempDir Path dir) throws Exception {
        try (ModuleStub stub = new ModuleStub(dir)) {
            Module.setPort(ModuleStub.PORT);
            // The address the stub reports ends up in Module and reads back in dotted decimal.
            ModuleSerialPort.testConnection();
            assertEquals(ModuleStub.IP, Module.getIpAddress());
        }
    }

    @Test
    void testConnectionFailsWhenThePortCannotBeOpened() {
        Module.setPort("/dev/ttyUSB99");
        assertThrows(SerialPortTestExecption.class, ModuleSerialPort::testConnection);
    }

    @Test
    void waitForPortGivesUpOnAPortThatNeverAppears() {
        Module.setPort("/dev/ttyUSB99");
        SerialPortDoesNotExistException e = assertThrows(SerialPortDoesNotExistException.class, ModuleSerialPort::waitForPort);
        // The exception's port field names the port that was awaited.
        assertEquals("/dev/ttyUSB99", e.port);
    }
}
