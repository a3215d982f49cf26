package kmi.smarts.lib;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import kmi.altus.AltusDirEntry;
import kmi.altus.AltusEmulationPacket;
import kmi.altus.AltusPacket;
import kmi.altus.AltusPacketException;
import kmi.altus.AltusParms;
import kmi.altus.EvtSummaryPacket;
import kmi.altus.ExtStatusPacket;
import kmi.altus.GenericEvent;
import kmi.altus.SDSDataPacket;
import kmi.altus.StatusPacket;
import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/*************************************************
 * Emulates the block mode operation of the ALTUS AQ.
 * Uses AltusEmulationPacket objects to manage packets.
 * Returns to the caller with the mode the connection should
 * switch to when command mode is requested, a modem timeout
 * occurs or the connection is lost.
 *************************************************/
public class AltusEmulatedBlockMode
{
	/** Logical return code indicating that the Egress connection
	 * should be set to block mode.  */
	public static final int BLOCKMODE = 1;

	/** Logical return code indicating that the Egress connection
	 * should be set to command mode.  */
	public static final int COMMANDMODE = 2;

	/** Logical return code indicating that the Egress connection
	 * should be set to modem mode.  */
	public static final int MODEMMODE = 3;

	/** AQ restart timeouot period in MilliSeconds. */
	final static int AQRESTARTTIME = 300000;	// 5 min

	/** Official Altus names for the time sources.  */
	private final int TIME_SRC_OTHER = -1;
	private final int TIME_SRC_RTC = 0;
	private final int TIME_SRC_KEYBOARD = 1;
	private final int TIME_SRC_GPS = 3;
	private final int TIME_SRC_TOE = 4;

	/** Dial on event. */
	private static final int DIAL_EVENT = 1<<0;
	/** Dial on check in. */
	private static final int DIAL_CHECKIN = 1<<1;
	/** Dial on alarm. */
	private static final int DIAL_ALARM = 1<<2;
	/** Dial on lost AC. */
	private static final int DIAL_LOSTAC = 1<<3;
	/** Dial on low battery. */
	private static final int DIAL_LOWBATTERY = 1<<4;
	/** dial on lost GPS time. */
	private static final int DIAL_LOSTGPS = 1<<5;
	/** Dial on temperature warning. */
	private static final int DIAL_TEMPERATURE = 1<<6;

	/** Call on low battery. */
	private static final int CALL_ON_LOWBATTERY = 1<<1;
	/** Call on lost AC. */
	private static final int CALL_ON_LOSTAC = 1<<2;
	/** Call on temperature warning. */
	private static final int CALL_ON_TEMPERATURE = 1<<3;
	/** Call on event. */
	private static final int CALL_ON_EVENT = 1<<4;
	/** Call on lost GPS time. */
	private static final int CALL_ON_LOSTGPS = 1<<5;
	/** Call on alarm. */
	private static final int CALL_ON_ALARM = 1<<6;

	/** Parent emulator. */
	AltusEmulatorBase _parent = null;

	/** DataConnection to emulate Altus DataConnection. */
	DataConnection _altusDataCon = null;

	/** Egress transmission thread. */
	BlockTxWorker _blkTxWorker = null;

	/** Status transmission thread. */
	StatusWorker _statusWorker = null;

	/** Altus DRM style buffer manager, thread safe. */
	AltusSDSRingBuffer _sdsRingBuffer = null;

	/** Queue of ACK status and param packets to send, thread safe. */
	Vector _packetVector = null;

	/** Number of physical Channels. */
	int _nChannels = 0;

	/** Number of streaming Channels. */
	int _strChannels = 0;

	/** Mode 2 retry limit and count of SDS packets sent. */
	int _mode2retry = 0;
	AtomicInteger _mode2Counter = new AtomicInteger();

	/** Ram buffer size. */
	int _bufSize = 0;

	/** Whether to compress. */
	boolean _compress = true;

	String[] _digitizerNames = null;
	String[] _channelIDs = null;
	int[] _channelNumbers = null;

	/** Serial no. (aka ID) of the AQ. */
	int _serialNo = 0;

	/** AQ state flags for block mode status.
	 * State flags.  Bit settings:
	 * b0 | Aq state     | 0 = running all modules
	 *    |              | 1 = idle
	 * b1 | Trigger state| 0 = no output groups ON
	 *    |              | 1 = one or more output groups ON
	 */
	int _triggerState = 0; // AQ state flag for state, default no trig

	/** Approximates an Altus in idle state.
	 *    1 = idle
	 *
	 * _aqState is read merged into _triggerState
	 * for inclusion in the status packet.
	 */
	int _aqState = 1;

	/** Sequence number for message packets. */
	int _msgSeq = 0;

	/** Toss a number of SDS packets on trig/detrig.  */
	int _sdsToss = 0;

	/** Dial-up modem flags. */
	boolean _modemEnable = false;
	int _dialMask = 0;
	String _modemSetupCmd = null;
	String _modemDialCmd = null;
	String _modemHangupCmd = null;
	String _phNumber1 = null;
	String _phNumber2 = null;
	int _connectWait = 0;
	int _retryCount = 0;
	int _retryDelayS = 0;
	int _maxDelayM = 0;
	boolean _callCompletion = true;
	boolean _dailyCheckin = false;
	boolean _restartToLoadNewParams = false;
	int _dailyCKITime = 0;	// minutes past midnight
	int _dailyCKIDays = 0;	// repeat i.e. 0 = once a day

	ArrayList _openDir = null;		//directory list
	int _dirIndex = 0;				//next entry in _openDir to send
	BufferedInputStream _openFile = null;

	//state for data transfers
	byte[] _transmitData = null;	//next data to send
	int _lastSeqNo = -1;		//last transfer
	int _nTxRead = 0;			//last amount read
	int _txSize = 256;			//requested amount to send
	int _txRetry = 4;			//number of times to retry transmit
								//of a particular size before reducing size

	int _maxSPS = 0;

	String _reqFile = null; //name of the file being transferred

	int _dynamicPackets = 2;

	public AltusEmulatedBlockMode(AltusEmulatorBase parent,
					DataConnection altusDataCon)
	{
		_parent = parent;
		_altusDataCon = altusDataCon;

		_packetVector = new Vector();

		//create a Altus DRM style SDS Ring Buffer
		_sdsRingBuffer = new AltusSDSRingBuffer();
	}

	/*************************************************
	 * Monitors this block mode connection, forwards packets to workers.
	 * @return int Logical mode of Egress connection at the time of exit.
	 *     BLOCKMODE, COMMANDMODE, or MODEMMODE.
	 *************************************************/
	public int monitor()
	{
		//Connect to Receiver
		try
		{
			if(!_altusDataCon.isConnected())
				_altusDataCon.connect();
		}
		catch(Exception e)
		{
			//dont care where exception came from, just wait
			//until next time around to try again
			Misc.sleep(2000);
			return(BLOCKMODE);
		}

        BufferedInputStream in =
            new BufferedInputStream(_altusDataCon.getInputStream());

        _blkTxWorker = new BlockTxWorker(this);
		_statusWorker = new StatusWorker(this);

		_sdsToss = 0;

		AltusEmulationPacket packet = null; //Altus packet
		byte[] data;						//Altus packet data
		long offset;						//utc offset

		_openDir = null;
		_dirIndex = 0;
		closeOpenFile();

        while(!_parent.isQuit()
				&& !AltusEmulatorBase.isShutdownPending())
        {
			//packets are only handled while the emulator is enabled
			if(!_parent.isEnabled())
				continue;

			//Get Packet
        	try
        	{
	           	packet = new AltusEmulationPacket(in);
        	}
        	catch(AltusPacketException apxE)
        	{
				if(apxE.getMessage().equals("Command mode."))
				{
					_blkTxWorker.gracefulExit();
					_statusWorker.gracefulExit();
					return(COMMANDMODE);
				}
				else if(_modemEnable
					&& apxE.getMessage().equals("Packet timeout."))
				{
					//AltusEmulationPacket does not consider Modem mode so
					//if exception timeout here, we assume we are in Modem
					//mode.
					_blkTxWorker.gracefulExit();
					_statusWorker.gracefulExit();
					return(MODEMMODE);
				}
				else if(!_modemEnable
						&& apxE.getMessage().equals("Packet timeout.")
						&& !_altusDataCon.isConnected())
				{
					_blkTxWorker.gracefulExit();
					_statusWorker.gracefulExit();
					return(BLOCKMODE);
				}

				continue;
        	}
        	catch(IOException ioE)
        	{
				//the connection must be broken, leave so the caller
				//can retry an open.
            	UserMsg.debug(_parent.getName() + ": " + ioE.getMessage());
				_altusDataCon.disconnect();
            	break;
        	}

			//parse packet
			int aqID = packet.getSourceId();

			switch(packet.getTypeCode())
			{
				//Altus Hello, informs AQ we are here.  First packet sent
				//to the AQ when we switch to manual mode.  Also a keep alive.
				case 1:
					_restartToLoadNewParams = false;
					sendParameterPacket(packet.getSeqNo(), 0, aqID);
					break;

				//Altus Set Parameters info.
				case 2:
					_restartToLoadNewParams = false;
					if(SMARTSUtil.iAmARockOrTSA()
						&& processNewParams(packet))
					{
						sendAckPacket(packet.getSeqNo(), 0, aqID, 2, 1);
						_restartToLoadNewParams = true;
					}
					else
					{
						sendAckPacket(packet.getSeqNo(), 0, aqID, 2, 0);
					}
					break;

				//Status requested.
				case 3:
					//send response
					sendStatusPacket(packet.getSeqNo(), 0, aqID);
					break;

				//directory listing
				case 4:
					//send response
					if(_openDir != null)
					{
						int count = _openDir.size() - _dirIndex;
						offset = utcOffset();
						if(count > 0)
						{
							if(count > 10) count = 10;
							//22 bytes per directory entry
							byte[] newData = new byte[count * 22];
							int pos = 0;
							for(int i=0; i<count; i++)
							{
								AltusDirEntry entry = (AltusDirEntry)_openDir.get(_dirIndex++);
								entry.setCreationTime(entry.getCreationTime() + offset);
								System.arraycopy(entry.getData(), 0, newData, pos, 22);
								pos += 22;
							}

							sendPacket(new AltusEmulationPacket(
								(byte)0x84,
								(byte)packet.getSeqNo(),
								0, aqID, newData.length, newData));
							break;
						}
					}
					//end of entries
					sendPacket(new AltusEmulationPacket(
						(byte)0x84,
						(byte)packet.getSeqNo(),
						0, aqID, 0, null));
					_openDir = null;
					_dirIndex = 0;
					break;

				//get data
				case 5:
					//transmit the next block of the open file
					if(_openFile != null)
					{
						//see if last packet was lost, by checking if previous
						//packet number is the one we received
						if(_lastSeqNo == packet.getSeqNo()
								&& _txSize > 256
								&& --_txRetry <= 0)
						{
							//lets try once smaller, give up and quit on error
							try
							{
								_openFile.reset();
								_transmitData = null; //redo buffer
								_txSize = _txSize >> 1; ///2
								_txRetry = 4;
								_lastSeqNo = -1;
							}
							catch(IOException ioE)
							{
								closeOpenFile();
								break;
							}
						}
						if(_lastSeqNo != packet.getSeqNo())
						{
							_txRetry = 4;
							//we have a file, prepare data
							if(_transmitData == null)
								_transmitData = new byte[_txSize];
							try
							{
								_openFile.mark(4096); //want to reset to start of buffer
								_nTxRead = _openFile.read(_transmitData);
								if(_nTxRead < _transmitData.length)
								{
									//end of file
									if(_nTxRead < 0)
										closeOpenFile();
									else
									{
										if(_openFile != null)
										{
											try
											{
												_openFile.close();
											}
											catch(IOException e) {}
										}
									}
									// The End
									AltusEmulatorBase.clearArchive(_reqFile);
								}
								_lastSeqNo = packet.getSeqNo();
							}
							catch(IOException ioE)
							{
								//bad news, quit this
								closeOpenFile();
							}
						}
					}
                    sendPacket(
						new AltusEmulationPacket(
							(byte)0x85,
							(byte)packet.getSeqNo(),
							0, aqID,
							_nTxRead, _transmitData));
					break;

				//clear records / clear archive
				case 6:
				case 18:
				{
					//make sure we have no files open
					closeOpenFile();
					String src = new String(packet.getData()).trim();
					src = AltusEmulatorBase.evtMapping(src);
					if(src != null)
					{
						File f = new File(src);
						if(!f.exists())
						{
							int findex = src.lastIndexOf('\\');
							if(findex < 0) findex = src.lastIndexOf('/');
							if(findex >= 0)
							{
								String fname = src.substring(findex + 1);
								src = src.substring(0, findex + 1);
								src += "_" + fname;
							}
							else
								src = "_" + src;
						}
						f = new File(src);
						if(f.exists())
						{
							if(f.isDirectory())
							{
								if(f.listFiles().length == 0)
									f.delete();
							}
							else
								f.delete();
						}
					}
                    sendAckPacket(packet.getSeqNo(), 0, aqID, packet.getTypeCode(), 1);
				}
				break;

				case 8:
                    sendPacket(
						new AltusEmulationPacket(
							(byte)0x88,
							(byte)packet.getSeqNo(),
							0, aqID, packet.getDataLen(),
							packet.getData()));
					break;

				case 10:
				{
					if(_parent.aqRestart() != null)
					{
						if(_restartToLoadNewParams)
						{
							//install the new config jar and restart
							String from = System.getProperty("user.dir") + File.separatorChar + "mconfig";
							String fromJar = from + File.separatorChar + "config.jar";

							String to = System.getProperty("user.dir") + File.separatorChar + "injar";
							String toJar = to + File.separatorChar + "ftpconfig.jar";
							try
							{
								FileUtil.copy(fromJar, toJar);
								sendAckPacket(packet.getSeqNo(), 0, aqID, 10, 1);
								UserMsg.log(_parent.getName()
											+ ": Updated Parameteters, system will now restart");

								Parameters p = new Parameters();
								p.setValue("Argc", "2");
								p.setValue("Argv0", "UPDATE");
								p.setValue("Argv1", "VALIDATION");
								SMARTSModule.broadcast(p);
								break;
							}
							catch(IOException ioE)
							{
								UserMsg.error(_parent.getName()
											+ ": " + ioE.toString());
							}
						}
						_parent.aqRestart().setTime(0);
					}
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 10, 1);
				}
				break;

				case 11:
					if(_parent.aqRestart() != null)
						_parent.aqRestart().setTime(System.currentTimeMillis()
													+ AQRESTARTTIME);
					else
						_parent.newAqRestart(AQRESTARTTIME);
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 11, 1);
					break;

				//open directory
				case 12:
				{
					//make sure we have no files open
					closeOpenFile();
					String src = new String(packet.getData()).trim();
					_openDir = new ArrayList();
					_dirIndex = 0;
					File f = null;
					src = AltusEmulatorBase.evtMapping(src);
					if(src != null)
						f = new File(src);
					if(f == null || !f.exists())
					{
	                    sendAckPacket(packet.getSeqNo(), 0, aqID, 12, 0);
		                    break;              //no such file or directory
					}
					if(f.isDirectory())
					{
						File parent = f.getParentFile();
						if(parent != null)
							_openDir.add(dirEntry(parent, ".."));	//parent directory first

						File[] files = f.listFiles();
						for(int i=0; i<files.length; i++)
						{
							f = new File(src + files[i].getName());
							_openDir.add(dirEntry(files[i], files[i].getName()));
						}

					}
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 12, 1);
				}
				break;

				//close directory
				case 13:
					closeOpenFile();
					_openDir = null;
					_dirIndex = 0;
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 13, 1);
					break;

				//get data by name
				case 14:
				{
					//make sure we have no files open
					closeOpenFile();

					_reqFile = new String(packet.getData()).trim();
					_reqFile = AltusEmulatorBase.evtMapping(_reqFile);
					if(_reqFile != null)
					{
						File f = new File(_reqFile);
						if(!f.exists())
						{
							int findex = _reqFile.lastIndexOf('\\');
							if(findex < 0) findex = _reqFile.lastIndexOf('/');
							if(findex >= 0)
							{
								String fname = _reqFile.substring(findex + 1);
								String dirname = _reqFile.substring(0, findex + 1);
								_reqFile = dirname + "_" + fname;
							}
							else
								_reqFile = "_" + _reqFile;
						}
						try
						{
							_openFile = new BufferedInputStream(
									new FileInputStream(_reqFile));
		                    sendAckPacket(packet.getSeqNo(), 0, aqID, 14, 1);
							break;
						}
						catch(FileNotFoundException fnfE) {}
					}
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 14, 0);
				}
				break;

				//Abort
				case 15:
					closeOpenFile();
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 15, 1);
					break;

				//change directory
				case 20:
				{
					//make sure we have no files open
					String dir = null;
					closeOpenFile();
					dir = new String(packet.getData()).trim();
					dir = AltusEmulatorBase.evtMapping(dir);
					boolean good = false;
					if(dir != null)
					{
						File testDir = new File(dir);
						if(testDir.isDirectory())
						{
							if(!dir.endsWith("" + File.separatorChar))
								dir += File.separatorChar;
							AltusEmulatorBase._chDir = dir;
							good = true;
						}
					}
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 20,
                                  good ? 1 : 0);
				}
				break;

				//calibrate SNS
                case 21:
				{
					Parameters parms = new Parameters();
					parms.setValue("Argc", "1");
					parms.setValue("Argv0", "SNSCAL");
					SMARTSModule.broadcast(parms);
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 21, 1);
                }
                break;

				//Altus PWD
				case 22:
				{
					//make sure we won't send file we have that is open
					closeOpenFile();
					byte[] d = null;
					int len = 0;
					String cwd = AltusEmulatorBase.evtMapping(".");
					if(cwd != null)
					{
						len = cwd.getBytes().length;
						d = new byte[len + 1];
						byte[] temp = cwd.getBytes();
						for(int i=0; i<len; i++)
							d[i] = temp[i];
	                    sendPacket(new AltusEmulationPacket(
	                            (byte)0x96,
	                            (byte)packet.getSeqNo(), 0, aqID, d.length, d));
					}
					else
					{
	                    sendAckPacket(packet.getSeqNo(), 0, aqID, 22, 0);
					}
				}
				break;

				//keyboard trigger on
				case 24:
				{
					int result = 0;
					if(_parent.aqRestart() == null && !_parent.isTriggered())
					{
						Parameters parms = new Parameters();
						parms.setValue("Argc", "2");
						parms.setValue("Argv0", "KBTRI");
						parms.setValue("Argv1", "7200");
						SMARTSModule.broadcast(parms);
						result = 1;
					}
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 24, result);
				}
				break;

				//keyboard trigger off
				case 25:
				{
					int result = 0;
					if(_parent.aqRestart() == null && _parent.isTriggered())
					{
						Parameters parms = new Parameters();
						parms.setValue("Argc", "2");
						parms.setValue("Argv0", "KBTRI");
						parms.setValue("Argv1", "1");
						SMARTSModule.broadcast(parms);
						result = 1;
					}
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 25, result);
				}
				break;

				//event summary of a named file
				case 27:
				{
					String src = new String(packet.getData()).trim();
					src = AltusEmulatorBase.evtMapping(src);
					if(src != null)
					{
						if(!new File(src).exists())
						{
							int findex = src.lastIndexOf('\\');
							if(findex < 0) findex = src.lastIndexOf('/');
							if(findex >= 0)
							{
								String fname = src.substring(findex + 1);
								src = src.substring(0, findex + 1);
								src += "_" + fname;
							}
							else
								src = "_" + src;
						}
						if(new File(src).exists()
							&& sendSummaryPacket(packet.getSeqNo(), 0, aqID, src))
							break;
					}
                    sendAckPacket(packet.getSeqNo(), 0, aqID, 27, 0);
				}
				break;

				//filter here, extended altus interface
				case 30:
					//send response
					sendExtStatusPacket(packet.getSeqNo(), 0, aqID);
					break;

				//Data over connection stream block unrequested.
				case 32:
					switch(packet.getData()[0])
					{
						case 0: // idle
							_sdsRingBuffer.setRunState(false);
		                    sendAckPacket(packet.getSeqNo(), 0, aqID, 32, 1);
							break;
						case 1: //start/continue
							_sdsRingBuffer.setRunState(true);
							_mode2Counter.set(0);
		                    sendAckPacket(packet.getSeqNo(), 0, aqID, 32, 1);
							break;
						case 2: //continue, reset counter
							_mode2Counter.set(0);
		                    sendAckPacket(packet.getSeqNo(), 0, aqID, 32, 1);
							break;
						case 3: //new start with empty buffer
							synchronized(_packetVector)
							{
								_packetVector.clear();
								_sdsRingBuffer.reset();
							}
							_mode2Counter.set(0);
		                    sendAckPacket(packet.getSeqNo(), 0, aqID, 32, 1);
							break;
						default:
							break;
					}
					break;

				// Data over connection stream block pacing
				case 33:

					if(!_sdsRingBuffer.getRunState())
					{
						sendAckPacket(packet.getSeqNo(), 0, aqID, 33, 0);
					}
					else
					{
						data = packet.getData();

						int index = ByteUtil.toInt4(data, 0);
						int blocks = ByteUtil.toInt1(data, 4);
						int sendStatus = ByteUtil.toInt1(data, 5);

						if(sendStatus == 2)
							_sdsToss = 6; // drop another 6 then resume

						SDSDataPacket pkt =
							_sdsRingBuffer.dequeue(index, blocks);

						if(!_sdsRingBuffer.getRunState())
							break;

						if(pkt != null)
						{
							sendPacket(new AltusEmulationPacket(
									(byte)0x8B,
									(byte)packet.getSeqNo(), 0, aqID,
									pkt.getDataLen(), pkt.getBuf()));
							//count number we have sent
							_mode2Counter.incrementAndGet();
						}

					}
					break;

				default:
					break;
			}
		}

		_blkTxWorker.gracefulExit();
		_statusWorker.gracefulExit();
		return(BLOCKMODE);
	}

	/************************************************
	 * Starts or stops sending of SDS packets.
	 * @param state true to run
	 ************************************************/
	void sdsRun(boolean state)
	{
		_sdsRingBuffer.setRunState(state);
	}

	/************************************************
	 * Sample data stream from emulator, interface to
	 *   Altus Data Stream Protocol. Thread Safe.
	 * Pass parameters to Ring Buffer
	 * @param bufferSize number of 16 KiB buffers
	 * @param retry mode 2 retry limit
	 * @param compression whether to compress
	 * @param file file backing the ring buffer
	 ************************************************/
	void sdsParams(int bufferSize, int retry, boolean compression, String file)
	{
		_mode2retry = retry;
		_bufSize = bufferSize;
		_compress = compression;
		_sdsRingBuffer.setParams(bufferSize, compression, file);
	}

	/************************************************
	 * Stores the dial-up modem settings reported in
	 * the parameter packet.
	 ************************************************/
	void modemParams(	boolean modemEnable, int dialMask,
						boolean callCompletion,
						String 	modemSetupCmd,
						String 	modemDialCmd,
						String 	modemHangupCmd,
						String 	phNumber1,
						String 	phNumber2,
						int 	connectWait,
						int 	retryCount,
						int 	retryDelayS,
						int 	maxDelayM,
						boolean	dailyCheckin,
						int 	dailyCKITime, // minutes past midnight
						int 	dailyCKIDays)
	{
		_modemEnable = modemEnable;
		_dialMask = dialMask;
		_callCompletion = callCompletion;
		_modemSetupCmd = modemSetupCmd;
		_modemDialCmd = modemDialCmd;
		_modemHangupCmd = modemHangupCmd;
		_phNumber1 = phNumber1;
		_phNumber2 = phNumber2;
		_connectWait = connectWait;
		_retryCount = retryCount;
		_retryDelayS = retryDelayS;
		_maxDelayM = maxDelayM;
		_dailyCheckin = dailyCheckin;
		_dailyCKITime = dailyCKITime;
		_dailyCKIDays = dailyCKIDays;
	}

	void bmParams(int dynamic)
	{
		_dynamicPackets = dynamic;
	}

	/************************************************
	 * Pass the sample rate and record size to ring buffer for length
	 * @param sps sample rate
	 * @param nChannels number of physical channels
	 * @param strChannels number of streaming channels
	 ************************************************/
	boolean sdsRecordSizes(int sps, int nChannels, int strChannels)
	{
		_nChannels = nChannels;
		_strChannels = strChannels;
		_maxSPS = sps;
		return(_sdsRingBuffer.setRecordSize(sps, strChannels));
	}

	void setDigitizerNames(String[] names)
	{
		_digitizerNames = names;
	}

	void setChannelIDs(String[] chIDs)
	{
		_channelIDs = chIDs;
	}

	void setChannelNums(int[] chNums)
	{
		_channelNumbers = chNums;
	}

	boolean sdsBufferOK()
	{
		return(_sdsRingBuffer.getSDSBufferOK());
	}

	/*************************************************
	   Implementation specific
	************************************************/
	protected static class StatusWorker extends Thread
	{
		private final AltusEmulatedBlockMode owner;

		//thread logic
		private boolean _isrunning;
		private Object _statusSync;
		private long baseTime;
		private boolean regularStatus;

		public StatusWorker(AltusEmulatedBlockMode parent)
		{
			owner = parent;
			_isrunning = true;
			_statusSync = new Object();
			baseTime = 0;
			regularStatus = true;
			start();
		}

		//Thread virtual functions.
		public void run()
		{
			mainLoop();
		}

		public void gracefulExit()
		{
			_isrunning = false;
			synchronized(_statusSync)
			{
				_statusSync.notify();
			}
		}

		//Main loop , done so that construct and start thread can
		//block waiting on stuff.
		private void mainLoop()
		{
			baseTime = System.currentTimeMillis();

			while(!owner._parent.isQuit()
						&& !AltusEmulatorBase.isShutdownPending()
						&& _isrunning)
	        {
				synchronized(_statusSync)
				{
		        	try
	        		{
						_statusSync.wait(10000);
					}
	        		catch(InterruptedException x)
					{
						//whatever was woken up for, its ok
					}

					if(System.currentTimeMillis() - baseTime > 120000)
					{
						if(_isrunning && owner._sdsRingBuffer.getRunState())
						{
							if(regularStatus)
							{
								owner.sendStatusPacket(
										owner._sdsRingBuffer.nextPktSeq(), 0, 0);
								regularStatus = false;
							}
							else
							{
								owner.sendExtStatusPacket(
										owner._sdsRingBuffer.nextPktSeq(), 0, 0);
								regularStatus = true;
							}
						}
						baseTime = System.currentTimeMillis();
					}
				}
			}
		}
	}

	protected static class BlockTxWorker extends Thread
	{
		private final AltusEmulatedBlockMode owner;

		//thread logic stuff
		private boolean _isrunning;
		OutputStream _out;

		public BlockTxWorker(AltusEmulatedBlockMode parent)
		{
			owner = parent;
			_isrunning = true;
			_out = null;
			start();
		}

		//Thread virtual functions.
		public void run()
		{
			mainLoop();
		}

		public void gracefulExit()
		{
			_isrunning = false;
			synchronized(owner._packetVector)
			{
				owner._packetVector.notify();
			}
		}

		//Main loop , done so that construct and start thread can
		//block waiting on stuff.
		private void mainLoop()
		{
			AltusEmulationPacket pkt = null;
			_out = owner._altusDataCon.getOutputStream();

			while(!owner._parent.isQuit()
						&& !AltusEmulatorBase.isShutdownPending()
						&& _isrunning)
	        {
				//wait on next packet
				synchronized(owner._packetVector)
				{
					if(owner._packetVector.size() == 0)
					{
						try
						{
							owner._packetVector.wait();
						}
						catch(InterruptedException x)
						{
							//whatever was woken up for, its ok
						}
					}

					if(_isrunning && owner._packetVector.size() > 0)
					{
						//have a packet, format it
						pkt = (AltusEmulationPacket)
							owner._packetVector.elementAt(0);
						owner._packetVector.removeElementAt(0);
					}
				}

				//send packet if any
				if(pkt != null)
				{
		        	try
		        	{
		        	 	writePacket(pkt);
	    			}
		        	catch(IOException e)
		        	{
		        	 	owner._altusDataCon.disconnect();
					}
					pkt = null;
				}
			}
		}

		private synchronized void writePacket(AltusEmulationPacket pkt)
			throws IOException
		{
			if(_out != null)
			{
				byte[] tx = pkt.prepForTx();
				_out.write(tx);
				_out.flush();
			}
		}
	}

	/*************************************************
	 * Builds a new configuration in the mconfig directory from the
	 * current config directory and the received Altus parameter packet,
	 * then packs it into mconfig/config.jar.
	 * @return true if the new configuration was built
	 *************************************************/
	boolean processNewParams(AltusEmulationPacket pkt)
	{
		String[] removeFiles =
	   	{
			"transient.cfg" , "persistent.cfg" , "smartsregistration.cfg"
		};
		String configDirectory =
				new String(System.getProperty("user.dir")
					+ File.separatorChar +"config");
		String mConfigDirectory =
				new String(System.getProperty("user.dir")
					+ File.separatorChar +"mconfig");
		String mConfigModules = mConfigDirectory + File.separatorChar + "modules";

		String digitizerDev = "dig1";
		String dataSourceName = "N/A";

		//delete an remake the mconfig directory
		rmdir(mConfigDirectory);
		File tf = new File(mConfigDirectory);
		if(!tf.exists())
			tf.mkdirs();

		//copy stuff directly to the mconfig directory
		try
		{
			copydir(configDirectory, mConfigDirectory, ".cfg", removeFiles);
			copydir(configDirectory, mConfigDirectory, ".tag", null);

			//do the module directory
			tf = new File(mConfigModules);
			tf.mkdirs();
			copydir(configDirectory + File.separatorChar + "modules",
					mConfigModules, ".cfg", null);

			//do the plugins (.lo's)
			tf = new File(mConfigDirectory+ File.separatorChar + "plugins");
			tf.mkdirs();
			copydir(configDirectory + File.separatorChar + "plugins",
					mConfigDirectory + File.separatorChar + "plugins",
					null, null);

			tf = new File(mConfigDirectory + File.separatorChar + "pluginlo");
			tf.mkdirs();
			copydir(configDirectory + File.separatorChar + "pluginlo",
					mConfigDirectory + File.separatorChar + "pluginlo",
					null, null);

			//module validation, load module category list
			Parameters moduleCategories
				= loadCategoryList(System.getProperty("user.dir")
									+ File.separatorChar + "modules.cfg");

			//quickly process the parms packet to get all we need to know
			AltusParms parms = new AltusParms(pkt);
			int sps = parms.getSampleRate();
			int numInstalledChan = parms.getInstalledChan();
			int nUsedChannels = parms.getUsedChannels();
			int nPhysicalChannels = parms.getMaxChannels();

			String[] triggerTypes = new String[numInstalledChan];
			String[] triggerFilterTypes = new String[numInstalledChan];

			for (int ix = 0; ix < numInstalledChan; ix++)
			{
				String triggerFilterType = "N/A";
				String triggerType = "N/A";
				switch (parms.getChannelTriggerFilterType(ix + 1))
				{
				case 0x00:
					triggerFilterType = "IIRAFilter";
					break;
				case 0x01:
					triggerFilterType = "CSMFilter";
					break;
				case 0x02:
					triggerFilterType = "IIRCFilter";
					break;
				default:
					break;
				}
				switch (parms.getChannelTriggerType(ix + 1))
				{
				case 0x00:
					triggerType = "ThresholdTrigger";
					break;
				case 0x01:
					triggerType = "STALTATrigger";
					break;
				}
				triggerFilterTypes[ix] = triggerFilterType;
				triggerTypes[ix] = triggerType;
			}

			boolean execPlugsToLayout = false;
			String channelVoterValue = null;
			Vector newLayoutList = new Vector();

			BufferedReader layoutIn =
				new BufferedReader(
						new FileReader(configDirectory + File.separatorChar + "layout.cfg"));
			BufferedWriter layoutOut =
				new BufferedWriter(
						new FileWriter(mConfigDirectory + File.separatorChar + "layout.cfg"));
			layoutOut.write("#"
					+ "./config/layout.cfg" + Misc.EOL);
			layoutOut.write("#" + new Date().toString() + Misc.EOL);

			for(;;)
			{
				String line = layoutIn.readLine();
				if(line == null)
					break;
				String data = line.trim();
				//skip comments and anything that does not start a block
				if(data.startsWith("#") || !data.startsWith("Type="))
					continue;

				StringTokenizer st1 = new StringTokenizer(data, "=");
				if(st1.countTokens() != 2
					|| !st1.nextToken().equals("Type"))
					continue;
				String type_name = st1.nextToken();
				String name = "N/A";
				String value = "N/A";

				line = layoutIn.readLine();
				if(line == null)
					break;
				data = line.trim();
				if(data.startsWith("#"))
					continue;
				StringTokenizer st2 = new StringTokenizer(data, "=");
				if(st2.countTokens() == 2)
				{
					if(st2.nextToken().equals("Name"))
					{
						name = st2.nextToken();
					}
					else
						break;
				}

				line = layoutIn.readLine();
				if(line == null)
					break;
				data = line.trim();
				if(data.startsWith("#"))
					continue;
				StringTokenizer st3 = new StringTokenizer(data, "=");
				if(st3.countTokens() == 2)
				{
					if(st3.nextToken().equals("SubscribesTo"))
					{
						value = st3.nextToken();
					}
					else
						break;
				}

				String mCat = moduleCategories.getValue(type_name, "N/A");

				//the voter subscribes to the generated channel triggers
				if(mCat.equalsIgnoreCase("VOTER"))
				{
					execPlugsToLayout = true;
					value = "";
					for (int ix = 0; ix < numInstalledChan; ix++)
					{
						if(value.length() != 0)
							value = value + " ";
						value = value + "_" + digitizerDev + "_"
							+ (ix + 1) + "_" + triggerTypes[ix] + "_Output";
					}
				}

				if(mCat.equalsIgnoreCase("CHANNELTRGFILTER")
						|| mCat.equalsIgnoreCase("CHANNELTRIGGER"))
				{
					//existing channel blocks are dropped and regenerated
					execPlugsToLayout = true;
					continue;
				}
				else if(mCat.equalsIgnoreCase("CHANNELEXTRACTOR"))
				{
					//remember what the extractors subscribe to
					channelVoterValue = value;
					continue;
				}
				else if(mCat.equalsIgnoreCase("CHANNELDATASOURCE"))
				{
					dataSourceName = name;
					//output the plug ins before the data source
					if(execPlugsToLayout)
					{
						for (int ix = 0; ix < numInstalledChan; ix++)
						{
							/**Trigger filter*/
							layoutOut.write("Type=" + triggerFilterTypes[ix] + Misc.EOL);
							layoutOut.write("Name=_" + digitizerDev + "_" + (ix + 1) + "_" + triggerFilterTypes[ix] + Misc.EOL);
							newLayoutList
								.add(
										new LayoutBlock(
											triggerFilterTypes[ix],
											"_" + digitizerDev + "_" + (ix + 1) + "_" + triggerFilterTypes[ix],
											"_" + digitizerDev + "_" + (ix + 1) + "_ChannelExtractor_Output"));
							layoutOut.write("SubscribesTo=_" + digitizerDev + "_"
									+ (ix + 1) + "_ChannelExtractor_Output" + Misc.EOL);
							layoutOut.newLine();

							//open the filter module config, read it if it
							//exists, and default its settle time
							String mPath = mConfigModules + File.separatorChar +
												"_" + digitizerDev + "_"
												+ (ix + 1) + "_" + triggerFilterTypes[ix] + ".cfg";

							ConfigFile cf = new ConfigFile(mPath);

							if(new File(mPath).exists())
								cf.read();

							if(cf.getValue("SamplesToSettle") == null)
							{
								cf.setValue("SamplesToSettle", "3000");
							}

							/**ChannelExtractor*/
							layoutOut.write("Type=ChannelExtractor" + Misc.EOL);
							layoutOut.write("Name=_" + digitizerDev + "_" + (ix + 1) + "_" + "ChannelExtractor" + Misc.EOL);
							newLayoutList.add(new LayoutBlock("ChannelExtractor",
										"_" + digitizerDev + "_" + (ix + 1) + "_ChannelExtractor", channelVoterValue));
							layoutOut
								.write("SubscribesTo=" + channelVoterValue + Misc.EOL);
							layoutOut.newLine();

							ConfigFile ecf =
								new ConfigFile(mConfigModules
										+ File.separatorChar + "_" + digitizerDev
										+ "_" + (ix + 1) + "_" + "ChannelExtractor.cfg");
							ecf.setValue("DigitizerId",  digitizerDev);
							ecf.setValue("ChannelNumber",  "" + (ix + 1));

							/**Trigger*/
							layoutOut.write("Type=" + triggerTypes[ix] + Misc.EOL);
							layoutOut.write("Name=_" + digitizerDev
									+ "_" + (ix + 1) + "_" + triggerTypes[ix] + Misc.EOL);
							newLayoutList.add(new LayoutBlock(triggerTypes[ix], "_"
									+ digitizerDev + "_" + (ix + 1) + "_" + triggerTypes[ix], "_"
									+ digitizerDev + "_" + (ix + 1) + "_" + triggerFilterTypes[ix]
									+ "_Output"));
							layoutOut.write("SubscribesTo=" + "_" + digitizerDev + "_"
								+ (ix + 1) + "_" + triggerFilterTypes[ix] + "_Output" + Misc.EOL);
							layoutOut.newLine();
						}
						execPlugsToLayout = false;
					}
				}

				//done digesting data, output the block
				newLayoutList.add(new LayoutBlock(type_name, name, value));
				layoutOut.write("Type=" + type_name + Misc.EOL);
				layoutOut.write("Name=" + name + Misc.EOL);
				layoutOut.write("SubscribesTo=" + value + Misc.EOL);
				layoutOut.newLine();
			}
			layoutIn.close();
			layoutOut.close();

			ConfigFile cf =
				new ConfigFile(mConfigDirectory
						+ File.separatorChar + "hardware.cfg");
			if((new File(mConfigDirectory + File.separatorChar + "hardware.cfg"))
					.exists())
			{
				cf.read();
			}
			cf.setDeferredWrite(true);

			//load the new data
			cf.setValue("Comment", parms.getComment());
			cf.setValue("SMARTSId",  parms.getStationID());
			cf.setValue("SiteId",  parms.getSiteID());
			cf.setValue("NChannels",  "" + numInstalledChan);
			for (int ix = 0; ix < numInstalledChan; ix++)
			{
				cf.setValue(ParamsList.tokenize(ParamsList.tokenize(
						"$sta$.ch$ch$.Id",
							"sta", _digitizerNames[ix]),
								"ch",
									"" + _channelNumbers[ix]),
						parms.getChannelID(ix + 1));

				cf.setValue(ParamsList.tokenize(ParamsList.tokenize(
						"$sta$.ch$ch$.NetworkCode",
							"sta", _digitizerNames[ix]),
								"ch",
									"" + _channelNumbers[ix]),
						parms.getChannelNetworkCode(ix + 1));

				cf.setValue(ParamsList.tokenize(ParamsList.tokenize(
						"$sta$.ch$ch$.LocationCode",
							"sta", _digitizerNames[ix]),
								"ch",
									"" + _channelNumbers[ix]),
						parms.getChannelLocationCode(ix + 1));

				cf.setValue(ParamsList.tokenize(ParamsList.tokenize(
						"$sta$.ch$ch$.OffsetNorth",
							"sta", _digitizerNames[ix]),
								"ch",
									"" + _channelNumbers[ix]),
						"" + parms.getChannelOffsetNorth(ix + 1));

				cf.setValue(ParamsList.tokenize(ParamsList.tokenize(
						"$sta$.ch$ch$.OffsetEast",
							"sta", _digitizerNames[ix]),
								"ch",
									"" + _channelNumbers[ix]),
						"" + parms.getChannelOffsetEast(ix + 1));

				cf.setValue(ParamsList.tokenize(ParamsList.tokenize(
						"$sta$.ch$ch$.OffsetUp",
							"sta", _digitizerNames[ix]),
								"ch",
									"" + _channelNumbers[ix]),
						"" + parms.getChannelOffsetUp(ix + 1));

				cf.setValue(ParamsList.tokenize(ParamsList.tokenize(
						"$sta$.ch$ch$.Altitude",
							"sta", _digitizerNames[ix]),
								"ch",
									"" + _channelNumbers[ix]),
						"" + parms.getChannelAltitude(ix + 1));

				cf.setValue(ParamsList.tokenize(ParamsList.tokenize(
						"$sta$.ch$ch$.Azimuth",
							"sta", _digitizerNames[ix]),
								"ch",
									"" + _channelNumbers[ix]),
						"" + parms.getChannelAzimuth(ix + 1));
			}
			cf.write();

			//find key interconnect, set number of votes to trigger
			LayoutBlock layoutBlock = null;
			String keyBlockName = moduleLookup(newLayoutList, moduleCategories, "INTERCONNECT");
			if(keyBlockName != null)
			{
				String mPath = mConfigModules + File.separatorChar + keyBlockName + ".cfg";
				cf = new ConfigFile(mPath);
				if(new File(mPath).exists())
					cf.read();
				cf.setValue("NetworkTriggerVotes",  "" + parms.getExternalVotes());
			}

			//find key Voter, set votes
			keyBlockName = moduleLookup(newLayoutList, moduleCategories, "VOTER");
			if(keyBlockName != null)
			{
				String mPath = mConfigModules + File.separatorChar + keyBlockName + ".cfg";
				cf = new ConfigFile(mPath);
				if(new File(mPath).exists())
					cf.read();
				cf.setValue("VotesToTrigger",  "" + parms.getInstrumentVotesToTrigger());
				cf.setValue("VotesToDetrigger",  "" + parms.getInstrumentVotesToDetrigger());
			}

			//pre and post event, update smarts info
			cf = new ConfigFile(mConfigDirectory + File.separatorChar + "smarts.cfg");
			if(new File(mConfigDirectory + File.separatorChar + "smarts.cfg").exists())
				cf.read();
			cf.setValue("PreEventSec",  "" + parms.getPreEvent());
			cf.setValue("PostEventSec",  "" + parms.getPostEvent());

			//min run time, update recorder
			keyBlockName = moduleLookup(newLayoutList, moduleCategories, "RECORDER");
			if(keyBlockName != null)
			{
				String mPath = mConfigModules + File.separatorChar + keyBlockName + ".cfg";
				cf = new ConfigFile(mPath);
				if(new File(mPath).exists())
					cf.read();
				cf.setValue("MinRunTime",  "" + parms.getMinRunTime());
			}

			//for trigger blocks
			for (int ix = 0; ix < numInstalledChan; ix++)
			{
				String mPath = mConfigModules + File.separatorChar + "_" + digitizerDev
						+ "_" + (ix + 1) + "_" + triggerTypes[ix] + ".cfg";

				cf = new ConfigFile(mPath);

				if(new File(mPath).exists())
					cf.read();

				cf.setValue("TriggerVotes",  "" + parms.getChannelVotes(ix + 1));
				cf.setValue("AlarmThreshold",  ""
						+ Misc.places(parms.getChannelAlarmThreshold(ix + 1) * 100.0, 3));
				if(triggerTypes[ix].equalsIgnoreCase("ThresholdTrigger"))
				{
					cf.setValue("TriggerThreshold",  ""
							+ Misc.places(parms.getChannelTriggerThreshold(ix + 1) * 100.0, 3));
					cf.setValue("DetriggerThreshold",  ""
							+ Misc.places(parms.getChannelDetriggerThreshold(ix + 1) * 100.0, 3));
				}
				else
				{
					cf.setValue("STALength",  ""
							+ Misc.places((double)parms.getChannelSTALength(ix + 1) / 10.0, 1));
					cf.setValue("LTALength",  ""
							+ parms.getChannelLTALength(ix + 1));
					cf.setValue("TriggerRatio",  ""
						+ Misc.places((double)parms.getChannelSTALTATriggerRatio(ix + 1) / 10.0, 1));
					cf.setValue("DetriggerPercent",  ""
						+ Misc.places(parms.getChannelSTALTADetriggerPercent(ix + 1), 1));
				}
			}

			//data relay block
			keyBlockName = moduleLookup(newLayoutList, moduleCategories, "DATARELAY");
			if(keyBlockName != null)
			{
				String mPath = mConfigModules + File.separatorChar + keyBlockName + ".cfg";
				cf = new ConfigFile(mPath);
				if(new File(mPath).exists())
					cf.read();
				cf.setValue("TXSize256",  "" + parms.getBuf256());
				cf.setValue("ModeTimeout",  "" + parms.getSdsTimeOut());
				cf.setValue("Compress",  boolString(parms.getSdsCompression()));
				boolean appropriateForSampleRate = false;
				int bufferSize = parms.getSdsBufferSize();
				int channels = parms.getSdsChannelMap();
				channels = (channels & parms.getChannelMap());
				int sdsSps = parms.getSdsSampleRate();
				if(bufferSize > 0
						&& channels != 0
						&& sdsSps == sps)
				{
					appropriateForSampleRate = true;
				}
				if(appropriateForSampleRate)
				{
					cf.setValue("Buffer",  "" + bufferSize);
					String chOut = "";
					for(int i=0; i<numInstalledChan; i++)
					{
						if((channels & (1<<i)) != 0)
						{
							if(chOut.length() > 0) chOut += ", ";
							chOut += digitizerDev + ":" + (i + 1);				//Altus uses 1,2,3...
						}
					}
					cf.setValue("Channels",  chOut);
				}
				else
				{
					cf.setValue("Buffer",  "" + 0);
					cf.setValue("Channels",  "*");	//all
				}
			    int modemFlags = parms.getModemFlags();
			    cf.setValue("ModemEnable", boolString(modemFlags & 1));
			    cf.setValue("OnEvent", boolString(modemFlags & CALL_ON_EVENT));
			    cf.setValue("OnAlarm", boolString(modemFlags & CALL_ON_ALARM));
			    cf.setValue("OnLostAC", boolString(modemFlags & CALL_ON_LOSTAC));
			    cf.setValue("OnLowBatt", boolString(modemFlags & CALL_ON_LOWBATTERY));
			    cf.setValue("OnLostGPS", boolString(modemFlags & CALL_ON_LOSTGPS));
			    cf.setValue("OnExtTemp", boolString(modemFlags & CALL_ON_TEMPERATURE));

				cf.setValue("ModemSetupCmd", parms.getModemInit());
				cf.setValue("ModemDialCmd", parms.getModemPrefix());
				cf.setValue("ModemHangupCmd", parms.getModemHangup());
				cf.setValue("PhoneNumber1", parms.getPhoneNumber(0));
				cf.setValue("PhoneNumber2", parms.getPhoneNumber(1));
				cf.setValue("ConnectWait", "" + parms.getModemWait());
				cf.setValue("RetryDelaySec", "" + parms.getModemPause());
				cf.setValue("RetryCount", "" + parms.getModemMaxDials());
				cf.setValue("MaxDelaySec", "" + parms.getModemExtendCall() * 60);
				cf.setValue("CallCompletion", boolString(parms.getModemCompleteCall()));
				cf.setValue("OnCheckin", boolString(parms.getDailyCheckin()));
				cf.setValue("DailyCKIDays", "" + parms.getDailyCkiDays());
				String cki = "";
			    int minutes = parms.getDailyCkiMinutes();
			    if(minutes < 10 * 60) cki += "0";
				cki += minutes/60 + ":";
				minutes = minutes%60;
			    if(minutes < 10) cki += "0";
				cki += "" + minutes;
				cf.setValue("DailyCKITime", cki);
			}

			//data source block
			//Disable Logical channels not in the maximum rate.
			ConfigFile phys =
				new ConfigFile(
						mConfigModules + File.separatorChar + dataSourceName + ".cfg");
			if(new File(mConfigModules + File.separatorChar + dataSourceName + ".cfg").exists())
				phys.read();
			phys.setDeferredWrite(true);
			phys.setValue("NDigitizerChannels",  "" + numInstalledChan);
			phys.setValue("NPhysicalChannels",  "" + numInstalledChan);
			//if sps is beyond the max we have on file in the digitizer file
			//update that too
			if(sps > phys.getInt("MaxSampleRate", 200))
				phys.setValue("MaxSampleRate",  "" + sps);

			String antiAliasTag = "N/A";
			switch(parms.getAntiAliasFilter())
			{
			case 0:
				antiAliasTag = "acausal";
				break;
			case 1:
				antiAliasTag =  "causal";
				break;
			default:
				break;
			}
			phys.setValue("FilterType" + sps, antiAliasTag);
			phys.setValue("UTCOffset",  "" + Misc.places(parms.getUTCOffset(), 2));
			String timeSrc = "N/A";
			switch(parms.getGpsMode())
			{
			case 0:
				timeSrc = "2-GPS Internal";
				break;
			case 0x01:
				timeSrc = "3-GPS External";
				break;
			case 0x02:
				timeSrc = "1-TOE";
				break;
			default:
				break;
			}
			phys.setValue("TimeSource", timeSrc);

			//set the requested channel stuff
			int chanMask = parms.getChannelMap();
			for(int ix = 0; ix < numInstalledChan; ix++)
			{
				if((chanMask & (1 << ix)) != 0)
				{
					phys.setValue("VCh" + (ix + 1),  "ch"
										+ (ix + 1) + " " + sps + "sps");
				}
				else
				{
					phys.setValue("VCh" + (ix + 1), "disabled");
				}
			}
			//clear the other channel requests
			for(int ix = numInstalledChan; phys.getValue("VCh" + (ix + 1)) != null; ix++)
			{
				phys.setValue("VCh" + (ix + 1), null);
			}

			//DFS only when enabled at a rate of 100 sps or less
			if(parms.getDFSBaudRate() == 3
				&& parms.getDFSChannelMap() != 0
				&& sps <= 100)
			{
				phys.setValue("DFS",  "" + sps + "sps");
			}
			else
			{
				phys.setValue("DFS",  "OFF");
			}

			phys.write();

			//remove modules that are no longer in the layout
            File f = new File(mConfigModules);
            if(f.exists() && f.isDirectory())
            {
                File[] flist = f.listFiles();
				boolean deleted;
                for(int i=0; i<flist.length; i++)
                {
					deleted = true;
                	String fname = flist[i].getName();
					for(int ii=0; ii<newLayoutList.size(); ii++)
					{
						layoutBlock = (LayoutBlock)newLayoutList.get(ii);
						if(fname.equals(layoutBlock.name() + ".cfg"))
						{
							deleted = false;
							break;
						}
					}
					if(deleted)
						(new File(mConfigModules + File.separatorChar + fname)).delete();
                }
            }

			//build config.jar from the mconfig directory
			String mainRoot = System.getProperty("user.dir");

			String configPath = mainRoot + File.separatorChar + "mconfig";
			//delete old jar
			String targetJar = configPath + File.separatorChar + "config.jar";
			f = new File(targetJar);
	   		f.delete();

			JarOutputStream out =
				new JarOutputStream(new FileOutputStream(targetJar));

			jardir(out, configPath, null, ".cfg", removeFiles);
			jardir(out, configPath + File.separatorChar + "pluginlo", "pluginlo", null, null);
			jardir(out, configPath + File.separatorChar + "plugins", "plugins", null, null);
			jardir(out, configPath + File.separatorChar + "modules", "modules", ".cfg", null);
			jardir(out, configPath, null, ".tag", null);

			out.close();

		}
		catch(IOException ioE)
		{
			UserMsg.debug(_parent.getName() + ": " + ioE.getMessage());
			return(false);
		}

		return(true);
	}

	public String boolString(boolean v)
	{
		return(v ? "true" : "false");
	}

	public String boolString(int v)
	{
		return(boolString(v != 0));
	}

	/************************************************
	 * Removes directories and files from the indicated path.
	 * @param dir to be removed
	 ************************************************/
	public void rmdir(String dir)
	{
		File f = new File(dir);
		if(f.exists())
		{
			if(f.isDirectory())
			{
				File[] files = f.listFiles();
				for(int i=0; i<files.length; i++)
				{
					String fname = files[i].getName();
					rmdir(dir + File.separatorChar + fname);
				}
				f.delete();
			}
			else
				f.delete();
		}
	}

	/************************************************
	 * Copies the files of one directory to another.
	 * @param from source path
	 * @param to destination path
	 * @param extToInclude only names with this ending, or null for all
	 * @param dirList names to skip, or null
	 * @throws IOException
	 ************************************************/
    public void copydir(String from,
						String to,
						String extToInclude,
						String[] dirList) throws IOException
    {
        File[] files = (new File(from)).listFiles();
        for(int i=0; i<files.length; i++)
        {
			String fname = files[i].getName();
			if(extToInclude == null || fname.endsWith(extToInclude))
			{
	            if(dirList != null)
				{
	                boolean skip = false;
	                for(int ii=0; ii<dirList.length; ii++)
	                {
	                    if(fname.equalsIgnoreCase(dirList[ii]))
	                    {
	                        skip = true;
	                        break;
	                    }
	                }
	                if(skip)
	                    continue;
				}

				FileUtil.copy(((from + File.separatorChar + fname)),
                    	    (to + File.separatorChar + fname));
			}
        }
    }

    public void jardir(JarOutputStream out,
						String dir,
						String entryStub,
						String extToInclude,
						String[] dirList) throws IOException
    {
        File[] files = (new File(dir)).listFiles();
        for(int i=0; i<files.length; i++)
        {
			String fname = files[i].getName();
			if(extToInclude == null || fname.endsWith(extToInclude))
			{
	            if(dirList != null)
				{
	                boolean skip = false;
	                for(int ii=0; ii<dirList.length; ii++)
	                {
	                    if(fname.equalsIgnoreCase(dirList[ii]))
	                    {
	                        skip = true;
	                        break;
	                    }
	                }
	                if(skip)
	                    continue;
				}

				String fromFile = dir + File.separatorChar + fname;
				String toFile = fname;
				if(entryStub != null)
					toFile = entryStub + "/" + toFile;

                // Add the new zip entry to the output stream.
                ZipEntry entry = new ZipEntry(toFile);
                out.putNextEntry(entry);

                // Copy the bytes for this file from the source to the output stream.
                BufferedInputStream in =
				    new BufferedInputStream(new FileInputStream(fromFile));
                byte[] buf = new byte[16384];
                int len;
                while((len = in.read(buf)) >= 0)
                    out.write(buf, 0, len);
                out.closeEntry();
                in.close();
			}
        }
    }

	String moduleLookup(	Vector moduleList,
							Parameters moduleCategories,
							String cat)
	{
		String ret = null;
		for(int i=0; i<moduleList.size(); i++)
		{
			LayoutBlock lb = (LayoutBlock)moduleList.get(i);
			String cat2 = moduleCategories.getValue(lb.type());
			if(cat2 != null
					&& cat2.equalsIgnoreCase(cat))
			{
				ret = lb.name();
				break;
			}
		}
		return(ret);
	}

	Parameters loadCategoryList(String path) throws IOException
	{
		String curType = null;
		Parameters parms = new Parameters();
		BufferedReader in = new BufferedReader(new FileReader(path));
		for(;;)
		{
			String line = in.readLine();
			if(line == null)
				break;
			else
			{
				line = line.trim();
				if(line.startsWith("#"))
					continue;
				else if(line.startsWith("Type="))
				{
					StringTokenizer st = new StringTokenizer(line, "=");
					if(st.countTokens() == 2
							&& st.nextToken().equals("Type"))
						curType = st.nextToken();
				}
				else if(line.startsWith("Category="))
				{
					StringTokenizer st = new StringTokenizer(line, "=");
					if(st.countTokens() == 2
							&& st.nextToken().equals("Category"))
					{
						String cat = st.nextToken();
						if(curType != null)
						{
							parms.setValue(curType, cat);
							curType = null;
						}
					}
				}
				else
					curType = null;
			}
		}
		in.close();
		return(parms);
	}

	class LayoutBlock
	{
		private String _type;
		private String _name;
		private String _subs;

		public LayoutBlock(String type, String name, String subs)
		{
			_type = type;
			_name = name;
			_subs = subs;
		}

		public String type()
		{
			return(_type);
		}

		public String name()
		{
			return(_name);
		}

		public String subs()
		{
			return(_subs);
		}
	}



	/*************************************************
	 * Cached directory/file entry for building dir packets.
	 * @param f file or directory of the entry
	 * @param name of entry (short file name or ..)
	 *************************************************/
	AltusDirEntry dirEntry(File f, String name)
	{
		AltusDirEntry e = new AltusDirEntry();
		e.setCreationTime(f.lastModified());
		e.setSize(f.length());
		if(AltusEmulatorBase.isClearedArchive(name))
			e.setName(name.substring(1));
		else
			e.setName(name);
		e.setDir(f.isDirectory());
		e.setArchiveBit(AltusEmulatorBase.isArchive(name));

		return(e);
	}

	/*************************************************
	 * Whenever we open a new file for data transfer, call this
	 * to close the old file so we are using only one at a time.
	 * Called when an open file is to be closed.
	 *************************************************/
	void closeOpenFile()
	{
		if(_openFile != null)
		{
			try
			{
				_openFile.close();
			}
			catch(IOException ioE) {}
		}
		_openFile = null;
		_transmitData = null;
		_lastSeqNo = -1;
		_nTxRead = 0;
		_txSize = 2048;
		switch(_dynamicPackets)
		{
		case 0:
			_txSize = 2048;
			break;
		case 1:
			_txSize = 256;
			break;
		case 2:
			_txSize = 4096;
			break;
		}
		_txRetry = 4;
	}

	/*************************************************
	 * Produces the Egress SDS data packet for SMARTSData samples,
	 * sample rates that are not the same as maximum rate are not sent.
	 * @param samples SMARTSData array
	 * @param length number of samples
	 *************************************************/
	void sdsQueue(SMARTSData[] samples, int length)
	{
		int seq = _sdsRingBuffer.nextSeq();
		SDSDataPacket sds = null;

		for(int i=0; i<length; i++)
		{
			//SDS packets are at max rate only
			if(samples[i].getSPS() == _maxSPS)
			{
				sds = _sdsRingBuffer.queue(samples[i],
											_serialNo,
											seq, i);

				//if running and no control packets send anything queued up immediately
				if(_sdsRingBuffer.getRunState()
						&& sds != null
						&& (_mode2retry == 0
							|| _mode2Counter.get() <= _mode2retry))
				{
					if(_sdsToss > 0)
					{
						_sdsToss--;
					}
					else
					{
						sendPacket(new AltusEmulationPacket(
							(byte)0x8A,
							(byte)_sdsRingBuffer.nextPktSeq(),
							0, 0, sds.getDataLen(), sds.getBuf()));
						_mode2Counter.incrementAndGet();
					}
				}
			}
		}
	}

	/*************************************************
	 * Format and send an ACK packet.
	 * @param sequence number to use
	 * @param destination ID for the packet.
	 * @param source ID for the packet.
	 * @param cmdCode the cmd code for the ACK.
	 * @param ack the result code for the ACK.
	 *************************************************/
	void sendAckPacket(int sequence, int destination,
		int source, int cmdCode, int ack)
	{
		byte[] d = new byte[2];
		d[0] = (byte)cmdCode;
		d[1] = (byte)ack;
        sendPacket(
        	new AltusEmulationPacket(
        		(byte)0x80,
        		(byte)sequence,
				destination, source, d.length, d));
    }

	/*************************************************
	 * Sends an Altus Status packet.
	 * @param sequence number to use
	 * @param destination ID for the packet.
	 * @param source ID for the packet.
	 *************************************************/
	void sendStatusPacket(int sequence, int destination, int source)
	{
		StatusPacket pkt = new StatusPacket();
		long rtime;
		Parameters params = RuntimeParams.getParams();
		rtime = params.getLong("DataIntegrator.LastNomTPublished", 0);
		rtime = (rtime - AltusEmulationPacket.get1970To1980MS()) / 1000;
		if(rtime < 0)
			rtime = 0;
		pkt.setSystemTime(rtime);

		pkt.setEventCount(SMARTSModule.getPersistentConfig().getInt("EventCount", 0));
		pkt.setStationId(params.getValue("SMARTSId", ""));

		//find the first digitizer with local stuff
		boolean doneLocal = false;
		double battery = 0;
		int recordingErrors = 0;
		int hardwareFaults = 0;
		long aDriveBytes = 0;
		long bDriveBytes = 0;
		int clockSource = 0;
		for(int di=1; true; di++)
		{
			String digID = "dig" + di;

    		if(params.getValue(
    			ParamsList.tokenize("$sta$.Name",
    			"sta", digID)) == null)
    			break;

			if(!doneLocal)
			{
				_serialNo = params.getInt(
					ParamsList.tokenize("$sta$.LocalSerialNumber",
					"sta", digID), 0);

				battery = params.getDouble(
					ParamsList.tokenize("$sta$.LocalBattery",
					"sta", digID), 0);

				aDriveBytes = params.getLong(
					ParamsList.tokenize("$sta$.LocalDriveABytesFree",
					"sta", digID), 0);

				bDriveBytes = params.getLong(
					ParamsList.tokenize("$sta$.LocalDriveBBytesFree",
					"sta", digID), -1);

				clockSource = params.getInt(
					ParamsList.tokenize("$sta$.LocalClockSource",
					"sta", digID), 0);

				doneLocal = true;
			}

			recordingErrors += params.getInt(
					ParamsList.tokenize("$sta$.LocalRecordingErrors",
					"sta", digID), 0);

			hardwareFaults |= params.getInt(
					ParamsList.tokenize("$sta$.LocalFaultFlags",
					"sta", digID), 0);
		}
		if(doneLocal)
		{
			setAqState();
			pkt.setSerialNumber(_serialNo);
			pkt.setRecordingErrors(recordingErrors);
			pkt.setTriggerStatus(
				Misc.htoi(params.getValue("EVTFormattingStatus", "0"))
					| _triggerState
					| _aqState
					);
			pkt.setDriveABytesAvailable(aDriveBytes);
			pkt.setDriveBBytesAvailable(bDriveBytes);
			pkt.setBatteryVolts(battery);
			pkt.setClockSource(clockSource);
			pkt.setHardwareFaults(hardwareFaults);
        	sendPacket(new AltusEmulationPacket(
			(byte)0x83,
			(byte)sequence, destination, source,
			pkt.getDataLen(), pkt.getData()));
		}
	}

	/*************************************************
	 * Sends an Altus extended status packet.
	 * @param sequence number to use
	 * @param destination ID for the packet.
	 * @param source ID for the packet.
	 *************************************************/
	void sendExtStatusPacket(int sequence, int destination, int source)
	{
		ExtStatusPacket pkt = new ExtStatusPacket();
		Parameters params = RuntimeParams.getParams();

		//find the first digitizer with local stuff

		boolean doneLocal = false;

		double temperature = 0;
		int clockSource = 0;
		int gpsStatus = 0;
		double latitude = 0;
		double longitude = 0;
		int altitude = 0;
		long lastGpsLock = 0;
		int hardwareFaults = 0;
		int lastRamError = 0;
		long lastRestart = 0;

		for(int di=1; true; di++)
		{
			String digID = "dig" + di;

    		if(params.getValue(
    			ParamsList.tokenize("$sta$.Name",
    			"sta", digID)) == null)
    			break;

			if(!doneLocal)
			{
				temperature = params.getDouble(
					ParamsList.tokenize("$sta$.LocalTemperature",
					"sta", digID), 0);

				clockSource = params.getInt(
					ParamsList.tokenize("$sta$.LocalClockSource",
					"sta", digID), 0);

				gpsStatus = Misc.htoi(params.getValue(
					ParamsList.tokenize("$sta$.LocalGPSStatus",
					"sta", digID), "0"));

				latitude = params.getDouble(
					ParamsList.tokenize("$sta$.LocalGPSLatitude",
					"sta", digID), 0);

				longitude = params.getDouble(
					ParamsList.tokenize("$sta$.LocalGPSLongitude",
					"sta", digID), 0);

				altitude = params.getInt(
					ParamsList.tokenize("$sta$.LocalGPSAltitude",
					"sta", digID), 0);

				lastGpsLock = params.getLong(
					ParamsList.tokenize("$sta$.LocalLastGPSLock",
					"sta", digID), 0);

				hardwareFaults = params.getInt(
					ParamsList.tokenize("$sta$.LocalFaultFlags",
					"sta", digID), 0);

				lastRamError = Misc.htoi(params.getValue(
					ParamsList.tokenize("$sta$.LocalLastRAMError",
					"sta", digID), ""));

				lastRestart = params.getLong(
					ParamsList.tokenize("$sta$.LocalLastRestart",
					"sta", digID), 0);

				doneLocal = true;
			}
		}

		if(doneLocal)
		{
			pkt.setTemperature((int)(temperature * 10.0));

			pkt.setClockSource(clockSource);
			pkt.setGPSStatus(gpsStatus);
			pkt.setLatitude(latitude);
			pkt.setLongitude(longitude);
			pkt.setAltitude(altitude);
			pkt.setLastGPSLock(lastGpsLock);
			pkt.setFaultFlags(hardwareFaults);
			pkt.setLastRAMError(lastRamError);
			pkt.setLastRestart(lastRestart);

			sendPacket(new AltusEmulationPacket(
				(byte)0x86,
				(byte)sequence, destination, source,
				pkt.getDataLen(), pkt.getData()));
		}
	}

	/*************************************************
	 * Sends an Altus parameter packet.
	 * @param sequence number to use
	 * @param destination ID for the packet.
	 * @param source ID for the packet.
	 *************************************************/
	void sendParameterPacket(int sequence, int destination, int source)
	{
		//check for run group
		int maxSampleRateChannels = 0;
		int nChannels = 0;
		int headerSize = 140;
		Parameters params = RuntimeParams.getParams();
		for(int di=1; true; di++)
		{
			String digID = "dig" + di;

    		if(params.getValue(
    			ParamsList.tokenize("$sta$.Name",
    			"sta", digID)) == null)
    			break;

    		int ch = 0;
    		while(true)
			{
    			int sps = params.getInt(
	    			ParamsList.tokenize(
	    				ParamsList.tokenize("$sta$.ch$ch$.SPS",
	    					"sta", digID),
	    				"ch", "" + (ch + 1)),
	    				 0);
	    		if(sps > 0)
	    		{
	    			if(sps == _maxSPS)
						maxSampleRateChannels++;
		    		ch++;
	    		}
	    		else
	    			break;
	    	}
    		nChannels += params.getInt(
    			ParamsList.tokenize("$sta$.NPhysicalChannels",
    			"sta", digID), 0);
		}

		int maxARChannels = 12;
		if(maxSampleRateChannels > 12)
		{
			headerSize = 150;
			maxARChannels = 18;

			if(maxSampleRateChannels > 18)
				maxSampleRateChannels = 18;
			if(nChannels > 18)
				nChannels = 18;
		}

		if(_digitizerNames == null
				|| _channelIDs == null
				|| _channelNumbers == null)
		{
			//user didn't configure buffers properly
			sendAckPacket(sequence, destination, source, 1, 0);
			return;
		}

		AltusParms parms = new AltusParms(headerSize);

		//put in ID codes
		parms.setInstrumentType(0x001E);
		parms.setHeaderSize(parms.getHeaderSize());

		//channel info, for SampleRate == max only
		parms.setInstalledChan(nChannels);
		parms.setUsedChannels(nChannels);
		parms.setMaxChannels(maxARChannels);

		parms.setAppVersion(
			(int)(100*Misc.atof(SMARTSVersion.getSWVersionStr())));

		//comment
		parms.setStationID(params.getValue("SMARTSId", ""));
		parms.setSiteID(params.getValue("SiteId", ""));
		parms.setComment(params.getValue("Comment", ""));

		parms.setKeyboardVotes(9999);

		parms.setExternalVotes(params.getInt("NetworkTriggerVotes", 0));

		//information from any local digitizer that reported the info
		//find the first digitizer with local stuff
		boolean doneLocal = false;

		int serialNo = 0;
		int gpsStatus = 0;
		float latitude = 0;
		float longitude = 0;
		int altitude = 0;
		long lastGpsLock = 0;
		long lastGpsLock2 = 0;
		double battery = 0;
		double temperature = 0;
		int clockSource = 0;

		for(int di=1; true; di++)
		{
			String digID = "dig" + di;

    		if(params.getValue(
    			ParamsList.tokenize("$sta$.Name",
    			"sta", digID)) == null)
    			break;

			if(!doneLocal)
			{
				serialNo = params.getInt(
					ParamsList.tokenize("$sta$.LocalSerialNumber",
    					"sta", digID), 0);

				latitude = params.getFloat(
					ParamsList.tokenize("$sta$.LocalGPSLatitude",
    					"sta", digID), 0);

				longitude = params.getFloat(
					ParamsList.tokenize("$sta$.LocalGPSLongitude",
    					"sta", digID), 0);

				altitude = params.getInt(
					ParamsList.tokenize("$sta$.LocalGPSAltitude",
    					"sta", digID), 0);

				lastGpsLock = params.getLong(
					ParamsList.tokenize("$sta$.LocalLastGPSLock",
    					"sta", digID), 0);

				lastGpsLock2 = params.getLong(
					ParamsList.tokenize("$sta$.LocalLastGPSLock2",
    					"sta", digID), 0);

				gpsStatus = Misc.htoi(params.getValue(
					ParamsList.tokenize("$sta$.LocalGPSStatus",
    					"sta", digID), "0"));

				battery = params.getDouble(ParamsList.tokenize(
						"$sta$.LocalBattery", "sta",
						digID), 0);

				String chargerState = params.getValue(ParamsList.tokenize(
						"$sta$.LocalBattStatus",
    					"sta", digID), "");
				if(chargerState.equalsIgnoreCase("Charging"))
				{
					//charging is reported as a negative voltage
					battery = -battery;
				}

				temperature = params.getDouble(
					ParamsList.tokenize("$sta$.LocalTemperature",
    					"sta", digID), 0);

				clockSource = params.getInt(
					ParamsList.tokenize("$sta$.LocalClockSource",
    					"sta", digID), 0);

				doneLocal = true;
			}
		}

		if(doneLocal)
		{
			parms.setSerialNumber(serialNo);
			parms.setLatitude(latitude);
			parms.setLongitude(longitude);
			parms.setElevation(altitude);

			if(lastGpsLock != 0)
			{
				parms.setGPSLastLock((int)((lastGpsLock - AltusPacket.get1970To1980MS() + utcOffset()) / 1000), 0);
			}
			else
			{
				parms.setGPSLastLock(0, 0);
			}

			if(lastGpsLock2 != 0)
			{
				parms.setGPSLastLock((int)((lastGpsLock2 - AltusPacket.get1970To1980MS() + utcOffset()) / 1000), 1);
			}
			else
			{
				parms.setGPSLastLock(0, 1);
			}
			parms.setGpsStatus(gpsStatus);

			//battery and temperature
			parms.setBatteryVoltage(battery);
			parms.setTemperature(temperature);

			parms.setClockSource(clockSource);
		}

		//then do the physical channel to Altus channel mapping and stuff
		int chmap = 0;
		int nDBit = 1;
		nChannels = Math.min(nChannels, 18);
		for(int ix = 0; ix < nChannels; ix++)
		{
			String chanID = _channelIDs[ix];
			if(chanID == null)
				chanID = "";
			parms.setChannelID(chanID, ix + 1);		//Altus uses 1,2,3...
			parms.setChannelPhysicalMapping(ix, ix + 1);	//output channel ix Altus 1,2,3...

			int sps = params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.SPS",
						"sta", _digitizerNames[ix]),
						"ch", "" + _channelNumbers[ix]),
						 0);

			//Altus uses 1,2,3...set digiChannel ix+1 to record if same as max rate
			if(sps == _maxSPS)
				chmap |= nDBit;
			nDBit <<= 1;

			parms.setChannelOffsetNorth(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.OffsetNorth",
						"sta", _digitizerNames[ix]),
						"ch", "" + _channelNumbers[ix]),
						 0), ix + 1);
			parms.setChannelOffsetEast(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.OffsetEast",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
									 0), ix + 1);
			parms.setChannelOffsetUp(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.OffsetUp",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelAzimuth(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.Azimuth",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelAltitude(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.Altitude",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelNaturalFrequency(params.getFloat(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.NaturalFreq",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelDamping(params.getFloat(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.Damping",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelSensorSerialNumber(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.SensorSN",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelSensorType(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.SensorType",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelSensorGain(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.Gain",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelFullScale(params.getFloat(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.FullScale",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);
			parms.setChannelSensitivity(params.getFloat(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.Sensitivity",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 0), ix + 1);

			//votes and trigger stuff
			parms.setChannelVotes(params.getInt(
				ParamsList.tokenize(
						ParamsList.tokenize("$sta$.ch$ch$.TriggerVotes",
    					"sta", _digitizerNames[ix]),
						"ch", "" + _channelNumbers[ix]),
						0), ix + 1);
			String channelTrigger = params.getValue(
				ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.Trigger",
						"sta", _digitizerNames[ix]),
						"ch", "" + _channelNumbers[ix]));


			//epi sensor info
			parms.setChannelEpiSensorGain(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.EpiGain",
					"sta", _digitizerNames[ix]),
					"ch", "" + _channelNumbers[ix]),
					 1), ix + 1);

			parms.setChannelEpiSensorRangeCode(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.EpiRange",
					"sta", _digitizerNames[ix]),
					"ch", "" + _channelNumbers[ix]),
					 1), ix + 1);

			parms.setChannelEpiSensorSensedRangeCode(params.getInt(
				ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.EpiRange",
					"sta", _digitizerNames[ix]),
					"ch", "" + _channelNumbers[ix]),
					 1), ix + 1);

			parms.setChannelEpiSensorCalCoilSensitivity(params.getFloat(
				ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.EpiCalCoil",
					"sta", _digitizerNames[ix]),
					"ch", "" + _channelNumbers[ix]),
					 0.05F), ix + 1);

            //location and network codes for SEED names
			parms.setChannelLocationCode(params.getValue(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.LocationCode",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 ""), ix + 1);

            parms.setChannelNetworkCode(params.getValue(
				ParamsList.tokenize(
					ParamsList.tokenize(
						"$sta$.ch$ch$.NetworkCode",
							"sta", _digitizerNames[ix]),
								"ch", "" + _channelNumbers[ix]),
								 ""), ix + 1);

			if(channelTrigger != null)
			{
				String platTriggerType = params.getValue(
						ParamsList.tokenize("$mod$.Type", "mod", channelTrigger));
				int altTrigger = 0;
				if(platTriggerType.equalsIgnoreCase("STALTATrigger"))
				{
					altTrigger = 1;
					parms.setChannelSTALength((int)(params.getFloat(
						ParamsList.tokenize("$mod$.STALength",
							"mod", channelTrigger), 0) * 10.0), ix + 1);
					parms.setChannelLTALength(params.getInt(
						ParamsList.tokenize("$mod$.LTALength",
							"mod", channelTrigger), 0), ix + 1);
					parms.setChannelSTALTATriggerRatio((int)(params.getFloat(
						ParamsList.tokenize("$mod$.TriggerRatio",
							"mod", channelTrigger), 0) * 10.0), ix + 1);
					parms.setChannelSTALTADetriggerPercent((int)params.getFloat(
						ParamsList.tokenize("$mod$.DetriggerPercent",
							"mod", channelTrigger), 0), ix + 1);
				}
				else
				{
					parms.setChannelTriggerThreshold((float)(
						params.getFloat(ParamsList.tokenize(
							"$mod$.TriggerThreshold",
							"mod", channelTrigger), 0) / 100.0), ix + 1);

					parms.setChannelDetriggerThreshold((float)(
						params.getFloat(ParamsList.tokenize(
							"$mod$.DetriggerThreshold",
							"mod", channelTrigger), 0) / 100.0), ix + 1);
				}
				parms.setChannelAlarmThreshold((float)(params.getFloat(
					ParamsList.tokenize("$mod$.AlarmThreshold",
						"mod", channelTrigger), 0) / 100.0), ix + 1);
				parms.setChannelTriggerType(altTrigger, ix + 1);
			}

			//Get Filter code
			String channelFilter = params.getValue(
				ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.TriggerFilter",
    					"sta", _digitizerNames[ix]),
    						"ch", ""+ _channelNumbers[ix]));
			if(channelFilter != null)
			{
				String platTriggerFilterType = params.getValue(
						ParamsList.tokenize("$mod$.Type",
						"mod", channelFilter));
				int altFilter = -1;

				if(platTriggerFilterType.equalsIgnoreCase("IIRAFilter"))
					altFilter = 0;
				if(platTriggerFilterType.equalsIgnoreCase("CSMFilter"))
					altFilter = 1;
				if(platTriggerFilterType.equalsIgnoreCase("IIRCFilter"))
					altFilter = 2;

				parms.setChannelTriggerFilterType(altFilter, ix + 1);
			}
		}

		//instrument votes come from the voter module
		String voterSrc = params.getValue("System.Voter", "");
		parms.setInstrumentVotesToTrigger(
									params.getInt(voterSrc + ".VotesToTrigger", 0));

		parms.setInstrumentVotesToDetrigger(
									params.getInt(voterSrc + ".VotesToDetrigger", 0));

		// instrument settings from platform
		parms.setPreEvent(params.getInt("PreEventSec", 0));
		parms.setPostEvent(params.getInt("PostEventSec", 0));
		parms.setMinRunTime(params.getInt("MinRunTimeSec", 0));
		parms.setSampleRate(_maxSPS);
		parms.setAntiAliasFilter(params.getInt("FilterType" + _maxSPS, 0));
		parms.setUTCOffset((double)utcOffset() / (60.0 * 60.0 * 1000.0));
		parms.setGPSTurnOnInterval(0);			//0 = gps always left on
		parms.setGPSMaxTurnOnTime(30);
		if(params.getInt(
    			ParamsList.tokenize("$sta$.LocalClockSource",
    			"sta", "dig1"), 0) == TIME_SRC_TOE)
		{
			parms.setGpsMode(2);	//TOE
		}
		else
		{
			parms.setGpsMode(0);	//internal GPS
		}

		//channel map for block mode, Altus uses 1,2,3...
		parms.setChannelMap(chmap);

		// DFS on the first 4 channels of the map when DFS runs at the max rate
		if(params.getInt("DFSDataRate", 0) == _maxSPS)
		{
			parms.setDFSBaudRate(3);
			parms.setDFSChannelMap(chmap & 0xf);
		}
		else
		{
			parms.setDFSBaudRate(0);
			parms.setDFSChannelMap(0);
		}

		// core settings for data export
		parms.setSdsCompression(_compress);
		parms.setSdsBufferSize(_bufSize);

		//SDS info, for SampleRate == max only
		if(_bufSize > 0)
		{
			parms.setSdsSampleRate(_maxSPS);
			parms.setSdsTxBlockSize(_maxSPS);

			//steal from channel map code above
			nDBit = 0;
			for(int ix = 0; ix < _channelNumbers.length; ix++)
			{
				int sps = params.getInt(
					ParamsList.tokenize(
						ParamsList.tokenize("$sta$.ch$ch$.SPS",
							"sta", _digitizerNames[ix]),
							"ch", "" + _channelNumbers[ix]),
							 0);

				//Altus uses 1,2,3...
				//set digiChannel ix+1 to record if same as max rate
				if(sps == _maxSPS)
					nDBit |= (1 << ix);
			}
			parms.setSdsChannelMap(nDBit);
		}
		else
		{
			parms.setSdsSampleRate(0);
			parms.setSdsTxBlockSize(0);
			parms.setSdsChannelMap(0);
		}

		parms.setSdsTimeOut(_mode2retry);

		parms.setBuf256(_dynamicPackets);

		//setup and dialing flags
		int flags = 0;
		if(_modemEnable)
			flags |= 1;
		if((_dialMask & DIAL_EVENT) != 0)
			flags |= CALL_ON_EVENT;
		if((_dialMask & DIAL_ALARM) != 0)
			flags |= CALL_ON_ALARM;
		if((_dialMask & DIAL_LOSTAC) != 0)
			flags |= CALL_ON_LOSTAC;
		if((_dialMask & DIAL_LOWBATTERY) != 0)
			flags |= CALL_ON_LOWBATTERY;
		if((_dialMask & DIAL_LOSTGPS) != 0)
			flags |= CALL_ON_LOSTGPS;
		if((_dialMask & DIAL_TEMPERATURE) != 0)
			flags |= CALL_ON_TEMPERATURE;
		parms.setModemFlags(flags);

		parms.setModemInit(_modemSetupCmd);
		parms.setModemPrefix(_modemDialCmd);
		parms.setModemHangup(_modemHangupCmd);
		parms.setPhoneNumber(_phNumber1, 0);
		parms.setPhoneNumber(_phNumber2, 1);
		parms.setModemWait(_connectWait);
		parms.setModemPause(_retryDelayS);
		parms.setModemMaxDials(_retryCount);
		parms.setModemExtendCall(Math.min(_maxDelayM, 127));
		parms.setModemCompleteCall(_callCompletion);
		parms.setDailyCheckin(_dailyCheckin);
		if(_dailyCheckin)
		{
			parms.setDailyCkiMinutes(_dailyCKITime);
			parms.setDailyCkiDays(_dailyCKIDays);
		}

        sendPacket(new AltusEmulationPacket(
			(byte)0x81,
			(byte)sequence, destination, source,
			parms.getHeaderSize(), parms.getBuf()));
	}

	/*************************************************
	 * Sends an Altus event summary packet.
	 * @param sequence number to use
	 * @param destination ID for the packet.
	 * @param source ID for the packet.
	 * @param fname event file to summarize.
	 * @return false if the event file could not be read
	 *************************************************/
	boolean sendSummaryPacket(int sequence,
		int destination, int source, String fname)
	{
		EvtSummaryPacket pkt = new EvtSummaryPacket();
		try
		{
			GenericEvent evt = new GenericEvent();
        	if(evt.loadFromFile(fname))
			{
				pkt.setNChannels(evt.getUsedChannels());
				pkt.setA2DBits(24);
				pkt.setFlags(evt.getStreamFlags());
				pkt.setSPS(evt.getSampleRate());
				pkt.setScans(evt.getScanCount());

				//Altus time is in seconds.
				long triggerT = evt.getTriggerTime();
				pkt.setTriggerTime((triggerT - AltusPacket.get1970To1980MS()) / 1000);
				pkt.setTriggerTimeMSec((int)(triggerT % 1000));

				long startT = evt.getStartTime();
				pkt.setStartTime((startT - AltusPacket.get1970To1980MS()) / 1000);
				pkt.setStartTimeMSec((int)(startT % 1000));

				pkt.setTriggerBitMap(evt.getTriggerBitmap());

				int chBit = 1;
				int ix;
				int chBitMap = 0;
				for(ix=0; ix<evt.getUsedChannels(); ix++)
				{
					//raw data values in counts
					pkt.setMaxPeak(ix, (int)evt.getChannelMaxPeak(ix));
					pkt.setMaxPeakOffset(ix, evt.getChannelMaxPeakOffset(ix));
					pkt.setMinPeak(ix, (int)evt.getChannelMinPeak(ix));
					pkt.setMinPeakOffset(ix, evt.getChannelMinPeakOffset(ix));

					pkt.setFullScale(ix, evt.getFullScale(ix));

					pkt.setSensitivity(ix, evt.getSensitivity(ix));

					pkt.setChannelId(ix, evt.getChannelID(ix));

					pkt.setGain(ix, evt.getSensorGain(ix));

					chBitMap |= chBit;
					chBit <<= 1;
				}
				pkt.setChannelBitMap(chBitMap);
				evt.cleanupBeforeExit();
			}
			else
				return(false);
		}
		catch(IOException ioE)
		{
			return(false);
		}

		sendPacket(new AltusEmulationPacket(
			(byte)0x9B,
			(byte)sequence, destination, source,
			pkt.getDataLen(), pkt.getData()));
        return(true);
	}

	/*************************************************
	 * Used to provide information on the aq state to be read
	 * in the status packet.  A pending restart clears the idle flag.
	 ************************************************/
	void setAqState()
	{
		if(_parent.aqRestart() != null)
		{
			_aqState = 0x0;
		}
		else
			_aqState = 0x1;
	}

	/*************************************************
	 * Used to set or clear trigger flags for transmission here in
	 * the Egress thread instead of the trigger thread
	 * @param state true if triggered, false if notriggered states.
	 ************************************************/
	void setTriggered(boolean state)
	{
		if(state)
		{
			_triggerState = 0x2;
		}
		else
			_triggerState = 0x0;
	}

	/*************************************************
	 * Sets a message to appear in the Altus Status Screen.
	 * @param msg text of the message.
	 ************************************************/
	void setMessage(String msg)
	{
		int len = msg.getBytes().length;
		byte data[] = new byte[len+2];
		for(int i=0; i<len; i++)
			data[i] = msg.getBytes()[i];
		data[len] = 0xd;	data[len+1] = 0;
		sendPacket(
			new AltusEmulationPacket((byte)0, (byte)(_msgSeq++), 0, 0,
			data.length, data));
	}

	/*************************************************
	 * Returns the UTC offset in milliseconds reported by the first
	 * digitizer, or 0 if it reports no time zone.
	 ************************************************/
	long utcOffset()
	{
		long offset = 0;
		Parameters params = RuntimeParams.getParams();
		if(params.getValue(
				ParamsList.tokenize("$sta$.LocalGPSTZString",
					"sta", "dig1")) != null)
		{
			offset = params.getLong(
				ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS",
					"sta", "dig1"), 0);
		}
		return(offset);
	}

	/************************************************
	 * Thread safe send packet routine, adds packet to queue of packets
	 * on an indicated egress port to block mode transmission.
	 * @param p packet to send
	 ************************************************/
	void sendPacket(AltusEmulationPacket p)
	{
		if(_altusDataCon.isConnected())
		{
			synchronized(_packetVector)
			{
				//add to end
				_packetVector.addElement(p);
				//notify thread
				_packetVector.notify();
			}
		}
	}
}
