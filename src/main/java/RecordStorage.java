/*
 * Persists a list of strings in a named RMS record store as one record of UTF strings written back
 * to back. Saving creates the store if needed and writes or overwrites record 1; loading reads
 * record 1 until the stream runs out. Errors are swallowed: a failed save writes nothing, and a
 * failed load returns whatever was read, which may be an empty Vector.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

final public class RecordStorage {

static public void saveStrings(String nazov_ulozenia, Vector data) {
		RecordStore out = null;
		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bout);

			out = RecordStore.openRecordStore(nazov_ulozenia, true);

			for (int i=0; i <= data.size() -1; i++){
				dataOut.writeUTF( (String) data.elementAt(i));
			}

			byte[] vystup = bout.toByteArray();

			// An empty store gets its first record, which RMS numbers 1, so later saves overwrite
			// that same id.
			if (out.getNumRecords() < 1) {
				out.addRecord(vystup, 0, vystup.length);
			}else{
				out.setRecord(1, vystup, 0, vystup.length);
			}
			out.closeRecordStore();
		}catch(Exception barbar){
			try{ out.closeRecordStore();}catch(Exception barbar1){}
		}
	}

	static public Vector loadStrings(String nazov_ulozenia){
		Vector vysledky = new Vector();
		RecordStore out = null;
		try{
			DataInputStream dataIn = null;

			out = RecordStore.openRecordStore(nazov_ulozenia, false);
			byte[] vstup =  out.getRecord(1);

			dataIn = new DataInputStream(new ByteArrayInputStream(vstup));

			// reads until readUTF throws at the end of the record
			while (true){
				vysledky.addElement(dataIn.readUTF());
			}

		}catch(Exception barbar){
			// The read loop ends only by an exception, so this catch is also where the store is
			// closed after a successful read.
			try{out.closeRecordStore();}catch(Exception barbar1){}
		}
		return vysledky;
	}

	static public String[] listStores(){
		String[] retval = new String[0];
			try{
			retval = RecordStore.listRecordStores();
			// null when the device holds no record stores yet
			if (retval == null) retval = new String[0];
		}catch(Exception barbar1){}
		return retval;
	}

	static public void deleteStore(String nazov_ulozenia){
		try {
			RecordStore.deleteRecordStore(nazov_ulozenia);
		}catch(Exception barbar){}
	}
}
