package ralretra.io;

/**
 * The state of the module: the serial port it is on, and the version and IP address it last
 * reported.
 */
public class Module {

    private static String port = "";
    private static byte majorVersion;
    private static byte minorVersion;
    private static byte buildVersion;
    private static byte[] ipAddress = new byte[4];

    /**
     * @return The name of the selected serial port; empty when none is selected.
     */
    public static String getPort() {
        return port;
    }

    /**
     * @param portName The name of the serial port to select.
     */
    public static void setPort(String portName) {
        port = portName;
    }

    /**
     * @param version The major version the module reported.
     */
    public static void setMajorVersion(byte version) {
        majorVersion = version;
    }

    /**
     * @param version The minor version the module reported.
     */
    public static void setMinorVersion(byte version) {
        minorVersion = version;
    }

    /**
     * @param version The build version the module reported.
     */
    public static void setBuildVersion(byte version) {
        buildVersion = version;
    }

    /**
     * @param address The four bytes of the IP address the module reported.
     */
    public static void setIpAddress(byte[] address) {
        ipAddress = address.clone();
    }

    /**
     * @return The IP address in dotted decimal, for example "192.0.2.15".
     */
    public static String getIpAddress() {
        return (ipAddress[0] & 0xff) + "." + (ipAddress[1] & 0xff) + "." + (ipAddress[2] & 0xff) + "." + (ipAddress[3] & 0xff);
    }
}
