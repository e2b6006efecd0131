package Brisara;

/**
 * The saved data, kept in the "GameData" record: data[1] the language, data[6 + mode] a mode's
 * rules seen, data[200 + mode] a saved game of that mode; slot 3 + mode holds its level and score.
 */
public final class GameState {
    public static byte[] data = new byte[203];
    /** Each slot holds two 4-byte big-endian values, level then score, from index 16 on. */
    private static final int SLOT_START = 16;

    public static boolean load() {
        byte[] saved = Game.loadSaveData();
        if (saved == null) {
            return false;
        }
        data = saved;
        return true;
    }

    public static void save() {
        Game.storeSaveData(data);
    }

    public static void reset() {
        data = new byte[203];
    }

    /** Stores a level start of the given mode and saves at once. */
    public static void save(int level, int score, int mode) {
        writeInt(SLOT_START + (3 + mode) * 8, level);
        writeInt(SLOT_START + (3 + mode) * 8 + 4, score);
        data[200 + mode] = 1;
        save();
    }

    public static int getSaveState(int mode) {
        return data[200 + mode];
    }

    public static int loadLevel(int slot) {
        return readInt(SLOT_START + slot * 8);
    }

    public static int loadScore(int slot) {
        return readInt(SLOT_START + slot * 8 + 4);
    }

    private static void writeInt(int index, int value) {
        for (int i = 0; i < 4; i++) {
            data[index + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    private static int readInt(int index) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | data[index + i] & 0xFF;
        }
        return value;
    }
}
