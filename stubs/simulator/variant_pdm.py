"""Stand-in for the external simulator's portionaldynamicmerge events (stubs/simulator).

naadsm.py loads this file for --variant pdm. It speaks the events of the
ds.granules.naadsm.portionaldynamicmerge Workers: the day report ends in output-variable events
(codes 1 to 12, computed from the herds) before the end of the day; SplitByDensity hands over a
share of the herds (sorted by x), RequestForFTCheckpoint hands over all herds when the worker goes
inactive, and Restore takes herds over. Every event it sends has the size the Controller parses.
"""
import math
import struct
import sys

import naadsm

START_NEW_DAY, END_OF_DAY, END_OF_SIMULATION, EXPOSURE = 0, 1, 2, 3
CHECKPOINT, RESTORE, FT_CHECKPOINT, OUTPUT_VARIABLE, SPLIT_BY_DENSITY = 12, 13, 14, 15, 19

# Output variables by code: (name, 0 int or 1 float).
OUTPUTS = [None, ("infected", 0), ("infectedShare", 1), ("exposures", 0),
           ("exposureDistance", 1), ("infectiousDays", 1), ("recovered", 0), ("susceptible", 0),
           ("herds", 0), ("exposuresOwn", 0), ("exposuresOther", 0), ("everInfected", 0),
           ("notInfected", 0)]


def by_share(model):
    """The owned herds in the order that shares are taken in: by x, then y, then id."""
    return sorted(model.herds, key=lambda herd: (model.positions[herd], herd))


class Variant(naadsm.Variant):
    sizes = [12, 13, 9, 26, 12, 16, 16, 16, 28, 24, 40, 16, 12, 13, 10, 21, 29, 20, 16, 16, 24]
    md5 = True

    def size(self, data, at):
        kind = struct.unpack_from(">i", data, at)[0]
        if kind == OUTPUT_VARIABLE:
            return 21 + struct.unpack_from(">i", data, at + 12)[0]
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
            return []
        if START_NEW_DAY in kinds:
            reply = b""
            for kind, event in events:
                if kind == EXPOSURE:
                    self.model.infect(struct.unpack_from(">i", event, 16)[0])
                elif kind == FT_CHECKPOINT:
                    # A checkpoint for fault tolerance: a copy of the herds, before the day.
                    data = self.model.remove(by_share(self.model))
                    self.model.restore(data, True)
                    reply = data
            self.worker, day = struct.unpack_from(">ii", events[kinds.index(START_NEW_DAY)][1], 4)
            return [(self.checkpoint(reply) if FT_CHECKPOINT in kinds else b"") + self.day(day)]
        return self.control(events, kinds)

    def control(self, events, kinds):
        """Answers a split or merge request with its checkpoint alone; takes over a Restore."""
        if SPLIT_BY_DENSITY in kinds:
            event = events[kinds.index(SPLIT_BY_DENSITY)][1]
            self.worker, proportion = struct.unpack_from(">i4xf", event, 4)
            herds = by_share(self.model)
            moved = herds[int(round(len(herds) * proportion)):]
            naadsm.log("worker %d hands over %d of %d herds" % (self.worker, len(moved), len(herds)))
            return [self.checkpoint(self.model.remove(moved))]
        if FT_CHECKPOINT in kinds:
            self.worker = struct.unpack_from(">i", events[kinds.index(FT_CHECKPOINT)][1], 4)[0]
            naadsm.log("worker %d hands over all its herds" % self.worker)
            return [self.checkpoint(self.model.remove(by_share(self.model)))]
        if RESTORE in kinds:
            event = events[kinds.index(RESTORE)][1]
            self.worker, overwrite = struct.unpack_from(">iB", event, 4)
            self.model.restore(event[13:], overwrite != 0)
            naadsm.log("worker %d takes over herds, now %d" % (self.worker, len(self.model.herds)))
        return []

    def day(self, day):
        report = naadsm.Variant.day(self, day)
        return report[:-13] + self.outputs(report[:-13]) + report[-13:]

    def outputs(self, exposures):
        """Output-variable events of the day, computed from the herds and the day's exposures."""
        model = self.model
        pairs = [struct.unpack_from(">ii", exposures, at + 12) for at in range(0, len(exposures), 26)]
        owned = len(model.herds)
        infected = model.count("infected")
        days = [s for s in model.herds.values() if s is not None and s >= 0]
        distances = [math.dist(model.positions[a], model.positions[b]) for a, b in pairs]
        own = sum(1 for _, target in pairs if target in model.herds)
        values = [None, infected, infected / owned if owned else 0.0, len(pairs),
                  sum(distances) / len(distances) if distances else 0.0,
                  sum(days) / len(days) if days else 0.0, model.count("recovered"),
                  model.count("susceptible"), owned, own, len(pairs) - own,
                  infected + model.count("recovered"), owned - infected]
        events = b""
        for code in range(1, 13):
            name, kind = OUTPUTS[code]
            value = struct.pack(">f" if kind else ">i", values[code])
            events += struct.pack(">iiii", OUTPUT_VARIABLE, self.worker, code, len(name)) \
                + name.encode() + struct.pack(">B", kind) + value
        return events
