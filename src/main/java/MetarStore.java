/*
 * Keeps a list of strings in a device record store, one writeUTF-encoded string per record, and
 * uses a second store only as scratch space. Records are addressed by record id from 1 up to the
 * count, so callers depend on the ids staying contiguous. After a deletion, removeRecord restores
 * that by copying the remaining records into the backup store, recreating the main store and
 * copying them back. Failures are reported by printing the stack trace and returning false, null
 * or 0 instead of throwing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class MetarStore
{
	public RecordStore mainStore;
	public RecordStore backupStore;
	
	/**
	 * Loop counter shared by the two copy passes in removeRecord.
	 */
	int recordIndex;
	
	/**
	 * Appends the string as a new record, whose id is one past the last id the store has issued.
	 */
	public boolean addMainRecord(String record)
	{
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		DataOutputStream oStream = new DataOutputStream(bStream);
		
		try
		{
			try
			{
				oStream.writeUTF(record);
				byte[] data = bStream.toByteArray();
				mainStore.addRecord(data, 0, data.length);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			try
			{
				oStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	
		return false;
	}
	
	boolean openMainStore(String name)
	{
		try
		{
			mainStore = RecordStore.openRecordStore(name, true);
			return true;
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	protected void closeMainStore()
	{
		try
		{
			mainStore.closeRecordStore();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	boolean deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
			return true;
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Reads the record with the given id; a missing id or a store that is not open yields null.
	 */
	String readMainRecord(int index)
	{
		try
		{
			byte[] data = mainStore.getRecord(index);
			DataInputStream iStream = new DataInputStream(new ByteArrayInputStream(data));
			
			return iStream.readUTF();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	int mainRecordCount()
	{
		try
		{
			return mainStore.getNumRecords();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	boolean openBackupStore(String name)
	{
		try
		{
			backupStore = RecordStore.openRecordStore(name, true);
			return true;
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	protected void closeBackupStore()
	{
		try
		{
			backupStore.closeRecordStore();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
		
	boolean deleteNamedStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
			return true;
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}

	public boolean addBackupRecord(String record)
	{
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		DataOutputStream oStream = new DataOutputStream(bStream);
		
		try
		{
			try
			{
				oStream.writeUTF(record);
				byte[] data = bStream.toByteArray();
				backupStore.addRecord(data, 0, data.length);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			try
			{
				oStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	
		return false;
	}
	
	String readBackupRecord(int index)
	{
		try
		{
			byte[] data = backupStore.getRecord(index);
			DataInputStream iStream = new DataInputStream(new ByteArrayInputStream(data));
			
			return iStream.readUTF();
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	int backupRecordCount()
	{
		try
		{
			return backupStore.getNumRecords();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	// rebuilds the main store without the given record, using a temporary backup store
	boolean removeRecord(int index)
	{
		openBackupStore("MetarBAK");
		String oneRecord = null;
		int totalRecords = mainRecordCount();
		
		// Every record except the one at index is copied, in order, into the scratch store.
		for (recordIndex = 1; recordIndex <= totalRecords; recordIndex++)
		{
			if (recordIndex != index)
			{
				addBackupRecord(readMainRecord(recordIndex));
			}
		}
		
		// The store is closed first because a record store cannot be deleted while it is open. A
		// newly created store numbers records from 1 again, so the copied records get ids 1 to
		// n-1. Deleting id 2 of 4, for example, moves records 1, 3 and 4 to ids 1, 2 and 3.
		closeMainStore();
		deleteStore("MetarDB");
		openMainStore("MetarDB");
		
		totalRecords = backupRecordCount();
		for (recordIndex = 1; recordIndex <= totalRecords; recordIndex++)
		{
			addMainRecord(readBackupRecord(recordIndex));
		}
		
		// The backup is closed before it is deleted for the same reason, so no scratch store
		// remains.
		closeBackupStore();
		deleteNamedStore("MetarBAK");
		return true;
	}
	
}
