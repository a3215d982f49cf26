package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;

import kmi.altus.SDSDataPacket;
import kmi.tools.ByteUtil;
import kmi.tools.RandomAccessStorageBase;
import kmi.tools.RandomAccessStorageFile;
import kmi.tools.RandomAccessStorageRAM;
import kmi.tools.UserMsg;

/**
 *
 * Class to implement SDS Ring Buffer for SMARTSModem
 */
public class AltusSDSRingBuffer
{
   // Instantiate the various parameters from the power-up defaults
   private int _seqNo = 0;
   private int _pktSeq = 0;
   private boolean _sdsRunState = false;
   private int _bufferSize = 0;
   private boolean _compress = false;

   // The buffer holding the data itself is a file or a RAM buffer
   private RandomAccessStorageBase _fp = null;

   private long _channelCount = 0;
   private long _packetSize = 0;
   private long _seqCount = 0;


   public AltusSDSRingBuffer()
   {
      _seqNo = 0;
      _pktSeq = 0;
      _sdsRunState = false;
   }


   public synchronized void reset()
   {
      _seqNo = 0;
   }


   /**
    * Returns the next sequence number. This number should be used with SDSDataPacket
    * @return Next sequence number
    */
   public synchronized int nextSeq()
   {
      return _seqNo++;
   }


   /**
    * Returns the next packet sequence number.
    * @return Next sequence number
    */
   public synchronized int nextPktSeq()
   {
      return _pktSeq++;
   }


   public synchronized void setRunState(boolean sdsRunState)
   {
      _sdsRunState = sdsRunState;
   }


   /**
    * Retrieves the current state of the ring buffer. Note that the buffer is always assumed
    * to be OFF if the size has been set to zero.
    * @return State of ring buffer
    */
   public boolean getRunState()
   {
      return _bufferSize <= 0 ? false : _sdsRunState;
   }


   /**
    * Indicates whether the SDS buffer is currently available
    * @return State of SDS buffer
    */
   public boolean getSDSBufferOK()
   {
      return _bufferSize > 0 && _fp != null ? true : false;
   }


   /**
    * Sets parameters for SDS ring buffer allocation. If the size is the same as current,
    * leaves the current one. If it differs, removes the old one first.
    * @param bufferSize Size of buffer
    * @param compress
    * @param bufferFileName
    */
   public synchronized void setParams(int bufferSize, boolean compress, String bufferFileName)
   {
      // Do not allow a buffer size of zero or less
      if (bufferSize <= 0)
         return;

      boolean recreate = false;

      // Allocate number of bytes (each buffer is 16k bytes)
      long nBytes = bufferSize * 16 * 1024;

      try
      {
         // Operate on a RAM buffer if no file name was given. Otherwise allocate to a file
         if (bufferFileName != null)
         {
            // Use the absolute path of the buffer file
            File f = new File(bufferFileName);
            bufferFileName = f.getAbsolutePath();

            if (f.exists())
            {
               if (nBytes != f.length())
               {
                  // Reallocation because size has changed. Remove the file first, then
                  // reallocate later
                  f.delete();
                  recreate = true;
                  UserMsg.log("SDS Ring Buffer deleted for recreation because size has changed");
               }
               else
                  _fp = new RandomAccessStorageFile(bufferFileName, nBytes);
            }
            else
               recreate = true;

            if (recreate)
               _fp = new RandomAccessStorageFile(bufferFileName, nBytes);

            // Store compression for use when packing data
            _bufferSize = bufferSize;
            _compress = compress;
         }
         else
         {
            _fp = new RandomAccessStorageRAM(nBytes);
            _bufferSize = bufferSize;
            _compress = compress;
         }
      }
      catch (IOException e)
      {
         _fp = null;
         UserMsg.error("SDS Ring Buffer: " + e.toString());
      }
   }


   /**
    * Builds an SDS data packet and stores it in the ring buffer
    *
    * @param freshData
    * @param serialNo
    * @param seqNo
    * @param channelNumber
    * @return The packet, or null if the buffer is unavailable or could not be written
    */
   public synchronized SDSDataPacket queue(SMARTSData freshData, int serialNo, int seqNo, int channelNumber)
   {
      // Create SDS compatible data packet
      SDSDataPacket sdsPacket = new SDSDataPacket((int)_packetSize);

      // Set serial number, stream and sequence, data and CRC
      sdsPacket.setSerialNo(serialNo);
      sdsPacket.setStreamAndSeq(channelNumber, seqNo);
      sdsPacket.setCompression(_compress);
      sdsPacket.setDataAndTime(freshData.getStartTime(), freshData.getSamples(), freshData.getNSamples());
      sdsPacket.setCRC();

      // Save the packet in the ring buffer
      if (getSDSBufferOK())
      {
         try
         {
            byte[] b = new byte[2];
            ByteUtil.stuff2ByteInt(sdsPacket.getDataLen(), b, 0);

            _fp.seek(getRecordOffset(seqNo, channelNumber));

            _fp.write(b, 0, 2);
            _fp.write(sdsPacket.getBuf(), 0, sdsPacket.getDataLen());
         }
         catch (IOException e)
         {
            return null;
         }
      }
      else
         sdsPacket = null;

      return sdsPacket;
   }


   /**
    *
    * @param seqNo
    * @param channelNumber
    * @return The stored packet, or null if none is available
    */
   public synchronized SDSDataPacket dequeue(int seqNo, int channelNumber)
   {
      // Get packet from ring buffer, if it's available
      SDSDataPacket sdsPacket = null;
      if (getSDSBufferOK())
      {
         try
         {
            byte[] b = new byte[2];
            _fp.seek(getRecordOffset(seqNo, channelNumber));
            _fp.read(b, 0, 2);

            int len = ByteUtil.toInt2(b, 0);
            if (len > 0)
            {
               b = new byte[len];
               _fp.read(b, 0, len);

               sdsPacket = new SDSDataPacket(b, 0x8b);
            }
         }
         catch (IOException e)
         {
            return null;
         }
      }

      return sdsPacket;
   }


   /**
    *
    * @param nSamples
    * @param nChannels
    * @return false if no buffer size has been set
    */
   public boolean setRecordSize(int nSamples, int nChannels)
   {
      if (_bufferSize > 0)
      {
         _channelCount = nChannels;

         // Calculate fixed record size
         long nBytes = _bufferSize * 16 * 1024;
         _packetSize = 20 + (nSamples * 3) + 2;
         _seqCount = nBytes / (_packetSize * nChannels);
         return true;
      }
      else
         return false;
   }


   /**
    *
    * @param seqNo
    * @param channelNumber
    * @return Byte offset of the record in the ring buffer
    */
   public long getRecordOffset(int seqNo, int channelNumber)
   {
      return ((((long)seqNo % _seqCount) * _channelCount) + channelNumber) * _packetSize;
   }
}
