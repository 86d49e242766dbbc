/*
 * Stores places in the record store named kohad, one writeUTF string per record in the form
 * name;descriptionX=xY=y, and reads them back as String arrays of record id, name, description, x
 * and y. The constructor opens the store and a non-updating enumeration, which votaKirjed walks
 * from its current position. Each instance therefore yields the full list once, unless
 * kustutaKirje rebuilds the enumeration. getBytes and Bytes2String convert between strings and the
 * writeUTF byte form.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class Kirjed {

    RecordStore rs;
    RecordEnumeration re;

    /**
     * For a;bX=430Y=230, x is the text between X= and Y=, which is 430, and getPosy takes the text
     * after Y=, which is 230.
     */
    public int getPosx(String in) {
        return Integer.parseInt(in.substring(in.indexOf("X=") + 2, in.indexOf("Y=")));
    }

    public int getPosy(String in) {
        return Integer.parseInt(in.substring(in.indexOf("Y=") + 2));
    }

    public String getName(String in) {
        // The name ends at the first ';', so a name containing ';' moves its remainder into the
        // description.
        return in.substring(0, in.indexOf(";"));
    }

    public String getDesc(String in) {
        return in.substring(in.indexOf(";") + 1, in.indexOf("X="));
    }

    public void lisaKirje(String name, String kirjeldus, int x, int y) {
        String tmp = name + ";" + kirjeldus + "X=" + Integer.toString(x) + "Y=" + Integer.toString(y);

        try {
            byte[] data = getBytes(tmp);
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void kustutaKirje(int index) {
        try {

            // index is a record id as returned in field 0 by votaKirjed, not a list position; the
            // rebuild lets a following votaKirjed on this instance read the remaining records.
            rs.deleteRecord(index);
            re.rebuild();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Vector votaKirjed() {
        Vector v = new Vector();
        try {
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] data = rs.getRecord(recordId);
                String kiri = Bytes2String(data);
                v.addElement(new String[]{String.valueOf(recordId), getName(kiri), getDesc(kiri), String.valueOf(getPosx(kiri)), String.valueOf(getPosy(kiri))});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    public byte[] getBytes(String data) {

        // If writeUTF fails, an empty array is returned instead.
        byte[] bytes = "".getBytes();
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteOutputStream);
            dos.writeUTF(data);
            bytes = byteOutputStream.toByteArray();
            dos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public String Bytes2String(byte[] data) {
        String text = "";
        try {
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
            text = inputStream.readUTF();
            inputStream.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    public Kirjed() {
        try {
            rs = RecordStore.openRecordStore("kohad", true);
            re = rs.enumerateRecords(null, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void Finalize() {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
