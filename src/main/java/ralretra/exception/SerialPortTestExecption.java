/*
 * Checked exception raised when the module's serial-port connection test fails.
 */
package ralretra.exception;

public class SerialPortTestExecption extends Exception {

    public SerialPortTestExecption() {
    }

    public SerialPortTestExecption(String reason) {
        super(reason);
    }
}
