package ralretra;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the module stand-in (stubs/module_stub.py) on a pseudo-terminal that jssc lists as a
 * serial port, for as long as the test holds it.
 */
public final class ModuleStub implements AutoCloseable {

    public static final String PORT = "/dev/ttyUSB7";
    public static final String IP = "192.0.2.15";

    private final Path dir;
    private final Process process;

    /**
     * Starts the stand-in, writing its log and the files it saves into dir, and waits until its
     * port is ready.
     */
    public ModuleStub(Path dir) throws Exception {
        this.dir = dir;
        Path log = dir.resolve("stub.log");
        process = new ProcessBuilder("python3", "stubs/module_stub.py", PORT,
                "--version", "1.2.3", "--ip", IP, "--out", dir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        long end = System.currentTimeMillis() + 10000;
        while (!Files.readString(log).contains("ready")) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("module stand-in did not start: " + Files.readString(log));
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits for a file that the stand-in saves on RUN_APPLICATION and reads it.
     */
    public byte[] saved(String name) throws Exception {
        Path file = dir.resolve(name);
        for (int i = 0; i < 100 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        return Files.readAllBytes(file);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
