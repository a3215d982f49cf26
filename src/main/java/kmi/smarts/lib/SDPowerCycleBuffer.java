package kmi.smarts.lib;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Vector;

import kmi.tools.UserMsg;

/**
 * Buffers SMARTSData records to be able to rewind a data stream by x seconds.
 */
public class SDPowerCycleBuffer
{
  /**
   * Records in arrival order, oldest at index 0; at most _size of them.
   */
  private Vector _buf = null;
  private int _size = 0;
  private int _getNextIndex = 0;
  private String _about = "unk";

  /** Constructor */
  public SDPowerCycleBuffer(int size)
  { 
    // With a size of 0, put throws ArrayIndexOutOfBoundsException from removeElementAt(0) on the
    // empty vector.
    _size = size; 
    _buf = new Vector(size);
  }
  
  /** Add a new element to the buffer. Manages the removal of old data as needed. */
  public void put(SMARTSData sdi)
  {
    if (_buf.size() >= _size)
    {
      // Removing the head shifts later records down by one, so the read index moves with them.
      _buf.removeElementAt(0);
      if (_getNextIndex > 0) _getNextIndex--;
    }
    _buf.add(sdi);
  }
  
  /** Get the next element in the list. */
  public SMARTSData getNext()
  {
    if (_getNextIndex >= _buf.size())
    {
      return null;
    }
    SMARTSData sdi = (SMARTSData)_buf.elementAt(_getNextIndex);
    _getNextIndex++;
    return sdi;
  }

  /** Clear the buffer and set 'next' to the start of the buffer. */
  public void clear()
  {
    _getNextIndex = 0;
    _buf.clear();
  }
  
  /**
   * Prepare this buffer for replay so that the next record returned starts at 
   * the start time of 'compareSDI' minus 'secs' seconds.
   * @param compareSDI The SDI record to compare the time with and thus check if 
   *                   we can realign with the buffer.
   * @param secs Seconds to go back to realign.
   * @return true if the buffer could be aligned.
   */ 
  public boolean alignTo(SMARTSData compareSDI, int secs)
  {
    boolean result = false;
    long currRefTime = compareSDI.getNominalStartTime();
    int numSDIs = _buf.size();
    // Set first so toString reports "empty" after the early return.
    _about = "empty";
    if (numSDIs == 0)
    {
      return false;
    }
    long buffEndTime = ((SMARTSData)_buf.elementAt(numSDIs-1)).getNominalStartTime();
    long buffStartTime = ((SMARTSData)_buf.elementAt(0)).getNominalStartTime();
    _about = "oldest=" + (new Date(buffStartTime)).toString() + ", "
            + "newest=" + (new Date(buffEndTime)).toString() + ", "
            + "curr=" + (new Date(currRefTime)).toString();
    
    // Make sure that the buffer end time is within 1 second of the current ref time
    // and also that the requested data is there.
    if ( (currRefTime-buffEndTime) <= 1000 && currRefTime > buffStartTime)
    {
      // E.g. curr 100000 ms, secs 5: checkTime 95000. An oldest record at 96000 replays the whole
      // buffer; otherwise some record must start at exactly 95000, or false is returned and the
      // read position is left as it was. secs*1000 is int arithmetic.
      long checkTime = currRefTime - secs*1000;
      if (checkTime < buffStartTime)
      {
        // Use whole buffer.
        _getNextIndex = 0;
        return true;
      }
      SMARTSData sdi;
      // Linear search the records for the record starting exactly at the check time.
      for (int i = 0; i < numSDIs; i++)
      {
        sdi = (SMARTSData)_buf.elementAt(i);
        if(sdi.getNominalStartTime() == checkTime)
        {
          _getNextIndex = i;
          result = true;
          break;
        }
      }
    }
    return result;
  }
  
  /** Write the currently buffered data to the filename indicated. */
  public void writeToDisk(String filename)
  {
    try (FileOutputStream fos = new FileOutputStream(filename))
    {
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      int numSDIs = _buf.size();
      for (int i = 0; i < numSDIs; i++)
      {       
        SMARTSData toNV = (SMARTSData)_buf.elementAt(i);
        oos.writeObject(toNV);
      }
      oos.flush();
      oos.close();
      fos.close();
    }
    catch (Exception ex)
    {
      // Errors are only logged; a partly written file may remain.
      UserMsg.error(ex.toString());
    }
  }
  
  /** Reads the object stream data from disk and fills the buffer. */
  public boolean readFromDisk(String filename)
  {
    try
    {
      // Cleared before the exists check, so a missing file leaves an empty buffer.
      clear();
      File f = new File(filename);
      if (!f.exists())
      {
        return false;
      }
      FileInputStream fis = new FileInputStream(filename);
      ObjectInputStream ois = new ObjectInputStream(fis);
      try
      {
        // Only EOFException ends the loop; any other exception returns false with the records read
        // so far kept.
        while(true)
        {
          // put applies the size limit, so a file with more records than _size keeps only the
          // newest _size.
          put((SMARTSData)ois.readObject());
        }
      }
      catch (EOFException eofe)
      {
        // End of stream reached
      }
      finally
      {
        ois.close();
        fis.close();
      }
      return true;
    }
    catch (Exception ex)
    {
      UserMsg.error(ex.toString());
      return false;
    }
  }
  
  /** Returns a verbose description of this object. */
  public String toString()
  {
    return _about;
  }
  
} // End of class
