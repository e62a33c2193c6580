/*
 * Checks FirmwareUpdater against ModuleStub by reading back the files the stub saves, website.bin
 * and flash.bin; in flash.bin offset x holds module address 0x9D000000 + x, so 0x9D009000 is
 * offset 0x9000. The listener records only the type of each notification, in order, in seen. Data
 * from pattern holds no erased word, and erase sets chosen four-byte words to 0xFF, so each test
 * decides which words count as erased.
 */
package ralretra.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.ModuleStub;
import ralretra.exception.FirmwareProgramException;
import ralretra.io.IOMessageTypes.IOMessage;

class FirmwareUpdaterTest {

    private final List<IOMessage> seen = new ArrayList<>();
    private final FirmwareUpdater updater = new FirmwareUpdater((text, type, data) -> seen.add(type));

    /** Bytes of a pattern in which no word is erased (all ones). */
    private static byte[] pattern(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Consecutive bytes differ by 7, so four bytes in a row are never all 0xFF; word 0,
            // for example, is 1, 8, 15, 22.
            data[i] = (byte) (i * 7 + 1);
        }
        return data;
    }

    /** Marks the word at index as erased. */
    private static void erase(byte[] data, int word) {
        // Word n covers bytes 4n to 4n + 3; word 20 is bytes 80 to 83.
        Arrays.fill(data, word * 4, word * 4 + 4, (byte) 0xFF);
    }

    @Test
    void uploadWebsiteWritesTheWebsiteAndTheProgram(@TempDir Path dir) throws Exception {
        byte[] site = pattern(512);
        byte[] program = pattern(400);
        // erased words open the first block and cut the second one short
        erase(program, 0);
        erase(program, 20);
        erase(program, 21);
        try (ModuleStub stub = new ModuleStub(dir)) {
            Module.setPort(ModuleStub.PORT);
            updater.uploadWebsite(site, site.length, program, program.length);
            assertArrayEquals(site, stub.saved("website.bin"));
            // The program lands at offset 0x70000, address 0x9D070000; its erased words are
            // compared too, so flash.bin must hold 0xFF there.
            assertArrayEquals(program, Arrays.copyOfRange(stub.saved("flash.bin"), 0x70000, 0x70000 + program.length));
        }
        // Checked after the stub is closed; the last notification must be DONE.
        assertEquals(IOMessage.DONE, seen.get(seen.size() - 1));
    }

    @Test
    void flashEncryptedFirmwareWritesThePayloadAsSent(@TempDir Path dir) throws Exception {
        byte[] payload = pattern(400);
        byte[] image = new byte[12 + payload.length];
        // The header is 12 bytes with the payload length big-endian in bytes 10 and 11: 400 is
        // 0x0190, giving 0x01 and 0x90.
        image[10] = (byte) (payload.length >> 8);
        image[11] = (byte) payload.length;
        System.arraycopy(payload, 0, image, 12, payload.length);
        try (ModuleStub stub = new ModuleStub(dir)) {
            Module.setPort(ModuleStub.PORT);
            updater.flashEncryptedFirmware(image);
            assertArrayEquals(payload, Arrays.copyOfRange(stub.saved("flash.bin"), 0x9000, 0x9000 + payload.length));
        }
    }

    @Test
    void flashFirmwareWritesEveryWordThatIsNotErased(@TempDir Path dir) throws Exception {
        // flashFirmware starts at 0x9D009000, so the module's flash ends 0x77000 bytes into the image
        byte[] image = new byte[512 * 1024];
        // Everything is erased except 400 bytes at the start and 100 bytes ending right at
        // 0x77000.
        Arrays.fill(image, (byte) 0xFF);
        System.arraycopy(pattern(400), 0, image, 0, 400);
        System.arraycopy(pattern(100), 0, image, 0x77000 - 100, 100);
        try (ModuleStub stub = new ModuleStub(dir)) {
            Module.setPort(ModuleStub.PORT);
            updater.flashFirmware(image);
            // The image is 0x80000 bytes, so its last 0x9000 bytes, all erased, would lie past the
            // flash and are left out of the comparison.
            assertArrayEquals(Arrays.copyOf(image, 0x77000), Arrays.copyOfRange(stub.saved("flash.bin"), 0x9000, 0x80000));
        }
    }

    @Test
    void aRefusedBlockCancelsTheProgressAndFails(@TempDir Path dir) throws Exception {
        // the program starts at 0x9D070000, so its word at 0x10000 lies past the module's flash
        byte[] program = new byte[0x10004];
        Arrays.fill(program, (byte) 0xFF);
        // The only word not erased sits at 0x9D070000 + 0x10000 = 0x9D080000, the address named in
        // the expected description.
        program[0x10000] = 1;
        try (ModuleStub stub = new ModuleStub(dir)) {
            Module.setPort(ModuleStub.PORT);
            FirmwareProgramException e = assertThrows(FirmwareProgramException.class,
                    () -> updater.uploadWebsite(new byte[0], 0, program, program.length));
            assertEquals("Flash Program failed at address 0x9D080000", e.description);
        }
        // Besides throwing, the failure must have cancelled the progress bar.
        assertTrue(seen.contains(IOMessage.PROGRESS_CANCEL));
    }
}
