#!/usr/bin/env python3
"""Stand-in for the Grbl controller of the mill (a device, not rebuilt here).

python3 stubs/grbl.py PATH [--0.9]

Makes a pseudo-terminal, links it at PATH and answers like the firmware until
killed: a banner on each open and after Ctrl-X, one ok or error per line, $I,
$#, G10 L2, $RST=*, $C, $X, $H, $? and ?, positions from X/Y/Z words, G38.2
against a touch plate whose top is at machine Z -10, and the alarm lock.
"""
import ctypes
import os
import pty
import re
import select
import sys
import time
import tty

PLATE = -10.0
IN_OPEN = 0x20
WCS = ["G54", "G55", "G56", "G57", "G58", "G59", "G28", "G30", "G92"]


class Grbl:
    def __init__(self, old):
        self.old = old
        self.pos = [0.0, 0.0, 0.0]
        self.feed = 0
        self.offsets = {name: [0.0, 0.0, 0.0] for name in WCS}
        self.probe = [0.0, 0.0, 0.0, 0]
        self.locked = False
        self.check = False
        self.line = ""

    def banner(self):
        out = ["Grbl 0.9j ['$' for help]" if self.old else "Grbl 1.0c ['$' for help]"]
        if self.locked:
            out.append("['$H'|'$X' to unlock]")
        return out

    def status(self):
        xyz = ",".join("%.3f" % v for v in self.pos)
        if self.old:
            return "<Idle,MPos:%s,WPos:%s>" % (xyz, xyz)
        pin = 1 if self.pos[2] <= PLATE else 0
        return "<Idle,MPos:%s,WPos:%s,Buf:0,RX:0,Ln:0,F:%d|%d|0>" % (xyz, xyz, self.feed, pin)

    def prb(self):
        """The last probe's position and whether it touched."""
        return "[PRB:%.3f,%.3f,%.3f:%d]" % tuple(self.probe)

    def receive(self, data):
        """Takes the bytes the host wrote and returns the reply lines."""
        out = []
        for ch in data.decode("latin-1"):
            if ch == "\x18":
                self.line = ""
                out += self.banner()
            elif ch in "!~":
                pass
            elif ch == "?" and self.line.strip() != "$":
                out.append(self.status())
            elif ch == "\n":
                out += self.execute(self.line.replace("\r", "").replace(" ", "").upper())
                self.line = ""
            else:
                self.line += ch
        return out

    def execute(self, line):
        if line.startswith("$"):
            return self.system(line) + ["ok"]
        if line == "":
            return ["ok"]
        if self.locked:
            return ["error: Alarm lock"]
        words = {}
        for letter, number in re.findall(r"([A-Z])([^A-Z]*)", line):
            try:
                value = float(number)
            except ValueError:
                return ["error: Bad number format"]
            words.setdefault(letter, []).append(value)
        if self.check:
            return ["ok"]
        return self.gcode(words) + ["ok"]

    def system(self, line):
        if line == "$I":
            return ["[0.9j.20160303:]" if self.old else "[1.0c.20161004:]"]
        if line == "$#":
            out = ["[%s:%s]" % (name, ",".join("%.3f" % v for v in self.offsets[name])) for name in WCS]
            return out + [self.prb()]
        if line == "$RST=*":
            self.offsets = {name: [0.0, 0.0, 0.0] for name in WCS}
        elif line == "$C":
            self.check = not self.check
            return ["[Enabled]" if self.check else "[Disabled]"]
        elif line == "$X":
            self.locked = False
            return ["[Caution: Unlocked]"]
        elif line == "$H":
            self.pos = [0.0, 0.0, 0.0]
            self.locked = False
        elif line == "$?":
            return [self.status()]
        return []

    def gcode(self, words):
        g = words.get("G", [])
        axes = [(i, words[a][-1]) for i, a in enumerate("XYZ") if a in words]
        if 10 in g and words.get("L") == [2] and "P" in words:
            offset = self.offsets["G5%d" % (3 + int(words["P"][0]))]
            for i, v in axes:
                offset[i] = v
            return []
        if "F" in words:
            self.feed = int(words["F"][-1])
        target = list(self.pos)
        for i, v in axes:
            target[i] = v
        if 38.2 in g:
            hit = target[2] <= PLATE
            if hit:
                target[2] = PLATE
            self.pos = target
            self.probe = target + [int(hit)]
            if hit:
                return [self.prb()]
            self.locked = True
            return [self.prb(), "ALARM: Probe fail"]
        self.pos = target
        return []


def main():
    args = [a for a in sys.argv[1:] if a != "--0.9"]
    if len(args) != 1:
        sys.exit("usage: grbl.py PATH [--0.9]")
    grbl = Grbl("--0.9" in sys.argv)
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(args[0]):
        os.remove(args[0])
    os.symlink(os.ttyname(slave), args[0])
    # inotify tells each time a program opens the port, however soon after a close
    libc = ctypes.CDLL(None, use_errno=True)
    watch = libc.inotify_init1(os.O_NONBLOCK)
    libc.inotify_add_watch(watch, os.ttyname(slave).encode(), IN_OPEN)
    os.close(slave)
    poller = select.poll()
    poller.register(master, select.POLLIN)
    poller.register(watch, select.POLLIN)
    banner_at = None
    while True:
        events = dict(poller.poll(50))
        if watch in events:
            # the board restarts on each open and greets the program shortly after
            os.read(watch, 4096)
            grbl.line = ""
            banner_at = time.time() + 0.2
        state = events.get(master, 0)
        if state & select.POLLHUP:
            # no program holds the port open
            time.sleep(0.05)
            continue
        try:
            reply = grbl.receive(os.read(master, 4096)) if state & select.POLLIN else []
        except OSError:  # the program closed the port meanwhile
            continue
        if banner_at and time.time() >= banner_at:
            reply, banner_at = grbl.banner() + reply, None
        if reply:
            os.write(master, "".join(r + "\r\n" for r in reply).encode("latin-1"))


if __name__ == "__main__":
    main()
