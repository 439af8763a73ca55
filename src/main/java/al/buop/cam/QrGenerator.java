package al.buop.cam;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline QR code generator that renders to SVG (byte mode, error-correction level L, mask 0,
 * versions 1-6): Reed-Solomon over GF(256) for the ECC codewords, the function-pattern layout,
 * the zigzag placement, the mask, and the format info. The result scales to any size on a
 * resolution-independent vector viewBox.
 */
public final class QrGenerator {

    // ---- GF(256) tables (primitive poly 0x11D, generator alpha = 2) ----
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];
    static {
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            // When the shift carries into bit 8, XOR with 0x11D reduces x back into 1..255.
            // Because alpha = 2 generates all 255 nonzero elements, every LOG entry from 1 to 255
            // gets set.
            if ((x & 0x100) != 0) x ^= 0x11D;
        }
        // EXP is doubled to 512 entries so gfMul can index LOG[a] + LOG[b] directly. That sum
        // reaches at most 254 + 254 = 508, so no reduction mod 255 is needed.
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    private static int gfMul(int a, int b) {
        // Zero has no logarithm, so it must be caught before the table lookup.
        return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
    }

    /** Reed-Solomon generator polynomial, prod (x + a^i). */
    private static int[] rsGeneratorPoly(int degree) {
        int[] gen = {1};
        for (int i = 0; i < degree; i++) {
            int[] next = new int[gen.length + 1];
            int root = EXP[i]; // a^i
            for (int j = 0; j < gen.length; j++) {
                next[j] ^= gen[j];               // * x
                // Multiplying by (x + a^i) shifts each coefficient one degree up and adds
                // gen[j]*a^i to the next slot. For example, degree 1 turns {1} into {1, 1}.
                next[j + 1] ^= gfMul(gen[j], root); // * a^i
            }
            gen = next;
        }
        return gen; // monic, highest degree first, length degree+1
    }

    private static int[] rsEncode(int[] data, int eccLen) {
        int[] gen = rsGeneratorPoly(eccLen);
        int[] msg = new int[data.length + eccLen];
        System.arraycopy(data, 0, msg, 0, data.length);
        for (int i = 0; i < data.length; i++) {
            int lead = msg[i];
            // A zero leading coefficient subtracts nothing, so that step is skipped.
            if (lead == 0) continue;
            // This is long division by the monic generator: gen[0] = 1 cancels msg[i] itself, so
            // only j >= 1 is applied. The remainder ends up in the last eccLen slots.
            for (int j = 1; j < gen.length; j++) msg[i + j] ^= gfMul(gen[j], lead);
        }
        int[] ecc = new int[eccLen];
        System.arraycopy(msg, data.length, ecc, 0, eccLen);
        return ecc;
    }

    // ---- Version table (byte mode, EC level L). layout: dataCW, eccPerBlock, blocks, align-1, align-2 ----
    private static int[] versionSpec(int v) {
        switch (v) {
            case 1:  return new int[]{19, 7, 1};
            case 2:  return new int[]{34, 10, 1, 6, 18};
            case 3:  return new int[]{55, 15, 1, 6, 22};
            case 4:  return new int[]{80, 20, 1, 6, 26};
            case 5:  return new int[]{108, 26, 1, 6, 30};
            case 6:  return new int[]{136, 18, 2, 6, 34};
            default: return new int[]{136, 18, 2, 6, 34};
        }
    }

    private static int selectVersion(int byteLen) {
        // byte-mode bit count = 4 (mode) + 8 (count, v1-9) + 8*len, plus up to 4 terminator bits.
        for (int v = 1; v <= 6; v++) {
            int dataCap = versionSpec(v)[0]; // total data codewords at EC L
            // The 12 header bits plus 8 bits per byte must fit. For example, 17 bytes need 148
            // bits and fit v1's 152, while 18 bytes need 156 and select v2.
            if (4 + 8 + 8 * byteLen <= dataCap * 8) return v;
        }
        throw new IllegalArgumentException("Too long for a QR code: " + byteLen + " bytes");
    }

    private static void appendBits(List<Integer> bits, int value, int n) {
        for (int i = n - 1; i >= 0; i--) bits.add((value >> i) & 1);
    }

    /** Encode bytes into the padded, block-interleaved data+ecc codeword bit stream for a version. */
    private static List<Integer> encodeDataBits(byte[] data, int v) {
        int[] spec = versionSpec(v);
        int totalCW = spec[0], eccPer = spec[1], blocks = spec[2];
        List<Integer> bits = new ArrayList<>();
        appendBits(bits, 0b0100, 4);                       // byte mode
        appendBits(bits, data.length, 8);                  // char count (v1-9)
        for (byte b : data) appendBits(bits, b & 0xFF, 8); // payload
        // terminator (up to 4 zeros)
        int term = Math.min(4, totalCW * 8 - bits.size());
        // The terminator shrinks to fewer than 4 bits, down to none, when the payload nearly or
        // exactly fills the capacity.
        appendBits(bits, 0, term);
        while (bits.size() % 8 != 0) bits.add(0);          // byte-align
        // to codewords
        int[] cw = new int[totalCW];
        int ci = 0;
        // The ci bound stops a bit stream longer than the capacity from overrunning cw.
        for (int i = 0; i < bits.size() && ci < totalCW; i += 8) {
            int byteVal = 0;
            for (int k = 0; k < 8; k++) byteVal = (byteVal << 1) | bits.get(i + k);
            cw[ci++] = byteVal;
        }
        // Unused codewords are filled with 0xEC and 0x11 alternately.
        int[] pad = {0xEC, 0x11};
        int p = 0;
        while (ci < totalCW) cw[ci++] = pad[p++ % 2];
        // split into blocks + ecc
        int dataPer = totalCW / blocks;
        int[][] dataBlocks = new int[blocks][];
        int[][] eccBlocks = new int[blocks][];
        int off = 0;
        // Blocks have equal size: v6 splits 136 into 2 blocks of 68, each with its own 18 ECC
        // codewords.
        for (int b = 0; b < blocks; b++) {
            dataBlocks[b] = new int[dataPer];
            System.arraycopy(cw, off, dataBlocks[b], 0, dataPer);
            off += dataPer;
            eccBlocks[b] = rsEncode(dataBlocks[b], eccPer);
        }
        List<Integer> out = new ArrayList<>();
        // Interleaving takes codeword i of every block before codeword i+1. With one block, this
        // is the plain order.
        for (int i = 0; i < dataPer; i++) for (int b = 0; b < blocks; b++) out.add(dataBlocks[b][i]);
        for (int i = 0; i < eccPer; i++) for (int b = 0; b < blocks; b++) out.add(eccBlocks[b][i]);
        List<Integer> bitsOut = new ArrayList<>();
        // The 7 zero bits appended next fill the modules left after the last full codeword in
        // v2-v6.
        for (int cwv : out) appendBits(bitsOut, cwv, 8);
        // remainder bits for versions 2-6 (v1 = 0)
        if (v >= 2 && v <= 6) for (int i = 0; i < 7; i++) bitsOut.add(0);
        return bitsOut;
    }

    // ---- Matrix construction ----
    private static void setFunc(int[][] m, boolean[][] isFunc, int r, int c, int bit) {
        int n = m.length;
        // Off-grid writes are dropped, so finder separators at the matrix edge need no clipping.
        if (r < 0 || r >= n || c < 0 || c >= n) return;
        m[r][c] = bit;
        isFunc[r][c] = true;
    }

    /** Place a 7x7 finder at top-left (tr, tc), with its 1-module separator, all as function modules. */
    private static void placeFinder(int[][] m, boolean[][] isFunc, int tr, int tc) {
        for (int r = -1; r <= 7; r++) {
            for (int c = -1; c <= 7; c++) {
                int rr = tr + r, cc = tc + c;
                // Offsets -1 and 7 form the one-module light separator around the 7x7 finder.
                if (r < 0 || r > 6 || c < 0 || c > 6) {
                    setFunc(m, isFunc, rr, cc, 0); // separator (may be off-grid, ignored)
                    continue;
                }
                boolean ring = (r == 0 || r == 6 || c == 0 || c == 6);
                boolean core = (r >= 2 && r <= 4 && c >= 2 && c <= 4);
                setFunc(m, isFunc, rr, cc, (ring || core) ? 1 : 0);
            }
        }
    }

    public static String generateSvg(String url) {
        byte[] data = url.getBytes(StandardCharsets.UTF_8);
        int v = selectVersion(data.length);
        // Size is 21 modules for v1 and grows by 4 per version, reaching 41 at v6.
        int size = 17 + 4 * v;
        int[][] m = new int[size][size];
        boolean[][] isFunc = new boolean[size][size];

        // ---- Function patterns ----
        placeFinder(m, isFunc, 0, 0);
        placeFinder(m, isFunc, 0, size - 7);
        placeFinder(m, isFunc, size - 7, 0);

        // timing patterns
        for (int i = 8; i < size - 8; i++) {
            // Timing runs between the separators, and even indices are dark.
            int bit = i % 2 == 0 ? 1 : 0;
            setFunc(m, isFunc, 6, i, bit);
            setFunc(m, isFunc, i, 6, bit);
        }

        // alignment pattern center coordinates for this version
        int[] spec = versionSpec(v);
        // v1's spec has only 3 entries, so align is empty and no alignment pattern is drawn.
        int[] align = new int[spec.length - 3];
        System.arraycopy(spec, 3, align, 0, align.length);
        for (int ai = 0; ai < align.length; ai++) {
            for (int aj = 0; aj < align.length; aj++) {
                // For v2 (size 25, centers {6, 18}), only (18, 18) is drawn. The other three
                // centers fall inside finder corners.
                int acr = align[ai], acc = align[aj];
                // skip the three that would overlap finder patterns
                if ((acr < 9 && acc < 9) || (acr < 9 && acc > size - 9) || (acr > size - 9 && acc < 9)) continue;
                for (int r = -2; r <= 2; r++) {
                    for (int c = -2; c <= 2; c++) {
                        setFunc(m, isFunc, acr + r, acc + c,
                                (Math.abs(r) == 2 || Math.abs(c) == 2 || (r == 0 && c == 0)) ? 1 : 0);
                    }
                }
            }
        }

        // dark module
        setFunc(m, isFunc, size - 8, 8, 1);

        // reserve format-info modules (mark as function, value placeholder 0 — real bits set after masking)
        for (int i = 0; i < 9; i++) {
            // The isFunc checks keep already placed modules, such as the timing bit at (8, 6).
            // Reserving these modules before the zigzag makes data placement skip them.
            if (!isFunc[8][i]) setFunc(m, isFunc, 8, i, 0);
            if (!isFunc[i][8]) setFunc(m, isFunc, i, 8, 0);
        }
        for (int i = 0; i < 8; i++) {
            if (!isFunc[8][size - 1 - i]) setFunc(m, isFunc, 8, size - 1 - i, 0);
            if (!isFunc[size - 1 - i][8]) setFunc(m, isFunc, size - 1 - i, 8, 0);
        }

        // ---- Encode + place data with zigzag, applying mask 0 (r + c even) ----
        List<Integer> bits = encodeDataBits(data, v);
        int idx = 0;
        boolean upward = true;
        for (int col = size - 1; col > 0; col -= 2) {
            // Skipping column 6 shifts the remaining pairs to (5,4), (3,2) and (1,0).
            if (col == 6) col--; // skip the vertical timing column
            for (int i = 0; i < size; i++) {
                int row = upward ? size - 1 - i : i;
                for (int k = 0; k <= 1; k++) {
                    int c = col - k;
                    if (isFunc[row][c]) continue;
                    // Once the bits run out, the leftover modules get 0 before masking.
                    int bit = idx < bits.size() ? bits.get(idx++) : 0;
                    // Only data modules reach this point, so the mask never touches function
                    // patterns.
                    if ((row + c) % 2 == 0) bit ^= 1; // mask 0
                    m[row][c] = bit;
                }
            }
            upward = !upward;
        }

        // ---- Format information (EC level L, mask 0) ----
        int fmt = bchFormatBits(0b01, 0b000);
        // (i) around the top-left finder
        for (int i = 0; i < 6; i++) setFunc(m, isFunc, 8, i, (fmt >> (14 - i)) & 1);
        setFunc(m, isFunc, 8, 7, (fmt >> 8) & 1);
        setFunc(m, isFunc, 8, 8, (fmt >> 7) & 1);
        setFunc(m, isFunc, 7, 8, (fmt >> 6) & 1);
        for (int i = 0; i < 6; i++) setFunc(m, isFunc, 5 - i, 8, (fmt >> (5 - i)) & 1);
        // (ii) split between the other two finders
        for (int i = 0; i < 8; i++) setFunc(m, isFunc, 8, size - 1 - i, (fmt >> i) & 1);
        // Rows size-7 to size-1 leave the dark module at (size-8, 8) untouched.
        for (int i = 0; i < 7; i++) setFunc(m, isFunc, size - 7 + i, 8, (fmt >> (8 + i)) & 1);

        // ---- Emit SVG with a 3-module quiet zone ----
        int quiet = 3;
        int span = size + 2 * quiet;
        StringBuilder path = new StringBuilder();
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                // Each dark module becomes a 1x1 square subpath, offset by the quiet zone.
                if (m[r][c] == 1) path.append('M').append(c + quiet).append(',').append(r + quiet).append("h1v1h-1z");
            }
        }
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + span + ' ' + span
                + "\" width=\"100%\" height=\"100%\" shape-rendering=\"crispEdges\">"
                + "<rect width=\"" + span + "\" height=\"" + span + "\" rx=\"1.5\" fill=\"#FFFFFF\"/>"
                + "<path d=\"" + path + "\" fill=\"#090D16\"/></svg>";
    }

    /** 15-bit BCH(15,5) format info, XOR-masked with 0x5412. */
    private static int bchFormatBits(int ecLevelBits, int maskPattern) {
        int data = (ecLevelBits << 3) | maskPattern;
        int rem = data << 10;
        // This is GF(2) long division by 0x537, leaving a 10-bit remainder.
        for (int i = 14; i >= 10; i--) if (((rem >> i) & 1) != 0) rem ^= 0x537 << (i - 10);
        return ((data << 10) | rem) ^ 0x5412;
    }
}
