package Brisara;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resources by pack and id: /pack/id.png for images, /pack/id.bin for data. The resources of the
 * current pack stay in memory once read; reading from another pack switches to it.
 */
public final class ResourceLoader {
    private static int currentPack;
    private static Hashtable cache = new Hashtable();

    public static void init(int pack) {
        currentPack = pack;
        cache = new Hashtable();
    }

    /** Switching to another pack drops the one held in memory. */
    public static void setPack(int pack) {
        if (pack != currentPack) {
            init(pack);
        }
    }

    public static void unloadPack(int pack) {
        if (pack == currentPack) {
            cache.clear();
        }
    }

    public static Image loadImage(int id, int pack) {
        byte[] bytes = read(id, pack, ".png");
        return Image.createImage(bytes, 0, bytes.length);
    }

    /** A new array on each call, so the caller may write into it; null when there is none. */
    public static byte[] readData(int id, int pack) {
        byte[] bytes = read(id, pack, ".bin");
        if (bytes == null) {
            return null;
        }
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        return copy;
    }

    private static byte[] read(int id, int pack, String type) {
        setPack(pack);
        String path = "/" + pack + "/" + id + type;
        byte[] bytes = (byte[]) cache.get(path);
        if (bytes == null) {
            bytes = readStream(path);
            if (bytes != null) {
                cache.put(path, bytes);
            }
        }
        return bytes;
    }

    /** Reads the whole resource, or null when it is missing. */
    static byte[] readStream(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
