"""Map program of the pythonColl sample, started by PyCollMap (python 3, standard library).

Frames on stdin and stdout as mainReduce.py describes them. Message types:
  1 in:  the map's "Worker Number" and "Number of Workers", "name=value" lines (logged).
  2 in:  a box, input a binary PPM (P6), description "<box index> <zoom>". Answered with
  3 out: the box scaled by the zoom (each pixel a zoom x zoom square), same description.
Logs go to stderr; the program ends at the end of its input.
"""
import struct
import sys


def read_frame(stream):
    head = stream.read(4)
    if len(head) < 4:
        return None
    body = stream.read(struct.unpack('>i', head)[0])
    kind, size = struct.unpack_from('>ii', body)
    (text,) = struct.unpack_from('>i', body, 8 + size)
    return kind, body[8:8 + size], body[12 + size:12 + size + text].decode('utf-8')


def write_frame(stream, kind, data=b'', description=''):
    text = description.encode('utf-8')
    body = struct.pack('>ii', kind, len(data)) + data + struct.pack('>i', len(text)) + text
    stream.write(struct.pack('>i', len(body)) + body)
    stream.flush()


def main():
    stdin, stdout = sys.stdin.buffer, sys.stdout.buffer
    worker = '?'
    while True:
        frame = read_frame(stdin)
        if frame is None:
            return
        kind, data, description = frame
        if kind == 1:
            d = dict(line.split('=', 1) for line in data.decode('utf-8').splitlines() if '=' in line)
            worker = '(%s) of %s' % (d['Worker Number'], d['Number of Workers'])
            print('map %s: ready' % worker, file=sys.stderr)
        elif kind == 2:
            index, zoom = (int(v) for v in description.split())
            # The boxes come from mainReduce.py: "P6\n<w> <h>\n255\n" and the pixels.
            magic, size, maxval, pixels = data.split(b'\n', 3)
            w, h = (int(v) for v in size.split())
            rows = []
            for r in range(h):
                row = b''.join(pixels[i:i + 3] * zoom for i in range(r * w * 3, (r + 1) * w * 3, 3))
                rows.append(row * zoom)
            scaled = b'P6\n%d %d\n255\n' % (w * zoom, h * zoom) + b''.join(rows)
            write_frame(stdout, 3, scaled, description)
            print('map %s: zoomed box %d' % (worker, index), file=sys.stderr)


main()
