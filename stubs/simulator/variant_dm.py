"""Stand-in for the external disease-spread simulator: the events of the dynamicmerge Workers.

Loaded by naadsm.py for --variant dm. It answers every message with MD5 descriptions, puts
output-variable events (dm's own layout, codes 1..12) computed from its herd counts before each
EndOfDay, hands over herds in a Checkpoint for a Split or a merge RequestForFTCheckpoint, sends
a copy of its herds in a Checkpoint in front of the day report when an FT request comes with a
day, takes herds over from a Restore (replacing its own when the overwrite flag is set), and
on an EndOfSimulation exits (shutdown 1) or waits for a Restore and the next day (shutdown 0).
A --delay of a worker on a day is slept once, so a day replayed after a recovery runs at speed.
"""
import struct
import sys
import time

import naadsm
from naadsm import (CHECKPOINT, END_OF_SIMULATION, EXPOSURE, RESTORE, SPLIT, START_NEW_DAY,
                    keeper, log)

REQUEST_FOR_FT_CHECKPOINT, OUTPUT_VARIABLE_VALUE = 14, 15


class Variant(naadsm.Variant):
    sizes = [12, 13, 9, 26, 12, 16, 16, 16, 28, 24, 40, 16, 12, 13, 10, 21, 29, 20, 16, 16, 24]
    md5 = True

    def size(self, data, at):
        kind = struct.unpack_from(">i", data, at)[0]
        if kind == CHECKPOINT:
            return 12 + struct.unpack_from(">i", data, at + 8)[0]
        if kind == RESTORE:
            return 13 + struct.unpack_from(">i", data, at + 9)[0]
        return self.sizes[kind]

    def handle(self, payload):
        events = list(self.events(payload))
        kinds = [kind for kind, _ in events]
        if END_OF_SIMULATION in kinds:
            if events[kinds.index(END_OF_SIMULATION)][1][8]:
                sys.exit(0)
            log("worker %d suspended" % self.worker)
            return []
        if START_NEW_DAY in kinds:
            self.worker, day = struct.unpack_from(">ii", events[kinds.index(START_NEW_DAY)][1], 4)
            checkpoint = b""
            if REQUEST_FOR_FT_CHECKPOINT in kinds:
                content = self.model.take(lambda x, y: False)
                self.model.restore(content, False)
                checkpoint = self.checkpoint(content)
            self.received = 0
            for kind, event in events:
                if kind == EXPOSURE and self.model.infect(struct.unpack_from(">i", event, 16)[0]):
                    self.received += 1
            return [checkpoint + self.day(day)]
        if SPLIT in kinds:
            self.worker, way, where = struct.unpack_from(">iif", events[kinds.index(SPLIT)][1], 4)
            return [self.checkpoint(self.model.take(keeper(way, where)))]
        if REQUEST_FOR_FT_CHECKPOINT in kinds:
            self.worker = struct.unpack_from(">i", events[kinds.index(REQUEST_FOR_FT_CHECKPOINT)][1], 4)[0]
            return [self.checkpoint(self.model.take(lambda x, y: False))]
        if RESTORE in kinds:
            event = events[kinds.index(RESTORE)][1]
            self.worker, overwrite = struct.unpack_from(">iB", event, 4)
            self.model.restore(event[13:], overwrite)
            log("worker %d restored, %d herds" % (self.worker, len(self.model.herds)))
        return []

    def day(self, day):
        """Runs the day: its exposures, the output variables and the end of the day."""
        delay = self.options["delays"].pop((self.worker, day), None)
        if delay:
            log("worker %d sleeps %s s on day %d" % (self.worker, delay, day))
            time.sleep(delay)
        before = self.model.count("infected") + self.model.count("recovered")
        exposures = self.model.step(day)
        report = b"".join(struct.pack(">iiiiiiBB", EXPOSURE, self.worker, day, source, target, 1,
                                      1, 1) for source, target in exposures)
        herds = len(self.model.herds)
        infected, recovered = self.model.count("infected"), self.model.count("recovered")
        susceptible = self.model.count("susceptible")
        share = lambda count: float(count) / herds if herds else 0.0
        # Codes 2, 4 and 5 are floats, the others ints, as the Controller reads them.
        values = [herds, share(infected), infected, share(recovered), share(susceptible),
                  recovered, susceptible, len(exposures),
                  sum(1 for _, target in exposures if target in self.model.herds),
                  infected + recovered - before, self.received, day]
        for code, value in enumerate(values, 1):
            if isinstance(value, float):
                report += struct.pack(">iiiBf4x", OUTPUT_VARIABLE_VALUE, self.worker, code, 1, value)
            else:
                report += struct.pack(">iiiBi4x", OUTPUT_VARIABLE_VALUE, self.worker, code, 0, value)
        finished = infected == 0 or day >= self.options["days"]
        log("worker %d day %d: %d herds, %d infected" % (self.worker, day, herds, infected))
        return report + self.end_of_day(day, finished)
