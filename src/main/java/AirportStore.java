/*
 * Keeps a list of place-name and code pairs in a record store named "Pocasi", with a second store,
 * "PocasiBAK", used only as scratch space while a record is removed. Each record holds two
 * writeUTF strings, name first and then code, and the append and read methods for both stores
 * share that layout. The main store must be opened before it is read or appended to. Every method
 * catches its own exceptions, prints them, and reports failure as false, null or zero instead of
 * throwing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

//tato třída řeší operace nad databází a objekty s ní spojenými
public class AirportStore {
    /**
     * Both stores stay null until their open method runs; reads on a null store are caught and
     * return null or zero.
     */
    public RecordStore mainStore, backupStore;
    /**
     * Loop counter shared by both loops in deleteRecord, kept as a field rather than a local.
     */
    int i;
    
    public boolean appendMainRecord(String name, String code) {				//PŘIDÁNÍ ITEMU DO DATABÁZE + PŘEVOD NA BYTE
	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	DataOutputStream dataOut = new DataOutputStream(byteOut);
	boolean operationCompleted = false;
	try {
            // Each writeUTF writes a two-byte length and then the bytes, so ("Praha", "LKPR")
            // becomes 2+5+2+4 = 13 bytes.
            dataOut.writeUTF(name);
            dataOut.writeUTF(code);
            byte[] recordData = byteOut.toByteArray();
	    mainStore.addRecord(recordData, 0, recordData.length);
            operationCompleted = true;
	} catch (Exception error) {
	    error.printStackTrace();
	} finally {
	    try {
	        dataOut.close();
            } catch (Exception error) {
	    	error.printStackTrace();
	    }
	}
	return operationCompleted;
    }
    
    boolean openMainStore(String recordStoreName) {				//OTEVŘENÍ A VYTVOŘENÍ DATABÁZE
    	boolean operationSuccess = false;
    	try {
            // Passing true creates the store when it does not exist yet.
            mainStore = RecordStore.openRecordStore(recordStoreName, true);
            operationSuccess = true;
    	}  catch (Exception error) {
            error.printStackTrace();
    	}
    	return operationSuccess;
    }
    
    protected void closeMainStore() {						//ZAVŘENÍ DATABÁZE
        try {
	    mainStore.closeRecordStore();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    boolean deleteStore(String recordStoreName) {				//SMAŽTE DATABÁZI
    	boolean operationCompleted=false;
    	try {
            // A store must be closed before it can be deleted, which is why callers close it
            // first.
            RecordStore.deleteRecordStore(recordStoreName);
            operationCompleted = true;
    	} catch (Exception error) {
            error.printStackTrace();
      	}
    	return operationCompleted;
    }
    
    String readMainName(int index) {						//ČTEČKA NAZVŮ HLAVNÍ 
     	String name = null;
     	try {
            byte []data = mainStore.getRecord(index);
            DataInputStream din = new DataInputStream(
                new ByteArrayInputStream(data));
            name = din.readUTF();
     	} catch (Exception error) {
            error.printStackTrace();
    	}
    	return name;
    }
    
    String readMainCode(int index) {						//ČTEČKA KÓDŮ HLAVNÍ
     	String name = null;
     	String code = null;
     	try {
            byte []data = mainStore.getRecord(index);
            DataInputStream din = new DataInputStream(
                new ByteArrayInputStream(data));
            // The name is read and discarded only to move the stream past it to the code.
            name = din.readUTF();
            code = din.readUTF();
     	} catch (Exception error) {
            error.printStackTrace();
    	}
    	return code;
    }
    
    /**
     * Returns zero both for an empty store and when counting fails.
     */
    int getMainRecordCount() {							//POSTIHNĚTE KOLIK ZÁZNAMŮ
        int size = 0;
        try {
            size = mainStore.getNumRecords();
        } catch(Exception error) {
            error.printStackTrace();
        }
        return size;
    }

    boolean openBackupStore(String recordStoreName) {				//OTEVŘENÍ A VYTVOŘENÍ DATABÁZE
    	boolean operationSuccess = false;
    	try {
            backupStore = RecordStore.openRecordStore(recordStoreName, true);
            operationSuccess = true;
    	}  catch (Exception error) {
            error.printStackTrace();
    	}
    	return operationSuccess;
    }
    
    protected void closeBackupStore() {						//ZAVŘENÍ DATABÁZE
        try {
	    backupStore.closeRecordStore();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
    
    boolean deleteNamedStore(String recordStoreName) {				//SMAŽTE DATABÁZI
    	boolean operationCompleted=false;
    	try {
            RecordStore.deleteRecordStore(recordStoreName);
            operationCompleted = true;
    	} catch (Exception error) {
            error.printStackTrace();
      	}
    	return operationCompleted;
    }
    
    public boolean appendBackupRecord(String name, String code) {				//PŘIDÁNÍ ITEMU DO DATABÁZE + PŘEVOD NA BYTE
	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	DataOutputStream dataOut = new DataOutputStream(byteOut);
	boolean operationCompleted = false;
	try {
            dataOut.writeUTF(name);
            dataOut.writeUTF(code);
            byte[] recordData = byteOut.toByteArray();
	    backupStore.addRecord(recordData, 0, recordData.length);
            operationCompleted = true;
	} catch (Exception error) {
	    error.printStackTrace();
	} finally {
	    try {
	        dataOut.close();
            } catch (Exception error) {
	    	error.printStackTrace();
	    }
	}
	return operationCompleted;
    }

    String readBackupName(int index) {						//ČTEČKA NAZVŮ ZÁLOHY
     	String name = null;
     	try {
            byte []data = backupStore.getRecord(index);
            DataInputStream din = new DataInputStream(
                new ByteArrayInputStream(data));
            name = din.readUTF();
     	} catch (Exception error) {
            error.printStackTrace();
    	}
    	return name;
    }
    
    String readBackupCode(int index) {						//ČTEČKA KÓDŮ ZÁLOHY
     	String name = null;
     	String code = null;
     	try {
            byte []data = backupStore.getRecord(index);
            DataInputStream din = new DataInputStream(
                new ByteArrayInputStream(data));
            name = din.readUTF();
            code = din.readUTF();
     	} catch (Exception error) {
            error.printStackTrace();
    	}
    	return code;
    }
    
    int getBackupRecordCount() {							//POSTIHNĚTE KOLIK ZÁZNAMŮ
        int size = 0;
        try {
            size = backupStore.getNumRecords();
        } catch(Exception error) {
            error.printStackTrace();
        }
        return size;
    }
    
    boolean deleteRecord(int index_main) {
        openBackupStore("PocasiBAK");							//OTEVŘÍT ZÁLOHU
        int length = getMainRecordCount();						//ZJ. POČET ZÁZNAMŮ V HLAVNÍ
        // Record IDs start at 1, and this loop assumes they run 1..count with no gaps. A freshly
        // created store numbers its records from 1, and rebuilding keeps that true.
        i=1;
        while (i<=length) {
            // Example: with four records and index_main 2, the backup receives records 1, 3 and 4
            // as IDs 1, 2 and 3.
            if (i!=index_main) {							//KONTROLA INDEXU SMAZ.POLOŽKY
                    String name = readMainName(i);
                    String code = readMainCode(i);
                    appendBackupRecord(name, code);					//STAHOVÁNÍ VŠECH PRVKŮ HLAVNÍ MIMO TEN KTERÝ SE SMAŽE DO "ZÁLOHY..."
            }
            i=i+1;
        }
        // The main store is closed, deleted and recreated so that the copied records get new IDs
        // starting at 1 again. Record 3 from the example above becomes ID 2.
        closeMainStore();
        deleteStore("Pocasi");
        openMainStore("Pocasi");							//VYTVOŘ HLAVNÍ DATABÁZI
        length = getBackupRecordCount();						//ZISK POČTU ZÁZNAMŮ Z ZÁLOHY
        i=1;
        while (i<=length) {
            String name = readBackupName(i);
            String code = readBackupCode(i);
            // Copies in backup order, so the remaining records keep their relative order.
            appendMainRecord(name, code);						//A ZPĚT STÁHNOUT
            i=i+1;
        }
        closeBackupStore();
        // Removing the backup leaves nothing behind for the next call to reopen. The method
        // returns true even if a step inside failed.
        deleteNamedStore("PocasiBAK");
        return true;
    }
    
    /**
     * Replaces everything in the main store with six fixed entries, which receive IDs 1 to 6 in
     * the order written.
     */
    boolean populateDefaults()
    {
        closeMainStore();
        deleteStore("Pocasi");
        openMainStore("Pocasi");
        
        appendMainRecord("Praha", "LKPR");
        appendMainRecord("Ostrava", "LKMT");
        appendMainRecord("Brno", "LKTB");
        // "Holešov" has a character that takes two bytes in modified UTF-8, so its name part is
        // 2+8 bytes, not 2+7.
        appendMainRecord("Holešov", "LKHO");
        appendMainRecord("Karlovy Vary", "LKKV");
        appendMainRecord("Liberec", "LKLB");
        
        return true;
    }
}
