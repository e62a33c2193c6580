package ralretra.exception;

/**
 * Thrown when uploading a website or program, or flashing firmware, to the module fails.
 */
public class FirmwareProgramException extends Exception {

    /**
     * What went wrong, for the user.
     */
    public String description;

    public FirmwareProgramException() {
    }

    public FirmwareProgramException(String reason) {
        super(reason);
    }
}
