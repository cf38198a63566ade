#!/usr/bin/env python3
"""Stand-in for the external C++ Fibonacci program of the bridge sample (FibMap starts it).

Speaks the bridge frames on stdin/stdout: a 4-byte big-endian length, then int type, int input
length, input, int description length, description. Each request's input is n as an 8-byte
big-endian long; the answer, of the same type, holds fib(n) the same way (fib(0)=0, fib(1)=1;
past n=92 it wraps as a C++ long would). Ends at the end of its input.
"""
import struct
import sys


def fib(n):
    a, b = 0, 1
    for _ in range(n):
        a, b = b, a + b
    return (a + 2**63) % 2**64 - 2**63


def main():
    src, dst = sys.stdin.buffer, sys.stdout.buffer
    while True:
        head = src.read(4)
        if len(head) < 4:
            return
        frame = src.read(struct.unpack(">i", head)[0])
        kind, size = struct.unpack(">ii", frame[:8])
        n = struct.unpack(">q", frame[8:8 + size])[0]
        reply = struct.pack(">iiqi", kind, 8, fib(n), 0)
        dst.write(struct.pack(">i", len(reply)) + reply)
        dst.flush()


if __name__ == "__main__":
    main()
