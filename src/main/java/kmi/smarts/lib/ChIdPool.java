package kmi.smarts.lib;

import java.util.Hashtable;

/**
 * Generates and stores unique identifiers for every channel in the system.
 * 
 * This class creates an array of hashtables.
 * A lookup table exists for each channel slot, keyed by digitizer name and channel number.
 */
public class ChIdPool
{
	/** The number of slots for channel numbers up to 2000. */
	private final static int NSLOTS = 600;
	
	/** The total number of slots; channel numbers above 2000 use the slots past NSLOTS. */
	private final static int TSLOTS = 750;

	/** The array of hashtables. */
	private static Hashtable[] _chTable = new Hashtable[TSLOTS];

	private static int _uniqIndex=0;
	
	/**
	 * Obtain the id data for a channel out of the pool.
	 * If the channel is not yet known, a new entry is added.
	 */
	public synchronized static ChIdData getIdData(String aDigitizerName, int aChNumber)
	{

		//Determine the index into the slot table
		int aChThreadSlot;
		// Channels 1-2000 wrap into slots 0-599, so channel 2000 uses slot 199. Above 2000 they
		// wrap into slots 600-749, so 2001 uses slot 601 and 2150 uses slot 600. Channel numbers
		// below 1 give a negative slot and an array index exception.
		if(aChNumber<=2000){
			aChThreadSlot = (aChNumber-1)%NSLOTS;
		}else{
			aChThreadSlot = ((aChNumber-2000)%(TSLOTS-NSLOTS)) + NSLOTS;
		}

		Hashtable aThreadTable = _chTable[aChThreadSlot];
		if (aThreadTable != null){
			//see if there is a name entry
			Object aNameEntry = aThreadTable.get(aDigitizerName + ".ch" + aChNumber);
			if(aNameEntry != null)
					return((ChIdData)aNameEntry);
		}
		
		//add a new channel
		return(add(aDigitizerName, aChNumber));
		
	}

	/** Add a new channel entry to the pool. */
	private synchronized static ChIdData add(String aDigitizerName, int aChNumber)
	{

		//Determine the index into the slot table
		int aChThreadSlot;
		// This must match the slot mapping in getIdData, or lookups will miss entries that were
		// added.
		if(aChNumber<=2000){
			aChThreadSlot = (aChNumber-1)%NSLOTS;
		}else{
			aChThreadSlot = ((aChNumber-2000)%(TSLOTS-NSLOTS)) + NSLOTS;
		}

		String aUniqStr = aDigitizerName + ".ch" + aChNumber;

		Hashtable aThreadTable = _chTable[aChThreadSlot];
		if (aThreadTable == null)
			aThreadTable = _chTable[aChThreadSlot] = new Hashtable();
		
		// The index is shared across all slots and counts up from 0. Because it is taken under the
		// class lock, no two entries get the same index.
		ChIdData aChIdData = new ChIdData(_uniqIndex++,aUniqStr);
		
		aThreadTable.put(aUniqStr, aChIdData);
		
		return(aChIdData);
		
	}

}
