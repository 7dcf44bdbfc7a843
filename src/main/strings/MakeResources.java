import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the built-in resources of src/main/resources from their text sources here:
 * eu (label strings, from eu.txt), b4, h2 and hk1 (default lists, from lists.txt), and the
 * blank logo images 69 (98x24), 70 (128x32) and 71 (98x24), and the 12x12 feed icon.
 * Run from the project root: java src/main/strings/MakeResources.java
 */
public class MakeResources {
    static final Path SRC = Paths.get("src/main/strings");
    static final Path OUT = Paths.get("src/main/resources");

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        Files.write(OUT.resolve("eu"), strings(Files.readAllLines(SRC.resolve("eu.txt"), StandardCharsets.UTF_8)));
        Map<String, List<String[]>> lists = new TreeMap<>();
        String section = null;
        for (String line : Files.readAllLines(SRC.resolve("lists.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") && !line.startsWith("#\t") || line.trim().isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                section = line.substring(1, line.indexOf(']'));
                lists.put(section, new ArrayList<>());
            } else {
                lists.get(section).add(line.split("\t", -1));
            }
        }
        Files.write(OUT.resolve("b4"), entries(lists.get("b4"), false));
        Files.write(OUT.resolve("h2"), entries(lists.get("h2"), true));
        Files.write(OUT.resolve("hk1"), hotkeys(lists.get("hk1")));
        image("69", 98, 24);
        image("70", 128, 32);
        image("71", 98, 24);
        image("feed", 12, 12);
    }

    /** u16 count, then the strings 0..count-1 as UTF. */
    static byte[] strings(List<String> lines) throws IOException {
        TreeMap<Integer, String> table = new TreeMap<>();
        for (String line : lines) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            int tab = line.indexOf('\t');
            table.put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = table.lastKey() + 1;
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(table.getOrDefault(i, ""));
        }
        return bytes.toByteArray();
    }

    /** u16 count, then per entry: u16 id, UTF address, UTF label, u16 0 (no icon), tag byte or UTF, UTF path. */
    static byte[] entries(List<String[]> rows, boolean extended) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            out.writeShort(i);
            out.writeUTF(r[0]);
            out.writeUTF(r[1]);
            out.writeShort(0);
            if (extended) {
                out.writeUTF(r[2]);
            } else {
                out.writeByte(Integer.parseInt(r[2]));
            }
            out.writeUTF(r[3]);
        }
        return bytes.toByteArray();
    }

    /** u16 3, u16 table length, u16 format, then the key codes ((prefix << 16) | key) and the label numbers. */
    static byte[] hotkeys(List<String[]> rows) throws IOException {
        int format = Integer.parseInt(rows.get(0)[1]);
        List<String[]> keys = rows.subList(1, rows.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        out.writeShort(keys.size() * 2);
        out.writeShort(format);
        for (String[] k : keys) {
            int prefix = k[0].equals("-") ? 0 : k[0].charAt(0);
            out.writeInt(prefix << 16 | k[1].charAt(0));
        }
        for (String[] k : keys) {
            out.writeInt(Integer.parseInt(k[2]));
        }
        return bytes.toByteArray();
    }

    /** A blank (fully transparent) PNG placeholder. */
    static void image(String name, int w, int h) throws IOException {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", new File(OUT.resolve(name).toString()));
    }
}
