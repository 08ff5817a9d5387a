/*
 * Streams a GIF to an OutputStream. start writes the signature, the first addFrame writes the
 * logical screen, the global table and the loop block, each addFrame adds a delay block and an
 * image, and finish writes the trailer. setRepeat must come before the first frame, because the
 * loop block is written only then, while the delay is read for every frame. Later frames keep the
 * global table of the first frame, so they all index one palette.
 */
package com.altarel.IMP.animation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF (GIF89a): the screen and global colour table come from the first frame,
 * each frame is LZW-coded with the frame delay, and a repeat count of 0 loops for ever.
 */
public class GifEncoder {

    private OutputStream out;
    /**
     * -1 leaves out the NETSCAPE looping block.
     */
    private int repeat = -1;
    private int delay;
    private boolean firstFrame = true;

    public void start(OutputStream out) throws IOException {
        this.out = out;
        out.write("GIF89a".getBytes("US-ASCII"));
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /** Milliseconds each frame is shown (GIFs count hundredths of a second). */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean addFrame(IndexedFrame frame) {
        try {
            // The smallest power of two that holds the palette: 200 colours give 8 bits, a table
            // of 256 entries.
            int tableBits = tableBits(frame.palette.length);
            if (firstFrame) {
                writeShort(frame.width);
                writeShort(frame.height);
                // global colour table of 2^tableBits entries
                out.write(0x80 | 0x70 | (tableBits - 1));
                out.write(0);
                out.write(0);
                writeColorTable(frame.palette, tableBits);
                if (repeat >= 0) {
                    // An application extension whose 3-byte sub-block holds 1, then the repeat
                    // count as a little-endian short, followed by a block terminator.
                    out.write(new byte[] {0x21, (byte) 0xFF, 11});
                    out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                    out.write(new byte[] {3, 1});
                    writeShort(repeat);
                    out.write(0);
                }
                firstFrame = false;
            }
            // graphic control extension: the delay
            out.write(new byte[] {0x21, (byte) 0xF9, 4, 0});
            // The delay in hundredths, rounded: at 15 frames a second the 66 ms delay becomes 7.
            writeShort(Math.round(delay / 10f));
            out.write(0);
            out.write(0);
            // image descriptor, no local colour table
            out.write(0x2C);
            // Each frame fills the whole screen from the top-left corner; the zero packed byte
            // means no local table and no interlacing.
            writeShort(0);
            writeShort(0);
            writeShort(frame.width);
            writeShort(frame.height);
            out.write(0);
            // The GIF format needs a minimum code size of at least 2, even for a 2-colour palette
            // with tableBits 1.
            writeImageData(frame.indices, Math.max(2, tableBits));
            return true;
        } catch (IOException e) {
            // A write failure is reported by returning false instead of being thrown.
            return false;
        }
    }

    public void finish() throws IOException {
        out.write(0x3B);
        out.flush();
    }

    private static int tableBits(int colors) {
        int bits = 1;
        // Starts at 1, so a palette of 0 to 2 colours still gets a 2-entry table.
        while ((1 << bits) < colors) {
            bits++;
        }
        return bits;
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private void writeColorTable(int[] palette, int tableBits) throws IOException {
        for (int i = 0; i < (1 << tableBits); i++) {
            // Entries past the end of the palette are padded with black up to the table size.
            int rgb = i < palette.length ? palette[i] : 0;
            out.write((rgb >> 16) & 0xFF);
            out.write((rgb >> 8) & 0xFF);
            out.write(rgb & 0xFF);
        }
    }

    /** LZW with variable code sizes up to 12 bits, in sub-blocks of at most 255 bytes. */
    private void writeImageData(byte[] indices, int minCodeSize) throws IOException {
        out.write(minCodeSize);
        LzwOutput lzw = new LzwOutput(minCodeSize);
        Map<Integer, Integer> table = new HashMap<>();
        lzw.write(lzw.clear);
        // The table maps a prefix code and the next index to a code. An empty frame still writes
        // one code 0.
        int prefix = indices.length > 0 ? indices[0] & 0xFF : 0;
        for (int i = 1; i < indices.length; i++) {
            int pixel = indices[i] & 0xFF;
            Integer known = table.get((prefix << 8) | pixel);
            if (known != null) {
                prefix = known;
                continue;
            }
            lzw.write(prefix);
            // Codes stop at 4095. Once next reaches 4096, a clear code is written and the table is
            // emptied, and writing clear makes LzwOutput reset the code size and the next code.
            if (lzw.next < 4096) {
                table.put((prefix << 8) | pixel, lzw.next++);
            } else {
                lzw.write(lzw.clear);
                table.clear();
            }
            prefix = pixel;
        }
        lzw.write(prefix);
        // The end-of-information code follows, then finish flushes the pending bits to a whole
        // byte.
        lzw.write(lzw.clear + 1);
        byte[] bytes = lzw.finish();
        // Each sub-block starts with its length byte; a zero-length block ends the image data.
        for (int offset = 0; offset < bytes.length; offset += 255) {
            int length = Math.min(255, bytes.length - offset);
            out.write(length);
            out.write(bytes, offset, length);
        }
        out.write(0);
    }

    /** Packs codes least significant bit first; widens them as the table grows. */
    private static final class LzwOutput {
        final int clear;
        private final int minCodeSize;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int next;
        private int codeSize;
        private int buffer;
        private int bits;

        LzwOutput(int minCodeSize) {
            this.minCodeSize = minCodeSize;
            // With a minimum code size of 8, clear is 256, end is 257, the first new code is 258
            // and codes start 9 bits wide.
            clear = 1 << minCodeSize;
            reset();
        }

        private void reset() {
            next = clear + 2;
            codeSize = minCodeSize + 1;
        }

        void write(int code) {
            buffer |= code << bits;
            bits += codeSize;
            while (bits >= 8) {
                data.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
            if (code == clear) {
                reset();
            } else if (next >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
        }

        byte[] finish() {
            if (bits > 0) {
                data.write(buffer & 0xFF);
            }
            return data.toByteArray();
        }
    }
}
