package ralretra.io;

import ralretra.io.IOMessageTypes.IOMessage;

import java.util.Map;

/**
 * Told whenever something happens on the serial port: an operation starting or stopping, an
 * error, or progress.
 */
public interface IONotificationListener {

    /**
     * @param text The message, or null for progress notifications.
     * @param type The kind of notification.
     * @param data Progress values, or null.
     */
    void ioStatusUpdate(String text, IOMessage type, Map<String, Long> data);
}
