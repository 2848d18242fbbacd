/*
 * Keeps an 8-byte settings block as record 1 of a single RMS record store. It is loaded once at
 * construction and written back whole by save. Reads and writes go through an index masked to its
 * low 16 bits: bytes past the block read as 0, and writes outside it are dropped.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveStore {
	private int recordId;
	public boolean isNew;
    private byte[] data;

    public SaveStore() {
    	data = new byte[8];
        recordId = 1;
        isNew = false;
        load();
    }

    public void save() {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("levelup_v11", true);
        }
        catch(Exception exception) { }
        // If the store cannot be opened, data is not written.
        if(recordStore == null) return;
        try
        {
            recordStore.setRecord(recordId, data, 0, data.length);
        }
        catch(Exception exception1) { }
        try
        {
            if(recordStore != null)
                recordStore.closeRecordStore();
        }
        catch(Exception exception2) { }
        recordStore = null;
    }

    private void load() {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("levelup_v11", true);
        }
        catch(Exception exception) { }
        if(recordStore == null) return;
        try {
            // An empty store gets a new zero-filled record, which becomes id 1 and is reported
            // through isNew.
            if(recordStore.getNumRecords() == 0) {
	            isNew = true;
	            data = null;
	            data = new byte[8];
	            recordStore.addRecord(data, 0, data.length);
	        } else  {
	            data = null;
	            data = recordStore.getRecord(recordId);
	            isNew = false;
	        }
        }
        catch(Exception exception1) { data = new byte[8]; }
        try
        {
            if(recordStore != null)
                recordStore.closeRecordStore();
        }
        catch(Exception exception2) { }
        recordStore = null;
    }

    public int toUnsigned(int value) {
    	// For example, 0x10010007 becomes 7.
    	return value & 0xFFFF;
    }

    public byte getByte(int index) {
        int storeIndex = toUnsigned(index);
        // Out-of-range indices read as 0 rather than throwing. For example, index 9 returns 0.
        return storeIndex >= data.length ? 0 : data[storeIndex];
    }

    public void setByte(byte value, int index) {
        int storeIndex = toUnsigned(index);
        if(storeIndex < 8)
            data[storeIndex] = value;
    }
}
