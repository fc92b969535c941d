/*
 * Reads protobuf wire-format fields from the window between position and bufferLimit. Callers loop
 * on nextTag, which records fieldNumber and wireType, then call readVarint, readVarintOrFixed,
 * readString or subReader, or call skipField. readString, subReader and readVarintOrFixed skip a
 * field whose wire type doesn't match and return an empty or zero result. pushLimit consumes
 * length-delimited values and leaves their bounds in start and limit. Truncated or malformed input
 * throws IOException.
 */
package app.layout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Minimal reader for protobuf wire-format data. */
public final class ProtoReader {
    public final byte[] buffer;
    public int position;
    public final int bufferLimit;
    // End and start of the last length-delimited value.
    public int limit;
    public int start;
    public int fieldNumber, wireType;

    public ProtoReader(int offset, byte[] buf, int length) {
        this.buffer = buf;
        this.position = offset;
        // Clamps the end to the array size, e.g. a 10-byte array with length 20 gives bufferLimit
        // 10.
        this.bufferLimit = buf.length < length ? buf.length : length;
    }

    public void pushLimit() throws IOException {
        long length = readVarint();
        // Rejects negative lengths and lengths that run past bufferLimit; e.g. at position 5 with
        // bufferLimit 12, length 7 passes and 8 fails.
        if (length >= 0 && length <= bufferLimit - position) {
            // Records the value's span and jumps past it, so callers read the bytes through start
            // and limit rather than position.
            limit = (start = position) + (int) length;
            this.position = this.limit;
        } else {
            throw new IOException("bad length");
        }
    }

    public ProtoReader subReader() throws IOException {
        ProtoReader sub;
        if (wireType != 2) {
            skipField();
            // A field that isn't length-delimited yields a reader with bufferLimit 0, whose
            // nextTag returns false at once.
            sub = new ProtoReader(0, this.buffer, 0);
        } else {
            pushLimit();
            // The sub-reader's end is the value's limit, so it stops before the parent's following
            // fields.
            sub = new ProtoReader(this.start, this.buffer, this.limit);
        }
        return sub;
    }

    public boolean nextTag() throws IOException {
        if (position >= bufferLimit) return false;
        long tag = readVarint();
        // E.g. tag 26 gives field 3 and wire type 2.
        this.fieldNumber = (int)(tag >>> 3);
        this.wireType    = (int)(tag & 7);
        return true;
    }

    public void skipField() throws IOException {
        int t = this.wireType;
        switch (t) {
            default:
                throw new IOException("wire type " + t);
            case 0: readVarint(); break;
            // Fixed64 and fixed32 only advance position; the bound is checked after the switch.
            case 1: position += 8; break;
            case 2: pushLimit(); break;
            case 5: position += 4; break;
        }
        if (this.position > this.bufferLimit) throw new IOException("truncated");
    }

    public String readString() throws IOException {
        String text;
        if (wireType != 2) {
            skipField();
            text = "";
        } else {
            pushLimit();
            text = new String(
                this.buffer, this.start, this.limit - this.start,
                StandardCharsets.UTF_8);
        }
        return text;
    }

    public long readVarint() throws IOException {
        long result = 0;
        // Each byte adds 7 bits, lowest group first, and a clear high bit ends the value; e.g.
        // bytes 0xAC 0x02 give 44 + (2 << 7) = 300. Input longer than ten bytes is rejected.
        for (int shift = 0; shift < 64; shift += 7) {
            if (this.position >= this.bufferLimit) throw new IOException("truncated varint");
            byte b = this.buffer[this.position++];
            result |= (long)(b & 127) << shift;
            if ((b & 128) == 0) return result;
        }
        throw new IOException("bad varint");
    }

    public long readVarintOrFixed() throws IOException {
        int t = this.wireType;
        if (t == 0) return readVarint();
        long val = 0;
        if (t != 1 && t != 5) {
            // Other wire types are skipped and read as 0.
            skipField();
        } else {
            int size = t == 1 ? 8 : 4;
            if (this.position + size > this.bufferLimit) {
                throw new IOException("truncated fixed");
            }
            // Fixed-width values are little-endian.
            for (int i = size - 1; i >= 0; i--) {
                // Walks from the last byte back so the first byte lands lowest, e.g. 01 00 00 00
                // gives 1; masking with 255 stops sign extension.
                val = val << 8 | this.buffer[this.position + i] & 255;
            }
            this.position += size;
        }
        return val;
    }
}
