package ralretra.exception;

/**
 * Thrown by waitForPort() when the selected serial port does not appear in time.
 */
public class SerialPortDoesNotExistException extends Exception {

    /**
     * The name of the port that did not appear.
     */
    public String port;

    public SerialPortDoesNotExistException(String reason) {
        super(reason);
    }
}
