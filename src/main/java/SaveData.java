import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The career and score save, kept as one record in RMS.
 */
public final class SaveData {
    private static final String STORE_NAME = "save";

    /**
     * Slot 0 is the championship state (-1 no career), slots 1 to 5 are 1 once that track is won
     */
    public short[] trackStates = { -1, 0, 0, 0, 0, 0 };
    public int cash;
    public int bonus;
    public byte selectedCar;
    public short[] carStats = new short[3];
    public short[] carData = new short[7];
    public short bonusCount;
    /**
     * [0] highest score, [1] last score
     */
    public int[] scores = new int[2];
    /**
     * 1 once the last score has been uploaded
     */
    public int scoreSaved;
    public String accountId;
    public String phone;
    public String password = "";
    public int versionCode = 1;

    /**
     * Loads the saved record, or starts a new save for this account and phone. An empty saved
     * phone (cleared after a failed upload step) leaves the given phone in place.
     */
    public SaveData(String accountId, String phone) {
        this.accountId = accountId;
        this.phone = phone;
        // Any store or read failure keeps the defaults and the given account and phone. A read
        // failing part way keeps the fields it has already read.
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Only record 1 is used; the first save creates it.
            if (store.getNumRecords() > 0) {
                read(store.getRecord(1));
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // read replaces phone with the saved one, so an empty saved phone is set back to the given
        // one.
        if ("".equals(this.phone)) {
            this.phone = phone;
        }
    }

    /**
     * Sets the fields and writes the record. The score becomes the last score, and the highest
     * score when it is above it.
     */
    public void save(int score, int cash, int bonus, byte selectedCar, short[] trackStates, short[] carStats,
            short[] carData, short bonusCount, int scoreSaved, String accountId, String phone) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The highest score is replaced only when strictly exceeded: 300 over 250 gives 300,
            // and 200 keeps 250.
            out.writeInt(score > scores[0] ? score : scores[0]);
            out.writeInt(score);
            out.writeInt(cash);
            out.writeInt(bonus);
            out.writeByte(selectedCar);
            // Array lengths are not written, so the record reads back only while these arrays have
            // the field lengths 6, 3 and 7.
            writeShorts(out, trackStates);
            writeShorts(out, carStats);
            writeShorts(out, carData);
            out.writeShort(bonusCount);
            out.writeInt(scoreSaved);
            out.writeUTF(accountId == null ? "" : accountId);
            out.writeUTF(phone == null ? "" : phone);
            byte[] data = bytes.toByteArray();
            // Reading the bytes back sets every field from exactly what is stored, copying into
            // this object's own arrays.
            read(data);
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // A store failure after this point leaves the fields already updated but the record
            // unchanged.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The field order must match the write order in save exactly.
     */
    private void read(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        scores[0] = in.readInt();
        scores[1] = in.readInt();
        cash = in.readInt();
        bonus = in.readInt();
        selectedCar = in.readByte();
        readShorts(in, trackStates);
        readShorts(in, carStats);
        readShorts(in, carData);
        bonusCount = in.readShort();
        scoreSaved = in.readInt();
        accountId = in.readUTF();
        phone = in.readUTF();
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static void readShorts(DataInputStream in, short[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
    }
}
