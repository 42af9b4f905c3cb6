/* Part of the ESC/POS printer stand-in (EscPosPrinter): turns the ESC/POS bytes of one print job into
 * readable text. Printed lines come out one a line, prefixed with their non-default marks, e.g.
 * "[center bold 2x1] ИТОГО"; QR codes, barcodes, images, cuts and drawer pulses come out as
 * "[QR: content]", "[BARCODE m=73: content]", "[IMAGE 384x100]", "[CUT full]", "[DRAWER pin 0]". */
package stubs.escpos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class EscPosDecoder {
    private final String forcedEncoding;
    private final List<String> lines = new ArrayList<>();
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private String textMarks;
    private byte[] b;
    private int i;

    // current print mode
    private boolean bold, underline, fontB, reverse;
    private int width = 1, height = 1, table = 0;
    private String align = "left";
    private byte[] qrData;

    /** forcedEncoding: decode text with this charset; null = by the ESC t code page. */
    public EscPosDecoder(String forcedEncoding) {
        this.forcedEncoding = forcedEncoding;
    }

    public String decode(byte[] bytes) {
        b = bytes;
        i = 0;
        while (i < b.length) {
            int c = u(i++);
            if (c == 0x1b) {
                esc();
            } else if (c == 0x1d) {
                gs();
            } else if (c == 0x1c) {
                fs();
            } else if (c == 0x10) {
                i += 2; // DLE EOT n / DLE ENQ n: real-time status requests, nothing printed
            } else if (c == 0x0a) {
                endLine(true);
            } else if (c == 0x0c) {
                endLine(false);
            } else if (c == 0x09 || c >= 0x20) {
                if (text.size() == 0) {
                    // Marks are taken once, at a line's first printable byte, so a mode switched
                    // on or off later in the same line (one bold word) does not show, though a
                    // printer would print it that way.
                    textMarks = marks();
                }
                text.write(c);
            }
        }
        endLine(false);
        return String.join("\n", lines);
    }

    private void esc() {
        int c = u(i++);
        switch (c) {
            case '@': bold = underline = fontB = reverse = false; width = height = 1; align = "left"; table = 0; break;
            case 't': table = u(i++); break;
            case 'M': fontB = num(u(i++)) == 1; break;
            case 'E': case 'G': bold = (u(i++) & 1) == 1; break;
            case '-': underline = num(u(i++)) != 0; break;
            case 'a': { int n = num(u(i++)); align = n == 1 ? "center" : n == 2 ? "right" : "left"; break; }
            case '!': { int n = u(i++); fontB = (n & 1) != 0; bold = (n & 8) != 0; height = (n & 16) != 0 ? 2 : 1;
                width = (n & 32) != 0 ? 2 : 1; underline = (n & 128) != 0; break; }
            case 'd': { int n = u(i++); endLine(false); for (int k = 0; k < n; k++) lines.add(""); break; }
            // A printer prints the buffered line before an ESC J dot feed; here ESC J only skips
            // its parameter byte, so text before and after it joins into one line.
            case 'J': case 'K': i++; break; // feed / reverse feed by dots
            case 'p': { int pin = u(i); i += 3; endLine(false); lines.add("[DRAWER pin " + (pin & 1) + "]"); break; }
            case 'i': case 'm': endLine(false); lines.add("[CUT partial]"); break;
            case '$': case '\\': i += 2; break;
            case '*': { int m = u(i++); int n = u(i) | u(i + 1) << 8; i += 2; i += (m == 0 || m == 1) ? n : 3 * n;
                endLine(false); lines.add("[IMAGE column " + n + " dots]"); break; }
            case '2': case '<': break;
            case 'c': case 'B': i += 2; break; // ESC c 3/4/5 n, ESC B n t
            case 'D': while (i < b.length && b[i] != 0) i++; i++; break; // tab stops, NUL-ended
            default: i++; // ESC 3/R/{/V/SP/U/r/c... n: one parameter byte
        }
    }

    private void gs() {
        int c = u(i++);
        switch (c) {
            case '!': { int n = u(i++); width = (n >> 4) + 1; height = (n & 15) + 1; break; }
            case 'B': reverse = u(i++) != 0; break;
            case 'V': { int m = u(i++); if (m == 65 || m == 66 || m == 97 || m == 98 || m == 103 || m == 104) i++;
                endLine(false); lines.add("[CUT " + ((m & 1) == 0 ? "full" : "partial") + "]"); break; }
            case 'k': barcode(); break;
            case '(': gsParen(); break;
            case 'v': { i++; int m = u(i++); int x = u(i) | u(i + 1) << 8; int y = u(i + 2) | u(i + 3) << 8; i += 4 + x * y;
                endLine(false); lines.add("[IMAGE " + (x * 8) + "x" + y + (m == 0 ? "" : " m=" + m) + "]"); break; }
            case '8': { i++; long n = u(i) | u(i + 1) << 8 | (long) u(i + 2) << 16 | (long) u(i + 3) << 24; i += 4 + (int) n;
                break; }
            case 'L': case 'W': case 'P': case '$': case '\\': i += 2; break;
            case 'T': i += 1; break;
            default: i++; // GS h/w/H/f/a/b/r/I... n: one parameter byte
        }
    }

    private void fs() {
        int c = u(i++);
        if (c == 'C' || c == '!' || c == '-' || c == 'W' || c == 'p') {
            i++;
        }
        // FS & / FS . (kanji on/off) take nothing
    }

    private void barcode() {
        int m = u(i++);
        int start, end;
        if (m <= 6) { // NUL-terminated data
            start = i;
            while (i < b.length && b[i] != 0) i++;
            end = i;
            i++;
        } else {
            int n = u(i++);
            start = i;
            end = Math.min(b.length, i + n);
            i = end;
        }
        endLine(false);
        lines.add("[BARCODE m=" + m + ": " + new String(b, start, end - start, Charset.forName("ISO-8859-1")) + "]");
    }

    /** GS ( k: 2D symbols (QR); GS ( L and other GS ( x: length-prefixed, skipped. */
    private void gsParen() {
        int fnClass = u(i++);
        int len = u(i) | u(i + 1) << 8;
        int p = i + 2;
        i = p + len;
        if (fnClass != 'k' || len < 3) {
            return;
        }
        int cn = u(p), fn = u(p + 1);
        if (cn == '1' && fn == 'P') { // store QR data
            qrData = java.util.Arrays.copyOfRange(b, p + 3, Math.min(b.length, p + len));
        } else if (cn == '1' && fn == 'Q') { // print stored QR
            endLine(false);
            lines.add("[QR" + ("left".equals(align) ? "" : " " + align) + ": "
                    + (qrData == null ? "" : new String(qrData, java.nio.charset.StandardCharsets.UTF_8)) + "]");
        }
    }

    private void endLine(boolean lineFeed) {
        if (text.size() > 0) {
            // The whole line is decoded with the code page current when it ends, whereas a printer
            // applies ESC t from the next character on.
            String s = new String(text.toByteArray(), charset());
            lines.add(textMarks.isEmpty() ? s : "[" + textMarks + "] " + s);
            text.reset();
        } else if (lineFeed) {
            lines.add("");
        }
    }

    private String marks() {
        StringBuilder m = new StringBuilder();
        if (!"left".equals(align)) m.append(align).append(' ');
        if (bold) m.append("bold ");
        if (underline) m.append("underline ");
        if (reverse) m.append("reverse ");
        if (fontB) m.append("fontB ");
        if (width != 1 || height != 1) m.append(width).append('x').append(height).append(' ');
        return m.toString().trim();
    }

    private Charset charset() {
        if (forcedEncoding != null) {
            return Charset.forName(forcedEncoding);
        }
        switch (table) {
            case 17: case 7: return Charset.forName("IBM866");
            case 46: case 73: return Charset.forName("windows-1251");
            case 16: return Charset.forName("windows-1252");
            case 2: return Charset.forName("IBM850");
            case 255: return java.nio.charset.StandardCharsets.UTF_8;
            default: return Charset.forName("IBM437");
        }
    }

    private static int num(int n) {
        return n >= '0' ? n - '0' : n;
    }

    private int u(int k) {
        // Bytes past the end read as 0, so a command cut short at the end of a job decodes with
        // zero parameters instead of waiting for more data as a printer does.
        return k < b.length ? b[k] & 0xff : 0;
    }
}
