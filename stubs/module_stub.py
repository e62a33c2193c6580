#!/usr/bin/env python3
"""A plain stand-in for the module, a device these machines lack; not the module's firmware.

It speaks the module's serial protocol, as ModuleSerialPort and FirmwareUpdater write and read
it, on a pseudo-terminal linked under a name that jssc lists as a serial port (linking it in
/dev needs root):

    python3 stubs/module_stub.py /dev/ttyUSB7 --version 1.2.3 --ip 192.0.2.15 --out DIR

On RUN_APPLICATION it writes its website memory to DIR/website.bin and its 512 KiB of flash
(at 0x9D000000) to DIR/flash.bin.
"""
import argparse
import os
import pty
import select
import signal
import sys
import tty

HEADER = b"{dScript Cmd}"
FLASH_BASE = 0x9D000000
FLASH_SIZE = 512 * 1024

GET_VER, FLASH_ERASE, DSCRIPT_ERASE, PROGRAM_WORD, PROGRAM_ENCRYPTED_WORD = 0x01, 0x02, 0x03, 0x04, 0x05
RUN_APPLICATION, RUN_BOOTLOADER = 0x07, 0x08
WEB_ERASE, WEB_LOAD_BLOCK, WEB_PROG_BLOCK, GET_IP = 0x0A, 0x0B, 0x0C, 0x0E


class Module:
    def __init__(self, fd, version, ip, out):
        self.fd = fd
        self.version = version
        self.ip = ip
        self.out = out
        self.pending = b""
        self.website = bytearray()
        self.page = bytearray(256)
        self.flash = bytearray(b"\xff" * FLASH_SIZE)

    def read(self, n):
        while len(self.pending) < n:
            self.pending += os.read(self.fd, 4096)
        data, self.pending = self.pending[:n], self.pending[n:]
        return data

    def more_within(self, seconds):
        return bool(self.pending) or bool(select.select([self.fd], [], [], seconds)[0])

    def reply(self, data):
        os.write(self.fd, bytes(data))

    def next_command(self):
        # skips anything before the next header
        seen = b""
        while not seen.endswith(HEADER):
            seen = (seen + self.read(1))[-len(HEADER):]
        return self.read(1)[0]

    def handle(self, cmd):
        if cmd == GET_VER:
            self.reply(b"{d" + bytes(self.version) + b"}")
        elif cmd == GET_IP:
            self.reply(self.ip)
        elif cmd == WEB_ERASE:
            self.website = bytearray()
            self.reply(b"\x01")
        elif cmd == WEB_LOAD_BLOCK:
            offset, length = self.read(2)
            self.page[offset:offset + length] = self.read(length)
            self.reply(b"\x01")
        elif cmd == WEB_PROG_BLOCK:
            start = int.from_bytes(self.read(3), "big")
            if len(self.website) < start + 256:
                self.website.extend(b"\xff" * (start + 256 - len(self.website)))
            self.website[start:start + 256] = self.page
            self.reply(b"\x01")
        elif cmd in (DSCRIPT_ERASE, FLASH_ERASE):
            # flashEncryptedFirmware sends 8 header bytes in the same write as FLASH_ERASE
            if cmd == FLASH_ERASE and self.more_within(0.2):
                self.read(8)
            self.flash = bytearray(b"\xff" * FLASH_SIZE)
            self.reply(b"\x01")
        elif cmd in (PROGRAM_WORD, PROGRAM_ENCRYPTED_WORD):
            count = self.read(1)[0]
            offset = int.from_bytes(self.read(4), "big") - FLASH_BASE
            words = self.read(4 * count)
            if offset < 0 or offset + len(words) > FLASH_SIZE:
                self.reply(b"\x00")
                return
            for i in range(0, len(words), 4):
                word = words[i:i + 4]
                # plain words travel high byte first, the reverse of the image's order
                self.flash[offset + i:offset + i + 4] = word[::-1] if cmd == PROGRAM_WORD else word
            self.reply(b"\xff")
        elif cmd == RUN_APPLICATION:
            self.save("website.bin", self.website)
            self.save("flash.bin", self.flash)

    def save(self, name, data):
        path = os.path.join(self.out, name)
        with open(path + ".tmp", "wb") as f:
            f.write(data)
        os.replace(path + ".tmp", path)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("port", help="name to link the serial port under, such as /dev/ttyUSB7")
    parser.add_argument("--version", default="1.0.0", help="major.minor.build")
    parser.add_argument("--ip", default="192.0.2.1", help="the address GET_IP answers")
    parser.add_argument("--out", default=".", help="folder for website.bin and flash.bin")
    args = parser.parse_args()

    master, slave = pty.openpty()
    # the slave stays open here too, so the port lives on while the program closes and reopens it
    tty.setraw(slave)
    if os.path.islink(args.port):
        os.unlink(args.port)
    os.symlink(os.ttyname(slave), args.port)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    module = Module(master,
                    [int(v) for v in args.version.split(".")],
                    bytes(int(v) for v in args.ip.split(".")),
                    args.out)
    print("module ready on", args.port, flush=True)
    try:
        while True:
            cmd = module.next_command()
            print("command 0x%02X" % cmd, flush=True)
            module.handle(cmd)
    finally:
        os.unlink(args.port)


if __name__ == "__main__":
    main()
