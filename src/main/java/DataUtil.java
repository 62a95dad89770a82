import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: texts from /text.txt, bit masks, random numbers, resource streams, and drawing of
 * text, boxes and sprite frames. Every drawing member sets its own clip.
 */
final class DataUtil {
    /**
     * Per sprite sheet: {sheet, frames, frame width, frame height}. The frames of a sheet sit side by
     * side in one PNG; sheets 0-4 and 7 follow the tile size (16 or 24).
     */
    static short[][] imageInfo = {{0, 32, 16, 16}, {1, 32, 16, 16}, {2, 24, 16, 16}, {3, 8, 16, 16}, {4, 2, 16, 16},
            {5, 11, 7, 7}, {6, 6, 16, 16}, {7, 4, 16, 16}, {8, 4, 10, 10}};
    private static Image[] sheets = new Image[9];
    private static byte[][] texts;
    private static Random random = new Random();
    private static int cityCount;

    static boolean hasBit(int mask, int bit) {
        return (mask & 1 << bit) != 0;
    }

    static byte setBit(int mask, int bit, boolean on) {
        // The result is cut to a byte, so only bits 0..7 of mask and of the change survive.
        return (byte) (on ? mask | 1 << bit : mask & ~(1 << bit));
    }

    /**
     * The round-up term of a / b: 1 when b does not divide a, else 0.
     */
    static int ceilExtra(int a, int b) {
        // Example: ceilExtra(7, 2) is 1, so 7 / 2 + 1 gives 4. A b of 0 throws
        // ArithmeticException.
        return a % b != 0 ? 1 : 0;
    }

    /**
     * Uniform in min..max, both ends included.
     */
    static int randomInt(int min, int max) {
        // max must not be below min, or nextInt gets a bound under 1 and throws. randomInt(2, 4)
        // gives 2, 3 or 4.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Text id n is line n of /text.txt, one byte per glyph. The same array is returned for an id
     * every time, so callers may compare by identity and must not change it.
     */
    static byte[] loadBytes(short id) {
        if (texts == null) {
            try {
                InputStream in = DataUtil.class.getResourceAsStream("/text.txt");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    out.write(b);
                }
                in.close();
                byte[] all = out.toByteArray();
                Vector lines = new Vector();
                // Slot 0 is an empty line, so the file's first line is id 1. Bytes after the last
                // '\n' are not kept, and a '\r' before a '\n' stays in its line.
                lines.addElement(new byte[0]);
                int start = 0;
                for (int i = 0; i < all.length; i++) {
                    if (all[i] == '\n') {
                        byte[] line = new byte[i - start];
                        System.arraycopy(all, start, line, 0, line.length);
                        lines.addElement(line);
                        start = i + 1;
                    }
                }
                texts = new byte[lines.size()][];
                lines.copyInto(texts);
            } catch (IOException e) {
            }
        }
        // An id past the last line throws ArrayIndexOutOfBoundsException.
        return texts[id];
    }

    static String textOf(short id) {
        return new String(loadBytes(id));
    }

    static byte[] textBytes(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Only the low byte of each char is kept, so chars above 255 lose their high bits.
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /**
     * Text id with each "{n}" replaced by argument n: a Short is a text id, a byte[] is copied, and
     * anything else (Integer, Byte, String) is printed.
     */
    static byte[] formatText(short id, Object[] args) {
        byte[] text = loadBytes(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length; i++) {
            // Only a single digit fits between the braces, so arguments 0..9. With args null every
            // brace is copied as it is.
            if (args != null && text[i] == '{' && i + 2 < text.length && text[i + 2] == '}') {
                // The digit must index into args, or this throws.
                Object arg = args[text[i + 1] - '0'];
                byte[] part = arg instanceof Short ? loadBytes(((Short) arg).shortValue())
                        : arg instanceof byte[] ? (byte[]) arg : textBytes(String.valueOf(arg));
                out.write(part, 0, part.length);
                // Skips the digit and the closing brace.
                i += 2;
            } else {
                out.write(text[i]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Field index (1-based) of s, fields ending at ';'.
     */
    static String pickField(String s, int index) {
        int start = 0;
        for (int i = 1; i < index; i++) {
            // Example: pickField("a;b;c", 2) is "b", and the last field runs to the end without a
            // ';'. An index of 1 or less gives the first field.
            start = s.indexOf(';', start) + 1;
        }
        int end = s.indexOf(';', start);
        return s.substring(start, end < 0 ? s.length() : end);
    }

    /**
     * Shifts each byte of a stored city name by its position: mode 1 encodes, -1 decodes.
     */
    static void applyEncoding(byte[] data, int mode) {
        for (int i = 0; i < data.length; i++) {
            // The byte cast wraps modulo 256, so encoding then decoding with the same data length
            // restores every byte. Example: 65 at position 0 becomes 66.
            data[i] = (byte) (data[i] + mode * (i + 1));
        }
    }

    /**
     * Name of a new city: keys 0..6 give the side's name and a running number, key 34 + k the
     * level file's city k.
     */
    static byte[] newCityName(int key) {
        // cityCount is shared by all sides and only counted for keys below 34. Key 35 gives "City
        // 2".
        return key < 34 ? concat(loadBytes((short) (263 + key)), textBytes(" " + ++cityCount)) : textBytes("City " + (key - 33));
    }

    /**
     * Resource prefix + n, the number in decimal ("/dat/p3"). A missing resource fails on the
     * first read.
     */
    static DataInputStream openDataStream(String prefix, int n) {
        return new DataInputStream(DataUtil.class.getResourceAsStream(prefix + n));
    }

    /**
     * Number of lines the text takes when wrapped at spaces to charsPerLine characters.
     */
    static int countWrappedLines(byte[] text, int charsPerLine) {
        return drawTextBlock(null, text, 0, 0, 0, charsPerLine, 0, 0);
    }

    /**
     * Draws wrapped lines firstLine .. firstLine + lines - 1, a line at a time lineHeight apart;
     * nothing when g is null. A line breaks at its last space, a longer word is cut. Returns the
     * number of wrapped lines.
     */
    static int drawTextBlock(Graphics g, byte[] text, int firstLine, int x, int y, int charsPerLine, int lines,
            int lineHeight) {
        int line = 0;
        int start = 0;
        // Runs at least once, so empty text counts as one line. charsPerLine must be at least 1.
        do {
            int end = Math.min(start + charsPerLine, text.length);
            if (end < text.length) {
                // The search starts at the byte just past a full line, so a space there lets
                // exactly charsPerLine bytes fit: at 5, "hello world" breaks as "hello" and
                // "world".
                while (end > start && text[end] != ' ') {
                    --end;
                }
                // No space in the line: the word is cut at charsPerLine.
                if (end == start) {
                    end = start + charsPerLine;
                }
            }
            if (line >= firstLine && line < firstLine + lines) {
                drawChars(g, text, start, end, x, y + (line - firstLine) * lineHeight);
            }
            ++line;
            // Only the one space at the break is skipped.
            start = end < text.length && text[end] == ' ' ? end + 1 : end;
        } while (start < text.length);
        return line;
    }

    static void drawText(Graphics g, Graphics offscreen, byte[] text, int x, int y) {
        drawChars(g, text, 0, text.length, x, y);
        drawChars(offscreen, text, 0, text.length, x, y);
    }

    static void drawText(Graphics g, byte[] text, int x, int y) {
        drawChars(g, text, 0, text.length, x, y);
    }

    static void drawText(Graphics g, short id, int x, int y) {
        drawText(g, loadBytes(id), x, y);
    }

    static void drawText(Graphics g, String text, int x, int y) {
        drawText(g, textBytes(text), x, y);
    }

    /**
     * Bytes from..to-1 in black, one glyph of the small font per 6x8 cell, on a baseline 7 pixels
     * down (descenders may use two more pixels).
     */
    private static void drawChars(Graphics g, byte[] text, int from, int to, int x, int y) {
        if (g != null) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setClip(x, y, (to - from) * 6, 10);
            g.setColor(0);
            for (int i = from; i < to; i++) {
                // The mask keeps bytes above 127 as chars 128..255 instead of negative values.
                g.drawChar((char) (text[i] & 0xFF), x + (i - from) * 6, y + 7, Graphics.BASELINE | Graphics.LEFT);
            }
        }
    }

    static void drawBox(Graphics g, int x, int y, int width, int height, boolean raised, int fill) {
        drawHighlightBox(g, x, y, width, height, raised, fill, ConstantsTable.COLOR_WHITE, 4210752);
    }

    /**
     * Box filled with fill (none when -1) with a one-pixel bevel: light top and left, dark bottom
     * and right when raised, the other way round when not.
     */
    static void drawHighlightBox(Graphics g, int x, int y, int width, int height, boolean raised, int fill, int light,
            int dark) {
        g.setClip(x, y, width, height);
        if (fill != -1) {
            g.setColor(fill);
            g.fillRect(x, y, width, height);
        }
        g.setColor(raised ? light : dark);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(raised ? dark : light);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    static void drawSprite(Graphics g, int sheet, int frame, int x, int y) {
        drawFrame(g, sheet, frame, x, y, 0, 0, 0, 0);
    }

    static void drawSprite(Graphics g, Graphics offscreen, int sheet, int frame, int x, int y) {
        drawSprite(g, offscreen, sheet, frame, x, y, 0, 0, 0, 0);
    }

    /**
     * Draws only the part of the frame left after cutting cutForWest pixels off the right, cutForEast off
     * the left, cutForNorth off the bottom and cutForSouth off the top, so a strip toward the neighbour in
     * that direction of Map.dirOffsets (3 west, 7 east, 5 north, 1 south) stays.
     */
    static void drawSprite(Graphics g, Graphics offscreen, int sheet, int frame, int x, int y, int cutForWest,
            int cutForEast, int cutForNorth, int cutForSouth) {
        drawFrame(g, sheet, frame, x, y, cutForWest, cutForEast, cutForNorth, cutForSouth);
        drawFrame(offscreen, sheet, frame, x, y, cutForWest, cutForEast, cutForNorth, cutForSouth);
    }

    private static void drawFrame(Graphics g, int sheet, int frame, int x, int y, int cutForWest, int cutForEast,
            int cutForNorth, int cutForSouth) {
        if (g != null) {
            int size = Board.tileSize == 24 ? 24 : 16;
            // A new tile size drops the tile-sized sheets; imageInfo[0][2] holds the loaded size.
            if (imageInfo[0][2] != size) {
                // Sheets 5, 6 and 8 keep their own frame sizes.
                for (int i = 0; i < 8; i++) {
                    if (i < 5 || i == 7) {
                        sheets[i] = null;
                        imageInfo[i][2] = imageInfo[i][3] = (short) size;
                    }
                }
            }
            if (sheets[sheet] == null) {
                try {
                    sheets[sheet] = Image.createImage(DataUtil.class.getResourceAsStream("/img/" + sheet
                            + (sheet < 5 || sheet == 7 ? "_" + size : "") + ".png"));
                } catch (IOException e) {
                }
            }
            int width = imageInfo[sheet][2];
            // Example: cutForWest 4 on a 16-pixel frame shows only x..x+11.
            g.setClip(x + cutForEast, y + cutForSouth, width - cutForEast - cutForWest, imageInfo[sheet][3] - cutForSouth - cutForNorth);
            // The sheet is shifted left so frame n starts at x and the clip hides the other
            // frames: frame 3 at width 16 draws the sheet at x - 48.
            g.drawImage(sheets[sheet], x - frame * width, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
