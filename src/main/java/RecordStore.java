/**
 * The game's own store over javax.microedition.rms.RecordStore. Every exception is caught.
 */
public class RecordStore {
    private javax.microedition.rms.RecordStore store;

    public RecordStore(String name) {
        try {
            // The true argument creates the store when it is missing. If opening fails, store
            // stays null, read then always returns null and write only prints the exception.
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record id, or null when it does not exist yet.
     */
    public byte[] read(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets record id, adding empty records up to it first.
     */
    public void write(int id, byte[] data) {
        try {
            // getNextRecordID is the id the next addRecord will take. For a new store, write(3)
            // adds records 1, 2 and 3 as empty ones, then sets record 3.
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
