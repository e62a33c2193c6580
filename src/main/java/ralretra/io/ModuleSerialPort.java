package ralretra.io;

import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

/**
 * Serial link to the module: lists ports, opens them, sends commands and parses replies.
 */
public class ModuleSerialPort {

    /**
     * Taken once in the constructor and never refreshed.
     */
    public final String portNames[];

    /**
     * Constructs a new serial port message object with the given handler which
     * will be used whenever some sort of notification occurs with the serial
     * port, like an operation starting, stopping, and error, et c.
     *
     * @param listener A method for handling whenever something happens with the
     * serial port.
     */
    public ModuleSerialPort(IONotificationListener listener) {
        this.listener = listener;
        this.portNames = SerialPortList.getPortNames();
    }

    /**
     * Creates a module serial port that does not contain a listener. This saves
     * from having to pass the listener in in cases where a listener is not
     * needed.
     */
    public ModuleSerialPort() {
        this.listener = null;
        this.portNames = SerialPortList.getPortNames();
    }

    //The commands understood by the module
    public enum CMD {
        /**
         * Each code is the byte buildCommand() puts at the end of the packet, so these values are
         * the wire protocol.
         */
        GET_VER(0x01),
        FLASH_ERASE(0x02),
        DSCRIPT_ERASE(0x03),
        PROGRAM_WORD(0x04),
        PROGRAM_ENCRYPTED_WORD(0x05),
        VERIFY_WORD(0x06),
        RUN_APPLICATION(0x07),
        RUN_BOOTLOADER(0x08),
        GET_ERROR(0x09),
        WEB_ERASE(0x0A),
        WEB_LOAD_BLOCK(0x0B),
        WEB_PROG_BLOCK(0x0C),
        WEB_READ(0x0D),
        GET_IP(0x0E);

        final int code;

        private CMD(int code) {
            this.code = code;
        }
    }

    /**
     * The listener which we will use to send messages to the user.
     */
    protected final IONotificationListener listener;

    /**
     * This command takes the {@link Module#getPort serial port} selected, opens
     * it, and checks the communication with the module. If the module is
     * connected, it extracts the current IP address of the module and other
     * values.
     *
     * @throws SerialPortTestExecption If there was any issue with testing the
     * connection. This could include IO errors or a reply in the wrong format.
     */
    public static void testConnection() throws SerialPortTestExecption {
        SerialPort port = null;
        //Try to open the selected port. If it cannot open the port, wrap
        //the exception in a SerialPortTestException
        try {
            port = openPort(Module.getPort());
        } catch (SerialPortException e) {
            throw new SerialPortTestExecption("Could not open serial port");
        }

        //Send the GET_VER command and check that the module responded correctly
        try {
            //Quick fail. If we know the port isn't open, raise an error (this is different from
            //an exception, so neccesary to check seperately)
            if (!port.isOpened()) {
                throw new SerialPortTestExecption("Could not open serial port");
            }
            //Send the GET_VERSION command
            port.writeBytes(buildCommand(CMD.GET_VER.code));

            //Read back the result (the version numbers wrapped in '{d' and '}')
            byte reply[];
            // Expected reply: '{', 'd', major, minor, build, '}'. For example '{','d',1,2,3,'}'
            // gives version 1.2.3.
            reply = port.readBytes(6, 500);
            if (reply.length != 6) {
                // Drops any unread input so it is not taken as the reply to a later command.
                port.purgePort(SerialPort.PURGE_RXCLEAR);
                closePort(port);
                throw new SerialPortTestExecption("Wrong length of data read back");
            }

            if (reply[0] != '{'
                    || reply[1] != 'd'
                    || reply[5] != '}') {
                closePort(port);
                throw new SerialPortTestExecption("Data in incorrect format");
            }
            //Set the reply
            Module.setMajorVersion(reply[2]);
            Module.setMinorVersion(reply[3]);
            Module.setBuildVersion(reply[4]);

            //Send the GET_IP command
            port.writeBytes(buildCommand(CMD.GET_IP.code));

            //Read back the result (the four bytes of the IP address)
            reply = port.readBytes(4, 500);
            if (reply.length != 4) {
                port.purgePort(SerialPort.PURGE_RXCLEAR);
                closePort(port);
                throw new SerialPortTestExecption("Wrong length of data read back");
            }
            //IP address is the raw value
            Module.setIpAddress(reply);
            //Close the port
            closePort(port);
            return;
        } catch (SerialPortException | SerialPortTimeoutException e) {
            // Every path closes the port before leaving: errors close it before throwing, and
            // success closes it before returning. Only the message of the jssc exception is
            // carried over.
            closePort(port);
            throw new SerialPortTestExecption(e.getMessage());
        }
    }

    /**
     * Opens a serial port with the given name and sets its parameters. If it
     * fails, the exception is passed on to the caller.
     *
     * @param portName The name of the serial port to open.
     * @return The opened serial port handle.
     * @throws SerialPortException If the port could not be opened or set up.
     */
    protected static SerialPort openPort(String portName) throws SerialPortException {
        SerialPort p = null;
        try {
            p = new SerialPort(portName);
            //We must open the port before we can write or read to it
            p.openPort();
            // 19200 baud, 8 data bits, 2 stop bits, no parity. Flow control 0 means none.
            p.setParams(19200, 8, 2, 0);
            p.setFlowControlMode(0);
            return p;
        } catch (SerialPortException ex) {
            // a port that opened but could not be set up is closed again, so it is not left locked
            closePort(p);
            throw ex;
        }
    }

    /**
     * Closes the port passed to it. If there is any problem with it, it logs the
     * problem. If the port is null or not open, it quickly returns out.
     *
     * @param port The port to close.
     */
    protected static void closePort(SerialPort port) {
        // Close errors are only logged, so closing never replaces the exception a caller is
        // already throwing.
        if (port == null) {
            return;
        }
        if (!port.isOpened()) {
            return;
        }
        try {
            port.closePort();
        } catch (SerialPortException ex) {
            Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * This is a helper function for creating the actual command. It takes a
     * command ID (see the CMD enum above), and creates the full packet text to
     * send to the module.
     *
     * @param commandID The number/code of the command to send
     * @return The result to write with COM port.
     */
    protected static byte[] buildCommand(int commandID) {
        //format is "{dScript Cmd}<ID>";
        byte[] command = "{dScript Cmd} ".getBytes();
        // "{dScript Cmd} " is 14 bytes long, and index 13 is the trailing space, which is replaced
        // with the command ID. GET_IP therefore ends the packet with 0x0E. Changing the text
        // length moves this slot.
        command[13] = (byte) commandID;
        return command;
    }

    /**
     * This method waits for the selected COM port to appear in the list of
     * ports, checking once a second for about 11 seconds. If it times out, an
     * exception is raised. Handling it is up to the programmer.
     *
     * @throws SerialPortDoesNotExistException If the serial port did not come
     * back in time.
     */
    public static void waitForPort() throws SerialPortDoesNotExistException {
        // i runs from 0 to 10, which is 11 checks. Each check comes after a one-second sleep, so
        // the wait gives up after about 11 seconds. An interrupt is kept for the caller, so the
        // sleeps left end at once.
        for (int i = 0; i <= 10; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            String[] ports = SerialPortList.getPortNames();
            //See if the current port reappeared in the list
            if (Arrays.asList(ports).contains(Module.getPort())) {
                return;
            }
        }
        //If we made it here, that means we timed out, so raise an exception
        SerialPortDoesNotExistException ex = new SerialPortDoesNotExistException("The serial port does not exist! -- " + Module.getPort());
        // Carries the missing port name for callers.
        ex.port = Module.getPort();
        throw ex;
    }
}
