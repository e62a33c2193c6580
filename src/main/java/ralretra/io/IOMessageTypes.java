package ralretra.io;

/**
 * The kinds of notification sent to an {@link IONotificationListener}.
 */
public class IOMessageTypes {

    /**
     * A status message, or a step of a progress bar (the map holds "MAX" for PROGRESS_NEW and
     * "PROG" for PROGRESS_UPDATE).
     */
    public enum IOMessage {
        INFO, WARNING, ERROR, DONE, PROGRESS_NEW, PROGRESS_UPDATE, PROGRESS_END, PROGRESS_CANCEL
    }
}
