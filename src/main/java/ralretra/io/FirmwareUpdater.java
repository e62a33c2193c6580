/*
 * Replaces the contents of a module's flash over a serial port: a website image followed by a
 * program image, a plain firmware image, or an encrypted firmware image. Each public method waits
 * for the port, opens it with the inherited helpers, sends an erase command and then streams the
 * data in command frames, each of which waits for a one-byte reply. It ends by sending run
 * commands that restart the module. Program and plain firmware words are packed into frames of up
 * to 11 words, each with a count byte and a 4-byte start address, and sent through the shared
 * writeProgramBlock, which requires a 0xFF reply. Status and progress go to the inherited
 * listener, using MAX and PROG entries in a map.
 */
package ralretra.io;

import ralretra.DSLog;
import ralretra.exception.FirmwareProgramException;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.io.IOMessageTypes.IOMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Keeps no serial state of its own: each public method opens its own SerialPort and passes it down
 * to the private helpers.
 */
public class FirmwareUpdater extends ModuleSerialPort {
	/**
	 * 512 * 1024 = 524288 bytes; flashFirmware walks exactly this many image bytes and uses it as
	 * the progress maximum, whatever the image's actual length.
	 */
	private final int flashSize = 512 * 1024;
	 
	public FirmwareUpdater(IONotificationListener l) {
		super(l);
	}
	
	/**
	 * Uploads the website image in 256-byte blocks, then the program image.
	 */
	public final void uploadWebsite(byte[] WebSite, int size, byte[] Program, int PSize) throws FirmwareProgramException {
		// Each loop pass sends 256 bytes as six load frames of 43, 43, 43, 43, 43 and 41 bytes,
		// then one commit frame, so WebSite is read up to the next multiple of 256 at or above
		// size: size 300 runs two passes and reads bytes 0..511. The port opened here is handed to
		// uploadProgram, which closes it during its reboot sequence.
		FirmwareProgramException ex;
		int count;
		SerialPort mPort = null;
		Map<String,Long> progress;

		try {
			// Any missing-port exception is rewrapped, so callers only ever catch
			// FirmwareProgramException.
			waitForPort();
		} catch (SerialPortDoesNotExistException e) {
			ex = new FirmwareProgramException("Serial port does not exist.");
			ex.description = e.getMessage();
			throw ex;
		}

		try {
			mPort = openPort(Module.getPort());

			listener.ioStatusUpdate("Erasing old Website", IOMessage.INFO, null);

			try {
				// The single reply byte is read and ignored; it only paces the erase, with up to
				// 10000 ms allowed before a timeout aborts the upload.
				mPort.writeBytes(buildCommand(CMD.WEB_ERASE.code));
				mPort.readBytes(1, 10000);
			} catch (SerialPortException | SerialPortTimeoutException e) {
				ex = new FirmwareProgramException(e.getMessage());
				ex.description = "Error erasing - serial port unavailable";
				throw ex;
			}

			count = 0;

			listener.ioStatusUpdate("Uploading new Website", IOMessage.INFO, null);
			progress = new HashMap<>();
			progress.put("MAX", (long) size);
			listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, progress);
			
			while (true) {
				if (count >= size) {
					listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
					break;
				}

				// blockStart keeps the page start for the commit frame and the error text, because
				// count moves on during the six loads.
				int blockStart = count;
				try {
					// Offsets within the page run 0, 43, 86, 129, 172 and 215; pages start at
					// multiples of 256, so the one-byte offset that writeWebBlock sends carries
					// exactly these values.
					writeWebBlock(count, 43, WebSite, mPort);
					count += 43;				
					writeWebBlock(count, 43, WebSite, mPort);
					count += 43;				
					writeWebBlock(count, 43, WebSite, mPort);
					count += 43;				
					writeWebBlock(count, 43, WebSite, mPort);
					count += 43;				
					writeWebBlock(count, 43, WebSite, mPort);
					count += 43;				
					writeWebBlock(count, 41, WebSite, mPort);
					count += 41;

				} catch (FirmwareProgramException e) {
					listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
					throw e;
				}

				try {
					// The commit frame puts the page's 24-bit start address, high byte first,
					// after the 14-byte header: blockStart 0x000300 gives the bytes 00 03 00.
					byte cmdBlock[] = new byte[14 + 3];
					System.arraycopy(buildCommand(CMD.WEB_PROG_BLOCK.code), 0, cmdBlock, 0, buildCommand(CMD.WEB_PROG_BLOCK.code).length);
					cmdBlock[14] = (byte) (blockStart >> 16);
					cmdBlock[15] = (byte) (blockStart >> 8);
					cmdBlock[16] = (byte) (blockStart);
					mPort.writeBytes(cmdBlock);

					// Only a reply of exactly zero counts as a failure; any other value lets the
					// next page go ahead.
					int response = mPort.readBytes(1, 10000)[0];

					// a zero reply marks a block that failed to program
					if (response == 0x0) {
						listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
						listener.ioStatusUpdate(String.format("Failed at 0x%06X", blockStart), IOMessage.ERROR, null);
						ex = new FirmwareProgramException();
						ex.description = String.format("Failed at 0x%06X", blockStart);
						throw ex;
					}

				} catch (SerialPortException | SerialPortTimeoutException e) {
					listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
					ex = new FirmwareProgramException(e.getMessage());
					ex.description = "Error uploading -- " + e.getMessage();
					throw ex;
				}
			}

			// All website pages are committed before the program image is erased and written on
			// the same open port.
			uploadProgram(PSize, Program, mPort);

		} catch (SerialPortException e) {
			ex = new FirmwareProgramException(e.getMessage());
			ex.description = "Error erasing - serial port unavailable";
			throw ex;
		} catch (FirmwareProgramException e) {
			closePort(mPort);
			throw e;
		}
	}

	/**
	 * Builds one load frame: the header, a one-byte offset holding only the low 8 bits of count, a
	 * one-byte length, then length bytes of WebSite starting at count. The PROG value it reports
	 * is count after the copy, i.e. the offset just past this piece. The one-byte reply is read
	 * after that report, and its value is not checked.
	 */
	private void writeWebBlock(int count, int length, byte[] WebSite, SerialPort mPort) throws FirmwareProgramException {
		try {
			byte cmdBlock[] = new byte[14 + 2 + length];
			System.arraycopy(buildCommand(CMD.WEB_LOAD_BLOCK.code), 0, cmdBlock, 0, buildCommand(CMD.WEB_LOAD_BLOCK.code).length);
			// The cast keeps only bits 0..7: count 0x1AB sends 0xAB, its offset within the
			// 256-byte page.
			cmdBlock[14] = (byte) (count);
			cmdBlock[15] = (byte) (length);

			for (int x = 0; x < length; x++) {
				cmdBlock[x + 16] = WebSite[count++];
			}

			mPort.writeBytes(cmdBlock);
			Map<String,Long> progress = new HashMap<>();
			progress.put("PROG", (long)count);
			listener.ioStatusUpdate(null, IOMessage.PROGRESS_UPDATE, progress);
			mPort.readBytes(1, 10000);

		} catch (SerialPortException | SerialPortTimeoutException e) {
			FirmwareProgramException ex = new FirmwareProgramException(e.getMessage());
			ex.description = "Error uploading web page - serial port unavailable";
			throw ex;
		}
	}

	/**
	 * Erases the program area, then walks Program four bytes at a time. Words that are not
	 * 0xFFFFFFFF go into frames of at most 11 words (1 count byte + 4 address bytes + 44 data
	 * bytes = 49 bytes), and erased words leave gaps. After the last flush the module is restarted
	 * and the port is closed.
	 */
	private void uploadProgram(int size, byte[] Program, SerialPort mPort) throws FirmwareProgramException {
		int pos = 0;
		FirmwareProgramException ex;
		List<Byte> buffer;
		// address is the start address of the block being filled; it is set when the block opens
		// and is used only in the error text of a failed flush.
		long address=0;

		listener.ioStatusUpdate("Erasing old program", IOMessage.INFO, null);

		try {
			mPort.writeBytes(buildCommand(CMD.DSCRIPT_ERASE.code));
			mPort.readBytes(1, 10000);
		} catch (SerialPortException | SerialPortTimeoutException e) {
			ex = new FirmwareProgramException(e.getMessage());
			ex.description = "Error erasing program - serial port unavailable";
			throw ex;
		}

		listener.ioStatusUpdate("Uploading new program", IOMessage.INFO, null);
		Map<String,Long> progress = new HashMap<>();
		progress.put("MAX", (long)size);
		listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, progress);
		buffer = new ArrayList<>();

		// first byte counts the words in the block, followed by the 4-byte start address
		buffer.add((byte) 0x00);

		while (pos < size) {
			if (buffer.get(0) == 0) {
				// drops the address bytes of a block that began on an erased word
				buffer.clear();
				buffer.add((byte) 0x00);
				// The subtraction wraps in int and toUnsignedLong reads the result as unsigned
				// 32-bit, so it equals pos + 0x9D070000: pos 0 gives 0x9D070000 and pos 8 gives
				// 0x9D070008.
				address = Integer.toUnsignedLong(pos - 0x62f90000);
				buffer.add((byte)(address >>24));
				buffer.add((byte)(address >>16));
				buffer.add((byte)(address >>8));
				buffer.add((byte)(address));
			}

			// Words are read little-endian from Program and then added high byte first, so each
			// 4-byte group is reversed on the wire: bytes 01 02 03 04 go out as 04 03 02 01.
			int val = ((Program[pos + 3] & 0xff) << 24) | ((Program[pos + 2] & 0xff) << 16) | ((Program[pos + 1] & 0xff) << 8) | (Program[pos] & 0xff);
			// pos steps by whole words, so a size that is not a multiple of 4 still reads a full
			// last word: size 10 handles offsets 0, 4 and 8 and reads up to index 11.
			pos += 4;
			// erased words (all ones) are skipped; flush what has been collected so far
			if (val == -1) {
				// For a run of erased words after a flush, the count is already zero and nothing
				// is sent; the next word that is not erased opens a new block with its own
				// address.
				if (buffer.get(0) > 0) {
					try {
						writeProgramBlock(address, ArrayUtils.toPrimitive(buffer.toArray(new Byte[0])), mPort, CMD.PROGRAM_WORD.code, pos);
					} catch (FirmwareProgramException e) {
						closePort(mPort);
						Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
						listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
						throw e;
					}

					buffer.clear();
					buffer.add((byte) 0x00);
				}
				continue;
			}

			buffer.add((byte) (val >> 24));
			buffer.add((byte) (val >> 16));
			buffer.add((byte) (val >> 8));
			buffer.add((byte) (val));

			// Flushing as soon as the count reaches 11 keeps the count byte equal to the number of
			// words in the frame.
			buffer.set(0, (byte) (buffer.get(0) + 1));
			if (buffer.get(0) == 11) {
				try {
					writeProgramBlock(address, ArrayUtils.toPrimitive(buffer.toArray(new Byte[0])), mPort, CMD.PROGRAM_WORD.code, pos);
				} catch (FirmwareProgramException e) {
					closePort(mPort);
					Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
					listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
					throw e;
				}

				buffer.clear();
				buffer.add((byte) 0x00);
			}
		}

		// Sends a partly filled last block: 25 words with none erased give frames of 11, 11 and 3
		// words.
		if (buffer.get(0) > 0) {
			try {
				writeProgramBlock(address, ArrayUtils.toPrimitive(buffer.toArray(new Byte[0])), mPort, CMD.PROGRAM_WORD.code, pos);
			} catch (FirmwareProgramException e) {
				closePort(mPort);
				Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
				listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
				throw e;
			}
		}

		listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);

		listener.ioStatusUpdate("Rebooting Module", IOMessage.INFO, null);

		try {
			// RUN_BOOTLOADER is sent without waiting for a reply. The port is then closed and
			// waited on again, and RUN_APPLICATION goes out on a newly opened port.
			mPort.writeBytes(buildCommand(CMD.RUN_BOOTLOADER.code));
			closePort(mPort);
			try {
				waitForPort();
			} catch (SerialPortDoesNotExistException e) {
				ex = new FirmwareProgramException("Serial port does not exist.");
				ex.description = e.getMessage();
				throw ex;
			}

			mPort = openPort(Module.getPort());
			mPort.writeBytes(buildCommand(CMD.RUN_APPLICATION.code));
			closePort(mPort);

		} catch (SerialPortException e) {
			ex = new FirmwareProgramException(e.getMessage());
			ex.description = "Error rebooting module - Serial port unavailable";
			closePort(mPort);
			throw ex;
		}
		
		listener.ioStatusUpdate("Done!", IOMessage.DONE, null);
	}

	/**
	 * Puts the command header from buildCommand, at whatever length that returns, in front of
	 * block and then waits for one reply byte. count is reported as PROG, and address appears only
	 * in error descriptions.
	 */
	private void writeProgramBlock(long address, byte[] block, SerialPort mPort, int cmd, int count) throws FirmwareProgramException {
		byte cmdHeader[] = buildCommand(cmd);
		byte cmdBlock[] = new byte[cmdHeader.length + block.length];
		System.arraycopy(cmdHeader, 0, cmdBlock, 0, cmdHeader.length);
		System.arraycopy(block, 0, cmdBlock, cmdHeader.length, block.length);
		try {
			mPort.writeBytes(cmdBlock);
			Map<String,Long> progress = new HashMap<>();
			progress.put("PROG", (long)count);
			listener.ioStatusUpdate(null, IOMessage.PROGRESS_UPDATE, progress);
			
			int response = mPort.readBytes(1, 10000)[0];
			// The reply byte is sign-extended to int, so 0xFF reads as -1 and equals (byte) 0xFF;
			// any other value, zero included, fails the block.
			if (response != (byte) 0xFF) {
				FirmwareProgramException ex = new FirmwareProgramException();
				ex.description = String.format("Flash Program failed at address 0x%02X", address);
				throw ex;
			}
			
		} catch (SerialPortException | SerialPortTimeoutException e) {
			FirmwareProgramException ex = new FirmwareProgramException(e.getMessage());
			ex.description = String.format("Serial port unavailable during program command. Flash Program failed at address 0x%02X", address);
			throw ex;
		}
	}

	/**
	 * The image starts with a 12-byte header: bytes 4..11 go unchanged into the erase command, and
	 * bytes 8..11 give the payload length tot. The payload after the header is sent as it is, four
	 * bytes at a time, with PROGRAM_ENCRYPTED_WORD, with no word reversal and no skipping of
	 * erased words. The port is opened for RUN_BOOTLOADER, closed, then opened again for the erase
	 * and all program frames.
	 */
	public final void flashEncryptedFirmware(byte[] image) throws FirmwareProgramException {
		FirmwareProgramException ex;
		List<Byte> buffer;
		long address = 0;
		int pos;
		SerialPort mPort = null;

		listener.ioStatusUpdate("Updating system firmware.", IOMessage.INFO, null);
		pos = 0;
		listener.ioStatusUpdate("Erasing Flash", IOMessage.INFO, null);
		
		try {
			waitForPort();
		} catch (SerialPortDoesNotExistException e) {
			ex = new FirmwareProgramException("Serial port does not exist.");
			ex.description = e.getMessage();
			throw ex;
		}

		try {
			mPort = openPort(Module.getPort());
			mPort.writeBytes(buildCommand(CMD.RUN_BOOTLOADER.code));
		} catch (SerialPortException e) {
			closePort(mPort);
			ex = new FirmwareProgramException(e.getMessage());
			ex.description = "Failed to run bootloader - Serial port unavailable";
			throw ex;
		}
		
		closePort(mPort);

		// the erase command carries image header bytes 4..11; bytes 8..11 hold the payload length
		byte eraseCmd[] = new byte[14 + 8];
		System.arraycopy(buildCommand(CMD.FLASH_ERASE.code), 0, eraseCmd, 0, buildCommand(CMD.FLASH_ERASE.code).length);

		eraseCmd[14] = image[4];
		eraseCmd[15] = image[5];
		eraseCmd[16] = image[6];
		eraseCmd[17] = image[7];
		eraseCmd[18] = image[8];
		eraseCmd[19] = image[9];
		eraseCmd[20] = image[10];
		eraseCmd[21] = image[11];
		// The first byte is cast to long before shifting, so a set high bit cannot make tot
		// negative. Bytes 00 01 00 00 give 65536, i.e. 16384 words sent as 1489 full frames and
		// one frame of 5 words.
		long tot = ((long) (image[8] & 0xFF) << 24) | ((image[9] & 0xFF) << 16) | ((image[10] & 0xFF) << 8) | (image[11] & 0xFF);

		try {
			waitForPort();
		} catch (SerialPortDoesNotExistException e) {
			ex = new FirmwareProgramException("Serial port does not exist.");
			ex.description = e.getMessage();
			throw ex;
		}

		try {
			mPort = openPort(Module.getPort());
			mPort.writeBytes(eraseCmd);
			mPort.readBytes(1, 10000);
		} catch (SerialPortException evt) {
			closePort(mPort);
			ex = new FirmwareProgramException(evt.getMessage());
			ex.description = "Failed to erase flash - Serial port unavailable";
			throw ex;
		} catch (SerialPortTimeoutException evt) {
			closePort(mPort);
			ex = new FirmwareProgramException(evt.getMessage());
			ex.description = "Failed to erase flash - Serial port timeout";
			throw ex;
		}

		listener.ioStatusUpdate("Programming Flash", IOMessage.INFO, null);
		buffer = new ArrayList<>();

		buffer.add((byte) 0x00);
		
		Map<String,Long> progress = new HashMap<>();
		progress.put("MAX", tot);

		listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, progress);

		while (pos < tot) {
			// Nothing is skipped on this path, so a zero count always means the buffer holds only
			// the count byte and no clear is needed.
			if (buffer.get(0) == 0) {
				// Equals pos + 0x9D009000 read as unsigned: pos 0 gives 0x9D009000.
				address = Integer.toUnsignedLong(pos - 0x62ff7000);
				buffer.add((byte) (address >> 24 & 0xFF));
				buffer.add((byte) (address >> 16 & 0xFF));
				buffer.add((byte) (address >> 8 & 0xFF));
				buffer.add((byte) (address & 0xFF));
			}

			// Payload indices are shifted past the 12-byte header; each pass takes four bytes, so
			// tot is walked in whole words.
			buffer.add(image[12 + pos++]);
			buffer.add(image[12 + pos++]);
			buffer.add(image[12 + pos++]);
			buffer.add(image[12 + pos++]);

			buffer.set(0, (byte) (buffer.get(0) + 1));
			if (buffer.get(0) == 11) {
				try {
					writeProgramBlock(address, ArrayUtils.toPrimitive(buffer.toArray(new Byte[0])), mPort, CMD.PROGRAM_ENCRYPTED_WORD.code, pos);
				} catch (FirmwareProgramException e) {
					closePort(mPort);
					listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
					Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
					DSLog.error(e.getMessage());
					throw e;
				}

				buffer.clear();
				buffer.add((byte) 0x00);
			}
		}

		if (buffer.get(0) > 0) {
			try {
				writeProgramBlock(address, ArrayUtils.toPrimitive(buffer.toArray(new Byte[0])), mPort, CMD.PROGRAM_ENCRYPTED_WORD.code, pos);
			} catch (FirmwareProgramException e) {
				closePort(mPort);
				listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
				Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
				throw e;
			}

			buffer.clear();
			buffer.add((byte) 0x00);
		}

		// DONE is reported before RUN_APPLICATION is sent, so a failure to send it still throws
		// after the listener has seen DONE.
		listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
		listener.ioStatusUpdate("Done!", IOMessage.DONE, null);
		listener.ioStatusUpdate("Rebooting Module", IOMessage.INFO, null);

		try {
			mPort.writeBytes(buildCommand(CMD.RUN_APPLICATION.code));
		} catch (SerialPortException evt) {
			Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, evt);
			closePort(mPort);
			ex = new FirmwareProgramException(evt.getMessage());
			ex.description = "Failed to reboot module.";
			throw ex;
		}
		
		closePort(mPort);
		
		try {
			waitForPort();
		} catch (SerialPortDoesNotExistException e) {
			ex = new FirmwareProgramException("Serial port does not exist.");
			ex.description = e.getMessage();
			throw ex;
		}
	}
	
	/**
	 * Enters the bootloader in one port session, waits for the port, opens it again and sends
	 * FLASH_ERASE with no payload. It then programs exactly flashSize bytes of image from offset
	 * 0, packed as in uploadProgram: words reversed to high byte first, erased words skipped, and
	 * at most 11 words per frame. Addresses use pos + 0x9D009000, the same base as the encrypted
	 * path.
	 */
	public final void flashFirmware(byte[] image) throws FirmwareProgramException {
		FirmwareProgramException ex;
		List<Byte> buffer;
		long address = 0;
		int pos;
		SerialPort mPort = null;

		listener.ioStatusUpdate("Updating system firmware.", IOMessage.INFO, null);
		pos = 0;
		listener.ioStatusUpdate("Running Bootloader", IOMessage.INFO, null);
		
		try {
			waitForPort();
		} catch (SerialPortDoesNotExistException e) {
			ex = new FirmwareProgramException("Serial port does not exist.");
			ex.description = e.getMessage();
			throw ex;
		}

		try {
			mPort = openPort(Module.getPort());
			mPort.writeBytes(buildCommand(CMD.RUN_BOOTLOADER.code));
			closePort(mPort);
		} catch (SerialPortException e) {
			closePort(mPort);
			ex = new FirmwareProgramException(e.getMessage());
			ex.description = "Failed to run bootloader - Serial port unavailable";
			throw ex;
		}
		
		try {
			waitForPort();
		} catch (SerialPortDoesNotExistException e) {
			ex = new FirmwareProgramException("Serial port does not exist.");
			ex.description = e.getMessage();
			throw ex;
		}
		listener.ioStatusUpdate("Erasing Flash", IOMessage.INFO, null);

		try {
			mPort = openPort(Module.getPort());
			mPort.writeBytes(buildCommand(CMD.FLASH_ERASE.code));
			mPort.readBytes(1, 10000);
		} catch (SerialPortException evt) {
			closePort(mPort);
			ex = new FirmwareProgramException(evt.getMessage());
			ex.description = "Failed to erase firmware - Serial port unavailable";
			throw ex;
		} catch (SerialPortTimeoutException evt) {
			closePort(mPort);
			ex = new FirmwareProgramException(evt.getMessage());
			ex.description = "Failed to erase firmware - Serial port time out";
			throw ex;
		}

		listener.ioStatusUpdate("Programming Flash", IOMessage.INFO, null);
		buffer = new ArrayList<>();
		buffer.add((byte) 0x00);
		Map<String,Long> progress = new HashMap<>();
		progress.put("MAX", (long)flashSize);
		listener.ioStatusUpdate(null, IOMessage.PROGRESS_NEW, progress);

		// The bound is flashSize, not image.length, so image is read at indices 0..524287.
		while (pos < flashSize) {
			if (buffer.get(0) == 0) {
				// Clearing drops the address bytes left by a block whose first word was erased, as
				// in uploadProgram.
				buffer.clear();
				buffer.add((byte) 0x00);
				address = Integer.toUnsignedLong(pos - 0x62ff7000);
				buffer.add((byte) (address >> 24 & 0xFF));
				buffer.add((byte) (address >> 16 & 0xFF));
				buffer.add((byte) (address >> 8 & 0xFF));
				buffer.add((byte) (address & 0xFF));
			}

			int val = ((image[pos + 3] & 0xff) << 24) | ((image[pos + 2] & 0xff) << 16) | ((image[pos + 1] & 0xff) << 8) | (image[pos] & 0xff);
			pos += 4;
			// erased words (all ones) are skipped; flush what has been collected so far
			if (val == -1) {
				if (buffer.get(0) > 0) {
					try {
						writeProgramBlock(address, ArrayUtils.toPrimitive(buffer.toArray(new Byte[0])), mPort, CMD.PROGRAM_WORD.code, pos);
					} catch (FirmwareProgramException e) {
						closePort(mPort);
						listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
						Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
						throw e;
					}

					buffer.clear();
					buffer.add((byte) 0x00);
				}
				continue;
			}

			buffer.add((byte) (val >> 24));
			buffer.add((byte) (val >> 16));
			buffer.add((byte) (val >> 8));
			buffer.add((byte) (val));

			buffer.set(0, (byte) (buffer.get(0) + 1));
			if (buffer.get(0) == 11) {
				try {
					writeProgramBlock(address, ArrayUtils.toPrimitive(buffer.toArray(new Byte[0])), mPort, CMD.PROGRAM_WORD.code, pos);
				} catch (FirmwareProgramException e) {
					closePort(mPort);
					listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);
					Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
					throw e;
				}
				buffer.clear();
				buffer.add((byte) 0x00);
			}
		}

		if (buffer.get(0) > 0) {
			try {
				writeProgramBlock(address, ArrayUtils.toPrimitive(buffer.toArray(new Byte[0])), mPort, CMD.PROGRAM_WORD.code, pos);
			} catch (FirmwareProgramException e) {
				closePort(mPort);
				listener.ioStatusUpdate(null, IOMessage.PROGRESS_CANCEL, progress);				
				Logger.getLogger(ModuleSerialPort.class.getName()).log(Level.SEVERE, null, e);
				throw e;
			}

			buffer.clear();
			buffer.add((byte) 0x00);
		}

		listener.ioStatusUpdate(null, IOMessage.PROGRESS_END, null);
		listener.ioStatusUpdate("Firmware updated!", IOMessage.DONE, null);
		listener.ioStatusUpdate("Rebooting module", IOMessage.INFO, null);

		try {
			// waitForPort runs while mPort is still open from programming, and RUN_APPLICATION
			// then goes out on that same port.
			waitForPort();
		} catch (SerialPortDoesNotExistException e) {
			ex = new FirmwareProgramException("Serial port does not exist.");
			ex.description = e.getMessage();
			throw ex;
		}

		try {
			mPort.writeBytes(buildCommand(CMD.RUN_APPLICATION.code));
			closePort(mPort);
		} catch (SerialPortException e) {
			closePort(mPort);
			ex = new FirmwareProgramException(e.getMessage());
			ex.description = "Failed to reboot module.";
			throw ex;
		}

		listener.ioStatusUpdate("Done!", IOMessage.DONE, null);
	}
}
