package ralretra;

/**
 * The editor's log. Messages are written to the console with their type.
 */
public class DSLog {

    /**
     * The kinds of message the log takes.
     */
    public enum MessageType {
        INFO, WARNING, ERROR, OK
    }

    /**
     * Writes a message with its type.
     *
     * @param text The message.
     * @param type The kind of message.
     * @param data Extra data for the message; may be null.
     */
    public static void log(String text, MessageType type, Object data) {
        System.out.println(type + ": " + text);
    }

    /**
     * Writes an error message.
     *
     * @param text The message.
     */
    public static void error(String text) {
        log(text, MessageType.ERROR, null);
    }
}
