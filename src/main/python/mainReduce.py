"""Reduce program of the pythonColl sample, started by PyCollReduce (python 3, standard library).

Frames on stdin and stdout: a 4-byte big-endian length, then int type, int input length, input,
int description length, description (UTF-8). Message types:
  1 in:  the reducer's directives, "name=value" lines. The program cuts "Input File" (binary PPM,
         P6) into "Width" x "Height" boxes and sends each one back as
  2 out: a box, input a P6 image, description "<box index> <Zoom>".
  3 in:  a box scaled by a map (same description). Answered with
  4 out: box taken, or
  5 out: done, once every box is back and "Output File" is written: a P6 image of the scaled
         boxes, with "Description" in a comment line.
Type 1 again starts over. Logs go to stderr; the program ends at the end of its input.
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


def read_ppm(data):
    """Width, height and the RGB bytes of a binary PPM (P6, maxval up to 255)."""
    fields, pos = [], 0
    while len(fields) < 4:
        while data[pos:pos + 1].isspace():
            pos += 1
        if data[pos:pos + 1] == b'#':
            pos = data.index(b'\n', pos)
            continue
        end = pos
        while not data[end:end + 1].isspace():
            end += 1
        fields.append(data[pos:end])
        pos = end
    if fields[0] != b'P6' or int(fields[3]) > 255:
        raise ValueError('not a binary PPM (P6) with maxval up to 255')
    width, height = int(fields[1]), int(fields[2])
    return width, height, data[pos + 1:pos + 1 + width * height * 3]


def ppm(width, height, pixels, comment=None):
    head = 'P6\n' + ('# %s\n' % comment if comment else '') + '%d %d\n255\n' % (width, height)
    return head.encode('utf-8') + bytes(pixels)


def main():
    stdin, stdout = sys.stdin.buffer, sys.stdout.buffer
    while True:
        frame = read_frame(stdin)
        if frame is None:
            return
        kind, data, description = frame
        if kind == 1:
            d = dict(line.split('=', 1) for line in data.decode('utf-8').splitlines() if '=' in line)
            bw, bh, zoom = int(d['Width']), int(d['Height']), int(d['Zoom'])
            with open(d['Input File'], 'rb') as f:
                width, height, pixels = read_ppm(f.read())
            cols, rows = -(-width // bw), -(-height // bh)
            out = bytearray(width * zoom * height * zoom * 3)
            missing = set(range(cols * rows))
            print('reduce: %dx%d image in %d boxes of %dx%d for %s workers'
                  % (width, height, len(missing), bw, bh, d['Number of Workers']), file=sys.stderr)
            for index in range(cols * rows):
                x, y = index % cols * bw, index // cols * bh
                w, h = min(bw, width - x), min(bh, height - y)
                box = b''.join(pixels[((y + r) * width + x) * 3:((y + r) * width + x + w) * 3]
                               for r in range(h))
                write_frame(stdout, 2, ppm(w, h, box), '%d %d' % (index, zoom))
        elif kind == 3:
            index = int(description.split()[0])
            w, h, box = read_ppm(data)
            x, y = index % cols * bw * zoom, index // cols * bh * zoom
            line = width * zoom * 3
            for r in range(h):
                out[(y + r) * line + x * 3:(y + r) * line + (x + w) * 3] = box[r * w * 3:(r + 1) * w * 3]
            missing.discard(index)
            if missing:
                write_frame(stdout, 4)
                continue
            with open(d['Output File'], 'wb') as f:
                f.write(ppm(width * zoom, height * zoom, out, d['Description']))
            print('reduce: wrote %s' % d['Output File'], file=sys.stderr)
            write_frame(stdout, 5)


main()
