/*
 * Keeps each named store as one record with id 1, read and written whole through the MIDP record
 * store API. create adds a zero-filled record of the given size; write only replaces record 1 of a
 * store that already exists.
 */
package Brisara;

import javax.microedition.rms.RecordStore;

/** One-record RMS stores, by name. Errors are reported and leave the store as it was. */
public final class SaveStore {

    /** The record, or null when the store does not exist. */
    public static byte[] read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record 1 is the first record added to a new store by create.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Any failure, a missing store included, reads as null.
            return null;
        }
    }

    public static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void create(String name, int size) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(new byte[size], 0, size);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // setRecord replaces the record whole, so its length follows data.length, not the size
            // given to create.
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
