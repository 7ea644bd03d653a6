/*
 * Parses a GIF byte array in one pass during construction. Each image is drawn onto a shared
 * screen-size canvas of ARGB ints, and that canvas is copied into a bitmap after each image, so
 * every frame is a whole picture rather than a partial rectangle. A graphic control extension sets
 * the delay, transparency and disposal for the next image only, and disposal then clears or
 * restores the canvas before the following image is drawn. Pixel indexes come from the LZW decoder
 * and are placed row by row, with interlaced rows reordered and anything outside the screen
 * clipped. A truncated file keeps the frames decoded so far, and a file with no frame throws.
 */
package com.google.appinventor.components.runtime.util.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes every frame of a GIF into a full-size bitmap, with the time it stays on screen.
 */
final class GifDecoder {
    /** An interlaced image sends every 8th row from 0, every 8th from 4, every 4th from 2, every 2nd from 1. */
    private static final int[] PASS_START = {0, 4, 2, 1};
    /**
     * For an 8-row interlaced image the rows arrive in the order 0, 4, 2, 6, 1, 3, 5, 7.
     */
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    /**
     * One full-screen bitmap per image block, in file order, index for index with delays.
     */
    final List<Bitmap> frames = new ArrayList<Bitmap>();
    /** Milliseconds each frame shows; a delay of 0 counts as 100 ms. */
    final List<Integer> delays = new ArrayList<Integer>();
    /** How often the file asks to play again after the first play; -1 forever. */
    int loopCount = 0;

    /**
     * Read little-endian, as GIF stores every 16-bit field; any get past the end throws
     * BufferUnderflowException, which the constructor catches.
     */
    private final ByteBuffer in;

    static boolean isGif(byte[] data) {
        // Checks only the three signature letters, not the version after them.
        return data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
    }

    GifDecoder(byte[] data) throws IOException {
        in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            read();
        } catch (BufferUnderflowException e) {
            // A cut file keeps the frames that arrived whole.
        }
        // Also reached when the very first read runs out of bytes.
        if (frames.isEmpty()) {
            throw new IOException("No frame in the GIF");
        }
    }

    private void read() {
        // Skips the six-byte signature and version.
        in.position(6);
        int width = in.getShort() & 0xffff;
        int height = in.getShort() & 0xffff;
        int packed = in.get() & 0xff;
        // Skips the background colour index and pixel aspect ratio, neither of which is used.
        in.position(in.position() + 2);
        // The low three bits give the table size as 2 << n: 0 gives 2 colours and 7 gives 256,
        // with three bytes read per colour.
        int[] globalColors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : null;
        // Starts all zero, which is fully transparent, and carries over between images so each
        // frame is drawn on top of the last.
        int[] canvas = new int[width * height];
        int delay = 0;
        int disposal = 0;
        int transparent = -1;
        while (true) {
            // Any byte other than an extension or image introducer, the trailer included, ends
            // parsing.
            int block = in.get() & 0xff;
            if (block == 0x21) {
                int label = in.get() & 0xff;
                byte[] data = readSubBlocks();
                if (label == 0xf9 && data.length >= 4) {
                    // Disposal is bits 2 to 4 of the flags. The delay is in hundredths of a
                    // second, so 10 becomes 100 ms. Bit 0 says whether byte 3 is a transparent
                    // index.
                    disposal = (data[0] >> 2) & 7;
                    delay = ((data[1] & 0xff) | (data[2] & 0xff) << 8) * 10;
                    transparent = (data[0] & 1) != 0 ? data[3] & 0xff : -1;
                } else if (label == 0xff && data.length >= 14
                        && new String(data, 0, 11).equals("NETSCAPE2.0") && data[11] == 1) {
                    // The sub-blocks are joined, so the 11-byte identifier is followed by the data
                    // block's id at 11 and the 16-bit count at 12 and 13. A count of 0 is stored
                    // as -1, meaning forever, and bytes 02 00 give 2.
                    int loops = (data[12] & 0xff) | (data[13] & 0xff) << 8;
                    loopCount = loops == 0 ? -1 : loops;
                }
            } else if (block == 0x2c) {
                int x = in.getShort() & 0xffff;
                int y = in.getShort() & 0xffff;
                int w = in.getShort() & 0xffff;
                int h = in.getShort() & 0xffff;
                packed = in.get() & 0xff;
                // A local table replaces the global one for this image only; with neither, colors
                // stays null and no pixel is drawn.
                int[] colors = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : globalColors;
                boolean interlaced = (packed & 0x40) != 0;
                int minCodeSize = in.get() & 0xff;
                // Exactly w times h indexes come back, padded with index 0 if the data runs short.
                byte[] pixels = decompress(readSubBlocks(), minCodeSize, w * h);

                // Disposal 3 brings back what was under this frame once it has been shown.
                int[] saved = disposal == 3 ? canvas.clone() : null;
                int pass = 0;
                int line = 0;
                // row counts rows in stream order and picks the pixels, while py is the canvas row
                // that stream row lands on.
                for (int row = 0; row < h; row++) {
                    int py = row;
                    if (interlaced) {
                        // Moves to the next pass once the current one runs past the bottom; since
                        // exactly h rows are taken, pass never goes past 3.
                        while (line >= h) {
                            pass++;
                            line = PASS_START[pass];
                        }
                        py = line;
                        line += PASS_STEP[pass];
                    }
                    // Rows and columns outside the logical screen are dropped instead of wrapping
                    // into the next canvas row.
                    if (y + py >= height) {
                        continue;
                    }
                    for (int col = 0; col < w && x + col < width; col++) {
                        int index = pixels[row * w + col] & 0xff;
                        // A skipped pixel leaves whatever the canvas already holds, which is how a
                        // transparent index shows the previous frame through.
                        if (index != transparent && colors != null && index < colors.length) {
                            canvas[(y + py) * width + x + col] = colors[index];
                        }
                    }
                }
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The bitmap holds its own copy of the pixels, so later changes to canvas leave
                // this frame as it is.
                frame.setPixels(canvas, 0, width, 0, 0, width, height);
                frames.add(frame);
                delays.add(delay == 0 ? 100 : delay);

                // Disposal runs after the copy, so it changes only what the next image is drawn
                // on; values other than 2 and 3 leave the canvas as drawn.
                if (disposal == 2) {
                    // Restore to background: the frame's area becomes transparent.
                    for (int row = y; row < Math.min(y + h, height); row++) {
                        Arrays.fill(canvas, row * width + x, row * width + Math.min(x + w, width), 0);
                    }
                } else if (saved != null) {
                    canvas = saved;
                }
                // Without these resets, a later image with no control block of its own would
                // inherit this one's settings.
                delay = 0;
                disposal = 0;
                transparent = -1;
            } else {
                return;
            }
        }
    }

    /**
     * Each entry is three bytes R, G, B made into an opaque ARGB int, so ff 00 00 becomes
     * 0xffff0000.
     */
    private int[] readColors(int count) {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = 0xff000000 | (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | (in.get() & 0xff);
        }
        return colors;
    }

    /**
     * Joins length-prefixed sub-blocks until a zero length; the length bytes themselves are not
     * copied.
     */
    private byte[] readSubBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = in.get() & 0xff) != 0) {
            byte[] block = new byte[size];
            in.get(block);
            out.write(block, 0, size);
        }
        return out.toByteArray();
    }

    /** GIF's variable-length LZW: codes grow from minCodeSize + 1 up to 12 bits. */
    private static byte[] decompress(byte[] data, int minCodeSize, int count) {
        byte[] out = new byte[count];
        // With minCodeSize 2, clear is 4, the end code is 5, the first free code is 6 and codes
        // start at 3 bits.
        int clear = 1 << minCodeSize;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        // Codes below clear are the single-byte roots; their prefix is never read.
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int previous = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int n = 0;
        for (byte b : data) {
            // Codes are packed least significant bit first, so each new byte goes above the bits
            // still waiting.
            datum |= (b & 0xff) << bits;
            bits += 8;
            // Stops taking codes once count indexes are written and ignores the rest of the data.
            while (bits >= codeSize && n < count) {
                int code = datum & ((1 << codeSize) - 1);
                datum >>>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    next = clear + 2;
                    previous = -1;
                    continue;
                }
                if (code == clear + 1) {
                    return out;
                }
                // The first code after a clear has no previous string to extend, so it is output
                // alone and adds no table entry.
                if (previous == -1) {
                    out[n++] = suffix[code];
                    previous = first = code;
                    continue;
                }
                int current = code;
                int top = 0;
                if (code >= next) {
                    // The code being defined right now: the previous string plus its own first byte.
                    stack[top++] = (byte) first;
                    code = previous;
                }
                // Walks the prefix chain from the last byte back to the root, pushing bytes so
                // that popping gives them in order.
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                // Once 4096 codes exist the table stops growing, and codes stay 12 bits until a
                // clear arrives.
                if (next < 4096) {
                    prefix[next] = (short) previous;
                    suffix[next] = (byte) first;
                    next++;
                    // The width grows as soon as next needs one more bit, for example from 3 to 4
                    // bits when next reaches 8.
                    if (next == 1 << codeSize && codeSize < 12) {
                        codeSize++;
                    }
                }
                previous = current;
                // Output that would go past count is cut off.
                while (top > 0 && n < count) {
                    out[n++] = stack[--top];
                }
            }
        }
        // Reached when the data ends without an end code; unfilled indexes stay 0.
        return out;
    }
}
