"""Stand-in for the external simulator's resplit events (stubs/simulator).

naadsm.py loads this file for --variant rs. It speaks the events of the ds.granules.naadsm.resplit
Workers: the day reports of variant_pdm.py, and MultiSplitByDensity / MultiRestore. A
MultiSplitByDensity cuts the herds, sorted by x, into pieces at the given shares: the worker keeps
the active piece (none when it is 0) and its checkpoint holds every other piece, each herd marked
with its piece number; a MultiRestore takes over the herds of the piece it names.
"""
import struct

import naadsm
import variant_pdm

MULTI_SPLIT_BY_DENSITY, MULTI_RESTORE = 21, 22


class Variant(variant_pdm.Variant):
    sizes = variant_pdm.Variant.sizes + [16, 21]

    def size(self, data, at):
        kind = struct.unpack_from(">i", data, at)[0]
        if kind == MULTI_SPLIT_BY_DENSITY:
            return 12 + 4 * struct.unpack_from(">i", data, at + 8)[0]
        if kind == MULTI_RESTORE:
            return 21 + struct.unpack_from(">i", data, at + 17)[0]
        return variant_pdm.Variant.size(self, data, at)

    def control(self, events, kinds):
        if MULTI_SPLIT_BY_DENSITY in kinds:
            event = events[kinds.index(MULTI_SPLIT_BY_DENSITY)][1]
            self.worker, pieces = struct.unpack_from(">ii", event, 4)
            shares = struct.unpack_from(">%df" % (pieces - 1), event, 12)
            active = struct.unpack_from(">i", event, 8 + 4 * pieces)[0]
            herds = variant_pdm.by_share(self.model)
            cuts = [0] + [int(round(len(herds) * share)) for share in shares] + [len(herds)]
            data = b""
            for piece in range(1, pieces + 1):
                if piece != active:
                    data += self.model.remove(herds[cuts[piece - 1]:cuts[piece]], "%d " % piece)
            naadsm.log("worker %d cuts %d herds into %d pieces at %s, keeps piece %d"
                                   % (self.worker, len(herds), pieces, cuts, active))
            return [self.checkpoint(data)]
        if MULTI_RESTORE in kinds:
            for kind, event in events:
                if kind == MULTI_RESTORE:
                    self.worker, overwrite, pieces, active = struct.unpack_from(">iBii", event, 4)
                    lines = [line.split(" ", 1) for line in event[21:].decode().splitlines()]
                    self.model.restore("".join(herd + "\n" for piece, herd in lines
                                               if int(piece) == active).encode(), overwrite != 0)
            naadsm.log("worker %d takes over herds, now %d"
                                   % (self.worker, len(self.model.herds)))
            return []
        return variant_pdm.Variant.control(self, events, kinds)
