import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource archives from the plain sources in src/main/data.
 *
 * Usage: java Packer.java SOURCE_DIR OUTPUT_DIR. Every SOURCE_DIR/NAME.arc describes archive
 * /NAME; it is written to OUTPUT_DIR/NAME. An archive is a u16 count N, N u32 offsets counted from
 * the end of the header (the last one is the end of the data), then the N-1 entries; everything
 * little-endian. Each line of a .arc file adds entries ('#' starts a comment):
 *
 * <pre>
 * empty                       one zero-length entry
 * strings FILE                a string table: the strings entry, then the offsets entry
 * shorts V...                 s16 values
 * levels FILE                 drill levels: the data entry (s16), then the index entry (s16)
 * tables FILE                 packed tables: the packedData entry, then the packedCodes entry
 * png W H FILL BORDER         a PNG picture, RRGGBB colours
 * wav MS | midi MS | amr MS   a silent sound
 * sprite                      a sprite; the lines below it add to it:
 *   pal C...                    a palette, AARRGGBB colours
 *   frame W H OX OY FILL [BORDER]           a frame filled with one palette index
 *   frames N W H OX OY FILL[+] [BORDER]     N frames; FILL+ counts up from frame to frame
 *   anim F[:TICKS]...           an animation, one step per frame given
 *   anims A B                   one one-step animation for each frame A..B
 * metrics NAME FIRST LAST SPACING SPACE LINEHEIGHT LEAD
 *                             a font metrics entry for chars FIRST..LAST; the glyph frames are
 *                             the chars of LEAD first, then the others in order; space has none
 * font METRICS FAMILY STYLE SIZE [shadow] [cell=W] [C=HEX]...
 *                             a sprite whose frames are the glyphs of METRICS rendered with a
 *                             JDK font (STYLE 0 plain, 1 bold); shadow adds a dark shadow,
 *                             cell=W widens frame 0 to W, C=HEX draws char HEX for C;
 *                             then pal lines of 3 colours: transparent, ink, shadow
 * </pre>
 */
public class Packer {

    private static File sourceDir;

    /** Frame order (chars) of each metrics entry by name. */
    private static final Map<String, String> glyphOrders = new HashMap<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        sourceDir = new File(args[0]);
        File outputDir = new File(args[1]);
        outputDir.mkdirs();
        File[] specs = sourceDir.listFiles((dir, name) -> name.endsWith(".arc"));
        java.util.Arrays.sort(specs);
        for (File spec : specs) {
            String name = spec.getName().replace(".arc", "");
            List<byte[]> entries = readArchive(spec);
            Files.write(new File(outputDir, name).toPath(), archive(entries));
            System.out.println("Packer: /" + name + " " + entries.size() + " entries");
        }
    }

    static byte[] archive(List<byte[]> entries) {
        Out out = new Out();
        out.u16(entries.size() + 1);
        int offset = 0;
        out.u32(0);
        for (byte[] entry : entries) {
            offset += entry.length;
            out.u32(offset);
        }
        for (byte[] entry : entries) {
            out.bytes(entry);
        }
        return out.toBytes();
    }

    private static List<byte[]> readArchive(File spec) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        SpriteSpec sprite = null;
        int lineNo = 0;
        for (String raw : Files.readAllLines(spec.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] t = line.split("\\s+");
            try {
                if (sprite != null && sprite.accepts(t)) {
                    continue;
                }
                if (sprite != null) {
                    entries.add(sprite.build());
                    sprite = null;
                }
                switch (t[0]) {
                    case "empty" -> entries.add(new byte[0]);
                    case "strings" -> entries.addAll(strings(lines(t[1])));
                    case "shorts" -> {
                        Out out = new Out();
                        for (int i = 1; i < t.length; i++) {
                            out.s16(Integer.parseInt(t[i]));
                        }
                        entries.add(out.toBytes());
                    }
                    case "levels" -> entries.addAll(levels(t[1]));
                    case "tables" -> entries.addAll(Tables.pack(lines(t[1])));
                    case "png" -> entries.add(png(num(t[1]), num(t[2]), hex(t[3]), hex(t[4])));
                    case "wav", "midi", "amr" -> entries.add(Sounds.silence(t[0], num(t[1])));
                    case "metrics" -> entries.add(metrics(t));
                    case "sprite" -> sprite = new SpriteSpec(null);
                    case "font" -> sprite = new SpriteSpec(t);
                    default -> throw new IllegalArgumentException("unknown directive");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(spec.getName() + ":" + lineNo + ": " + raw + ": " + e.getMessage(), e);
            }
        }
        if (sprite != null) {
            entries.add(sprite.build());
        }
        return entries;
    }

    static List<String> lines(String path) throws IOException {
        return Files.readAllLines(new File(sourceDir, path).toPath(), StandardCharsets.UTF_8);
    }

    static int num(String s) {
        return Integer.decode(s);
    }

    static int hex(String s) {
        return (int) Long.parseLong(s, 16);
    }

    /**
     * A string table from text lines, one string a line; a line starting with '#' is a comment and
     * "\n" in a line is a line break. Each string is written in Latin-1 and ended by a 0 byte; the
     * offsets entry is a u16 count and the u16 end offset (after the 0) of each string.
     */
    static List<byte[]> strings(List<String> lines) {
        Out text = new Out();
        Out offsets = new Out();
        List<Integer> ends = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("#")) {
                continue;
            }
            String s = line.replace("\\n", "\n");
            for (char c : s.toCharArray()) {
                if (c > 0xFF || c < 0x20 && c != '\n') {
                    throw new IllegalArgumentException("not Latin-1 text: " + line);
                }
                text.u8(c);
            }
            text.u8(0);
            ends.add(text.size());
        }
        offsets.u16(ends.size());
        for (int end : ends) {
            offsets.u16(end);
        }
        return List.of(text.toBytes(), offsets.toBytes());
    }

    /**
     * Drill levels: numbers become s16 values of the data entry; each "level" line starts a
     * sub-level, whose start (counted in shorts) goes to the index entry.
     */
    static List<byte[]> levels(String path) throws IOException {
        Out data = new Out();
        Out index = new Out();
        for (String raw : lines(path)) {
            for (String token : raw.replaceAll("#.*", "").trim().split("\\s+")) {
                if (token.equals("level")) {
                    index.s16(data.size() / 2);
                } else if (!token.isEmpty()) {
                    data.s16(num(token));
                }
            }
        }
        return List.of(data.toBytes(), index.toBytes());
    }

    static byte[] png(int width, int height, int fill, int border) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(border));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(fill));
        g.fillRect(1, 1, width - 2, height - 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The metrics entry; see the class comment for its fields. */
    static byte[] metrics(String[] t) {
        int first = num(t[2]);
        int last = num(t[3]);
        StringBuilder order = new StringBuilder(t[7]);
        for (char c = (char) first; c <= last; c++) {
            if (c != ' ' && order.indexOf(String.valueOf(c)) < 0) {
                order.append(c);
            }
        }
        glyphOrders.put(t[1], order.toString());
        Out out = new Out();
        out.u8(first);
        out.u8(last - first + 1);
        out.u8(num(t[4]));
        out.u8(num(t[5]));
        out.u8(num(t[6]));
        for (char c = (char) first; c <= last; c++) {
            out.u8(c == ' ' ? 0xFF : order.indexOf(String.valueOf(c)));
        }
        return out.toBytes();
    }

    /** A sprite being read. */
    static class SpriteSpec {
        final List<int[]> palettes = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();          // w, h, offX, offY
        final List<byte[]> pixels = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();           // frame, ticks, frame, ticks, ...
        final String[] font;

        SpriteSpec(String[] font) {
            this.font = font;
        }

        boolean accepts(String[] t) {
            switch (t[0]) {
                case "pal" -> {
                    int[] colors = new int[t.length - 1];
                    for (int i = 1; i < t.length; i++) {
                        colors[i - 1] = hex(t[i]);
                    }
                    palettes.add(colors);
                }
                case "frame" -> frame(num(t[1]), num(t[2]), num(t[3]), num(t[4]), num(t[5]), t.length > 6 ? num(t[6]) : -1);
                case "frames" -> {
                    boolean counting = t[6].endsWith("+");
                    int fill = num(t[6].replace("+", ""));
                    for (int i = 0; i < num(t[1]); i++) {
                        frame(num(t[2]), num(t[3]), num(t[4]), num(t[5]), counting ? fill + i : fill, t.length > 7 ? num(t[7]) : -1);
                    }
                }
                case "anim" -> {
                    int[] steps = new int[2 * (t.length - 1)];
                    for (int i = 1; i < t.length; i++) {
                        String[] step = t[i].split(":");
                        steps[2 * i - 2] = num(step[0]);
                        steps[2 * i - 1] = step.length > 1 ? num(step[1]) : 6;
                    }
                    anims.add(steps);
                }
                case "anims" -> {
                    for (int f = num(t[1]); f <= num(t[2]); f++) {
                        anims.add(new int[] {f, 6});
                    }
                }
                default -> {
                    return false;
                }
            }
            return true;
        }

        /** A frame filled with one index, with a one-pixel border of another (-1: none). */
        void frame(int w, int h, int offX, int offY, int fill, int border) {
            byte[] p = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    p[y * w + x] = (byte) (edge && border >= 0 ? border : fill);
                }
            }
            frames.add(new int[] {w, h, offX, offY});
            pixels.add(p);
        }

        byte[] build() {
            if (font != null) {
                Glyphs.render(this, font);
            }
            int colorCount = palettes.get(0).length;
            Out out = new Out();
            out.u8(1);
            out.u8(palettes.size());
            out.u16(colorCount);
            out.u16(frames.size());
            out.u16(anims.size());
            for (int[] palette : palettes) {
                if (palette.length != colorCount) {
                    throw new IllegalArgumentException("palettes differ in size");
                }
                for (int color : palette) {
                    out.u32(color);
                }
            }
            for (int[] frame : frames) {
                out.u16(frame[0]);
                out.u16(frame[1]);
                out.s16(frame[2]);
                out.s16(frame[3]);
            }
            for (int[] steps : anims) {
                out.u16(steps.length / 2);
                for (int i = 0; i < steps.length; i += 2) {
                    if (steps[i] >= frames.size()) {
                        throw new IllegalArgumentException("animation step shows missing frame " + steps[i]);
                    }
                    out.u16(steps[i]);
                    out.u8(steps[i + 1]);
                    out.u8(0);
                    out.u8(0);
                    out.u8(0);
                }
            }
            for (byte[] p : pixels) {
                for (byte index : p) {
                    if ((index & 0xFF) >= colorCount) {
                        throw new IllegalArgumentException("pixel index " + index + " past the palette");
                    }
                }
                out.bytes(p);
            }
            return out.toBytes();
        }
    }

    /** Renders font glyphs, 1 bit, into the frames of a sprite. */
    static class Glyphs {
        static void render(SpriteSpec sprite, String[] t) {
            String order = glyphOrders.get(t[1]);
            Font font = new Font(t[2], num(t[3]), num(t[4]));
            boolean shadow = false;
            int cell = 0;
            Map<Character, Character> shown = new HashMap<>();
            for (int i = 5; i < t.length; i++) {
                if (t[i].equals("shadow")) {
                    shadow = true;
                } else if (t[i].startsWith("cell=")) {
                    cell = num(t[i].substring(5));
                } else {
                    shown.put(t[i].charAt(0), (char) hex(t[i].substring(2)));
                }
            }
            int size = 4 * num(t[4]);
            boolean[][][] ink = new boolean[order.length()][][];
            int top = size;
            int bottom = -1;
            for (int i = 0; i < ink.length; i++) {
                ink[i] = draw(font, shown.getOrDefault(order.charAt(i), order.charAt(i)), size);
                int[] box = bounds(ink[i]);
                top = Math.min(top, box[1]);
                bottom = Math.max(bottom, box[3]);
            }
            int extra = shadow ? 1 : 0;
            for (boolean[][] glyph : ink) {
                int[] box = bounds(glyph);
                int left = box[2] < 0 ? 0 : box[0];
                int width = box[2] < 0 ? 1 : box[2] - box[0] + 1;
                if (sprite.frames.isEmpty() && width < cell) {
                    left -= (cell - width) / 2;
                    width = cell;
                }
                int w = width + extra;
                int h = bottom - top + 1 + extra;
                byte[] p = new byte[w * h];
                for (int y = 0; y < h - extra; y++) {
                    for (int x = 0; x < width; x++) {
                        if (left + x >= 0 && glyph[top + y][left + x]) {
                            p[y * w + x] = 1;
                            if (shadow && p[(y + 1) * w + x + 1] == 0) {
                                p[(y + 1) * w + x + 1] = 2;
                            }
                        }
                    }
                }
                sprite.frames.add(new int[] {w, h, 0, 0});
                sprite.pixels.add(p);
            }
        }

        /** Left, top, right and bottom of the ink; right is -1 without ink. */
        private static int[] bounds(boolean[][] ink) {
            int[] box = {ink.length, ink.length, -1, -1};
            for (int y = 0; y < ink.length; y++) {
                for (int x = 0; x < ink.length; x++) {
                    if (ink[y][x]) {
                        box[0] = Math.min(box[0], x);
                        box[1] = Math.min(box[1], y);
                        box[2] = Math.max(box[2], x);
                        box[3] = Math.max(box[3], y);
                    }
                }
            }
            return box;
        }

        private static boolean[][] draw(Font font, char c, int size) {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), size / 4, 3 * size / 4);
            boolean[][] ink = new boolean[size][size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    ink[y][x] = (image.getRGB(x, y) & 0xFFFFFF) != 0;
                }
            }
            return ink;
        }
    }

    /**
     * The packed tables read by TennisGame.loadTables. Source: "@I NAME" starts a table whose
     * first index entry sits at byte I of packedCodes; each following line is a row; "--" starts
     * the next layer of a cube and "==" the next block of a tensor. A table is a 3-byte header
     * (element width: 0 byte, 1 short, 2 int; chosen to fit) and one 8-byte entry a row: type 3,
     * key (row, layer, block, table number), element count, s16 offset into packedData. Bytes
     * between tables are 0xFF, so no row scan runs on into them.
     */
    static class Tables {
        static List<byte[]> pack(List<String> lines) {
            Out codes = new Out();
            Out data = new Out();
            List<int[]> rows = new ArrayList<>();
            int start = -1;
            int number = 0;
            int row = 0;
            int layer = 0;
            int block = 0;
            for (String raw : lines) {
                String line = raw.replaceAll("#.*", "").trim();
                if (line.startsWith("@")) {
                    write(codes, data, start, rows, number++);
                    start = num(line.substring(1).split("\\s+")[0]);
                    rows.clear();
                    row = layer = block = 0;
                } else if (line.equals("--")) {
                    layer++;
                    row = 0;
                } else if (line.equals("==")) {
                    block++;
                    layer = row = 0;
                } else if (!line.isEmpty()) {
                    String[] t = line.split("\\s+");
                    int[] r = new int[3 + t.length];
                    r[0] = row++;
                    r[1] = layer;
                    r[2] = block;
                    for (int i = 0; i < t.length; i++) {
                        r[3 + i] = num(t[i]);
                    }
                    rows.add(r);
                }
            }
            write(codes, data, start, rows, number);
            return List.of(data.toBytes(), codes.toBytes());
        }

        private static void write(Out codes, Out data, int start, List<int[]> rows, int number) {
            if (start < 0) {
                return;
            }
            if (codes.size() > start - 3) {
                throw new IllegalArgumentException("table @" + start + " overlaps the one before");
            }
            while (codes.size() < start - 3) {
                codes.u8(0xFF);
            }
            int width = 0;
            for (int[] r : rows) {
                for (int i = 3; i < r.length; i++) {
                    width = Math.max(width, r[i] < -32768 || r[i] > 32767 ? 2 : r[i] < -128 || r[i] > 127 ? 1 : 0);
                }
            }
            codes.u8(width);
            codes.u8(0);
            codes.u8(0);
            for (int[] r : rows) {
                if (r.length - 3 > 127 || data.size() > 32767) {
                    throw new IllegalArgumentException("table @" + start + " is too large");
                }
                codes.u8(3);
                codes.u8(r[0]);
                codes.u8(r[1]);
                codes.u8(r[2]);
                codes.u8(number);
                codes.u8(r.length - 3);
                codes.s16(data.size());
                for (int i = 3; i < r.length; i++) {
                    switch (width) {
                        case 0 -> data.u8(r[i]);
                        case 1 -> data.s16(r[i]);
                        default -> data.u32(r[i]);
                    }
                }
            }
        }
    }

    /** Short silent sounds in the three formats the game plays. */
    static class Sounds {
        static byte[] silence(String type, int ms) {
            Out out = new Out();
            switch (type) {
                case "wav" -> {
                    // 8 kHz, 8-bit mono PCM; 0x80 is silence.
                    int samples = 8 * ms;
                    out.ascii("RIFF");
                    out.u32(36 + samples);
                    out.ascii("WAVEfmt ");
                    out.u32(16);
                    out.u16(1);
                    out.u16(1);
                    out.u32(8000);
                    out.u32(8000);
                    out.u16(1);
                    out.u16(8);
                    out.ascii("data");
                    out.u32(samples);
                    for (int i = 0; i < samples; i++) {
                        out.u8(0x80);
                    }
                }
                case "midi" -> {
                    // Format 0, 96 ticks a beat at 120 beats a minute: a tempo, no note, the end.
                    int ticks = ms * 96 / 500;
                    Out track = new Out();
                    track.bytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
                    if (ticks > 0x7F) {
                        track.u8(0x80 | ticks >> 7 & 0x7F);
                    }
                    track.u8(ticks & 0x7F);
                    track.bytes(new byte[] {(byte) 0xFF, 0x2F, 0});
                    out.ascii("MThd");
                    out.be32(6);
                    out.bytes(new byte[] {0, 0, 0, 1, 0, 96});
                    out.ascii("MTrk");
                    out.be32(track.size());
                    out.bytes(track.toBytes());
                }
                default -> {
                    // AMR-NB file: the magic, then a NO_DATA frame (type 15) each 20 ms.
                    out.ascii("#!AMR\n");
                    for (int i = 0; i < ms / 20; i++) {
                        out.u8(0x7C);
                    }
                }
            }
            return out.toBytes();
        }
    }

    /** Little-endian byte output. */
    static class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        void u8(int v) {
            bytes.write(v);
        }

        void u16(int v) {
            if (v < 0 || v > 0xFFFF) {
                throw new IllegalArgumentException("u16 out of range: " + v);
            }
            u8(v);
            u8(v >> 8);
        }

        void s16(int v) {
            if (v < -32768 || v > 32767) {
                throw new IllegalArgumentException("s16 out of range: " + v);
            }
            u8(v);
            u8(v >> 8);
        }

        void u32(int v) {
            u8(v);
            u8(v >> 8);
            u8(v >> 16);
            u8(v >> 24);
        }

        void be32(int v) {
            u8(v >> 24);
            u8(v >> 16);
            u8(v >> 8);
            u8(v);
        }

        void ascii(String s) {
            bytes(s.getBytes(StandardCharsets.US_ASCII));
        }

        void bytes(byte[] b) {
            bytes.write(b, 0, b.length);
        }

        int size() {
            return bytes.size();
        }

        byte[] toBytes() {
            return bytes.toByteArray();
        }
    }
}
