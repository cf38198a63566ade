#!/usr/bin/env python3
"""Stand-in for the external disease-spread simulator (stubs/simulator).

The Workers of ds.granules.naadsm start it through the bridge (frames of a 4-byte big-endian
length and a JavaByteMessage on stdin/stdout), and relaunch's ClusterMap runs it on its own.
It simulates herds of a plain population file (id, x, y, infected): each day every infectious
herd infects herds within a radius with a seeded probability, and recovers after some days.

Command line, as the callers give it:
  naadsm [-V n] [--rng-seed n | -s n] [-o output] -h <population> <parameters>
         [--variant base|ss|ds|...] [--days n] [--delay worker:day:seconds]...
With --variant it speaks that variant's events on stdin/stdout (bridge mode); without it, it
runs the whole outbreak alone and writes one line a day to the -o file (standalone mode).
The parameters file holds "name value" lines: radius, probability, infectious_days, days, delay.
"""
import hashlib
import math
import random
import struct
import sys
import time

START_NEW_DAY, END_OF_DAY, END_OF_SIMULATION, EXPOSURE = 0, 1, 2, 3
SPLIT, CHECKPOINT, RESTORE = 7, 12, 13


def log(text):
    sys.stderr.write("naadsm: %s\n" % text)
    sys.stderr.flush()


class Model:
    """The herds this simulator owns, and where every herd of the population lies."""

    def __init__(self, population, params, seed):
        self.params = params
        self.seed = seed
        self.positions = {}
        # Owned herds: None susceptible, -1 recovered, n >= 0 days infectious.
        self.herds = {}
        for line in open(population):
            fields = line.split()
            if fields and not fields[0].startswith("#"):
                herd = int(fields[0])
                self.positions[herd] = (float(fields[1]), float(fields[2]))
                self.herds[herd] = 0 if fields[3] == "1" else None

    def infect(self, herd):
        if herd in self.herds and self.herds[herd] is None:
            self.herds[herd] = 0
            return True
        return False

    def step(self, day):
        """Simulates one day; returns the (infecting, exposed) herd pairs of the day."""
        radius = float(self.params["radius"])
        probability = float(self.params["probability"])
        infectious = sorted(h for h, s in self.herds.items() if s is not None and s >= 0)
        exposures = []
        for source in infectious:
            rng = random.Random("%s:%d:%d" % (self.seed, day, source))
            sx, sy = self.positions[source]
            for target in sorted(self.positions):
                x, y = self.positions[target]
                if target != source and math.hypot(x - sx, y - sy) <= radius \
                        and rng.random() < probability:
                    if target not in self.herds or self.infect(target):
                        exposures.append((source, target))
        for source in infectious:
            self.herds[source] += 1
            if self.herds[source] >= int(self.params["infectious_days"]):
                self.herds[source] = -1
        return exposures

    def count(self, state):
        if state == "infected":
            return sum(1 for s in self.herds.values() if s is not None and s >= 0)
        if state == "recovered":
            return sum(1 for s in self.herds.values() if s == -1)
        return sum(1 for s in self.herds.values() if s is None)

    def take(self, keep):
        """Removes the herds whose position keep() rejects and returns them as content."""
        return self.remove([h for h in sorted(self.herds) if not keep(*self.positions[h])])

    def remove(self, herds, prefix=""):
        """Removes the herds and returns them as checkpoint content, one line a herd."""
        lines = []
        for herd in herds:
            state = self.herds.pop(herd)
            x, y = self.positions[herd]
            lines.append("%s%d %r %r %s\n" % (prefix, herd, x, y, "S" if state is None else state))
        return "".join(lines).encode()

    def restore(self, content, overwrite):
        """Takes over the herds of a checkpoint's content, replacing its own on overwrite."""
        if overwrite:
            self.herds.clear()
        for line in content.decode().splitlines():
            herd, x, y, state = line.split()
            self.positions[int(herd)] = (float(x), float(y))
            self.herds[int(herd)] = None if state == "S" else int(state)


def keeper(way, where):
    """Which part a split keeps: 1 lower x, 2 upper x, 3 upper y, 4 lower y."""
    return {1: lambda x, y: x < where, 2: lambda x, y: x >= where,
            3: lambda x, y: y >= where, 4: lambda x, y: y < where}[way]


class Variant:
    """Events of the base, staticsplit and dynamicsplit Workers."""
    sizes = [12, 13, 4, 26, 12, 16, 16, 16, 28, 24, 40, 16, 12, 12]
    md5 = False

    def __init__(self, model, options):
        self.model = model
        self.options = options
        self.worker = 0

    def size(self, data, at):
        kind = struct.unpack_from(">i", data, at)[0]
        if kind in (CHECKPOINT, RESTORE):
            return 12 + struct.unpack_from(">i", data, at + 8)[0]
        return self.sizes[kind]

    def events(self, data):
        at = 0
        while at < len(data):
            size = self.size(data, at)
            yield struct.unpack_from(">i", data, at)[0], data[at:at + size]
            at += size

    def handle(self, payload):
        """Returns the payloads to send back for one message from the Worker."""
        events = list(self.events(payload))
        kinds = [kind for kind, _ in events]
        if END_OF_SIMULATION in kinds:
            sys.exit(0)
        if START_NEW_DAY in kinds:
            for kind, event in events:
                if kind == SPLIT:
                    self.split(event)
                elif kind == EXPOSURE:
                    self.model.infect(struct.unpack_from(">i", event, 16)[0])
            self.worker, day = struct.unpack_from(">ii", events[kinds.index(START_NEW_DAY)][1], 4)
            return [self.day(day)]
        if SPLIT in kinds:
            return [self.checkpoint(self.split(events[kinds.index(SPLIT)][1]))]
        if RESTORE in kinds:
            event = events[kinds.index(RESTORE)][1]
            self.worker = struct.unpack_from(">i", event, 4)[0]
            self.model.restore(event[12:], True)
        return []

    def checkpoint(self, content):
        return struct.pack(">iii", CHECKPOINT, self.worker, len(content)) + content

    def split(self, event):
        self.worker, way, where = struct.unpack_from(">iif", event, 4)
        return self.model.take(keeper(way, where))

    def day(self, day):
        """Runs the day and returns its report: the exposures, then the end of the day."""
        delay = self.options["delays"].get((self.worker, day))
        if delay:
            log("worker %d sleeps %s s on day %d" % (self.worker, delay, day))
            time.sleep(delay)
        report = b"".join(struct.pack(">iiiiiiBB", EXPOSURE, self.worker, day, source, target, 1,
                                      1, 1) for source, target in self.model.step(day))
        infected = self.model.count("infected")
        finished = infected == 0 or day >= self.options["days"]
        log("worker %d day %d: %d herds, %d infected" % (self.worker, day,
                                                          len(self.model.herds), infected))
        return report + self.end_of_day(day, finished)

    def end_of_day(self, day, finished):
        return struct.pack(">iiiB", END_OF_DAY, self.worker, day, 1 if finished else 0)


def variant(name, model, options):
    """base, ss and ds use Variant; another name loads variant_<name>.py beside this file."""
    if name in ("base", "ss", "ds"):
        return Variant(model, options)
    return __import__("variant_" + name).Variant(model, options)


def read_exactly(stream, count):
    data = b""
    while len(data) < count:
        chunk = stream.read(count - len(data))
        if not chunk:
            return None
        data += chunk
    return data


def bridge(simulator):
    """Answers the Worker's frames until end of input or the end of the simulation."""
    source, sink = sys.stdin.buffer, sys.stdout.buffer
    while True:
        header = read_exactly(source, 4)
        if header is None:
            return
        body = read_exactly(source, struct.unpack(">i", header)[0])
        length = struct.unpack_from(">i", body, 4)[0]
        for payload in simulator.handle(body[8:8 + length]):
            description = hashlib.md5(payload).hexdigest().encode() if simulator.md5 else b""
            frame = struct.pack(">ii", 5, len(payload)) + payload \
                + struct.pack(">i", len(description)) + description
            sink.write(struct.pack(">i", len(frame)) + frame)
            sink.flush()


def standalone(model, options, output):
    """Runs the outbreak alone, one line a day to the output file."""
    with open(output, "w") as out:
        for day in range(1, options["days"] + 1):
            time.sleep(float(model.params.get("delay", 0)))
            model.step(day)
            out.write("day %d infected %d recovered %d susceptible %d\n" % (
                day, model.count("infected"), model.count("recovered"),
                model.count("susceptible")))
            out.flush()
            if model.count("infected") == 0:
                break


def main(args):
    options = {"delays": {}, "days": None, "variant": None, "output": None, "seed": "0"}
    positional = []
    population = None
    i = 0
    while i < len(args):
        arg = args[i]
        value = args[i + 1] if i + 1 < len(args) else None
        if arg in ("-V", "--rng-seed", "-s", "-o", "-h", "--variant", "--days", "--delay"):
            i += 1
            if arg in ("--rng-seed", "-s"):
                options["seed"] = value
            elif arg == "-o":
                options["output"] = value
            elif arg == "-h":
                population = value
            elif arg == "--variant":
                options["variant"] = value
            elif arg == "--days":
                options["days"] = int(value)
            elif arg == "--delay":
                worker, day, seconds = value.split(":")
                options["delays"][(int(worker), int(day))] = float(seconds)
        elif not arg.startswith("-V"):
            positional.append(arg)
        i += 1
    params = {}
    for line in open(positional[0]):
        fields = line.split()
        if fields and not fields[0].startswith("#"):
            params[fields[0]] = fields[1]
    if options["days"] is None:
        options["days"] = int(params.get("days", 10))
    model = Model(population, params, options["seed"])
    if options["variant"]:
        bridge(variant(options["variant"], model, options))
    else:
        standalone(model, options, options["output"])


if __name__ == "__main__":
    main(sys.argv[1:])
