package kmi.smarts.lib;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kmi.guiutil.KFont;
import kmi.guiutil.KImage;
import kmi.guiutil.PngEncoder;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Multi-channel event archiver for creating event segment files.
 *
 * <H2>Configuration Parameters</H2>
 * <pre>
 * Channels          (optional) List of channels to archive (default: all channels)
 * DirLayout         (optional) Station files output directory (default: FLAT): FLAT,BYDATE,STATION,NETWORK
 * Julian            (optional) If BYDATE directory layout, use Julian day-of-year (DOY) instead of month and day (default: false)
 * OutputDir         (optional) Station files output directory (default: /data/events)
 * SMARTSId          (optional) SMARTS station ID (default: runtime SMARTSId, else KMI)
 * NetworkId         (optional) SMARTS network ID (default: runtime NetworkId, else KMI)
 * ScaleDivisor      (optional) Divide sample values by given constant (default: 1)
 * ZipFiles          (optional) Store files in a compressed zip directory (default: false)
 * ZipNoSource       (optional) Don't store source files in zip directory (default: false)
 * PowerCycledDataSave (internal) Saved channel state is pending restore in power cycled mode (default: false)
 * </pre>
 *
 */
public abstract class EvtArchiver extends SMARTSModule
{
	protected String _outputDir = null;			// Output file storage directory
	protected int[] _clockValue;				// Clock (or PPS) value from front end status packets
	protected String[] _clockChanName;			// Clock (or PPS) channel name
	protected boolean _floatingPointOut = false;	// Floating point output
	protected double _scaleDivisor = 0.;		// Value to divide sample value by
	protected int _nChannels = 0;				// Number of channels assigned to Archiver
	protected String _smartsID = "";			// Optional station ID
	protected String _networkID = "";			// Optional network ID
	protected int _serialNo = 0;				// Serial number
	protected String _dirLayout = "FLAT";		// Station folder organization
	protected int _selectChannels = 0;			// Channel selection mode: 0=Auto, otherwise Manual
	protected String[] _digitizerNames;			// List of digitizers to process
	protected int[] _channelNumbers;			// List of channels to process
	protected String[] _channelIDs;				// Assigned name for each channel
	protected int[] _channelSPS;				// Sample rate selected for recording
	protected long[] _channelNomStart;			// Start time of stream as clock-aligned time
	protected long[] _channelStart;				// Current packet start time
	protected long[] _channelLastTime;			// Time of last packet arrival on this channel
	protected long[] _lastSPSErrorTime;			// Last time this channel had an invalid sample rate error
	protected int[] _sampleCount;				// Number of samples received so far in channel archive
	protected int[] _maxv;						// Maximum value (unsigned)
	protected int[] _signedMax;					// Maximum value (signed!)
	protected int[] _maxmintime;				// Time of max value (sample count)
	protected int[] _max;						// Maximum value (signed!)
	protected int[] _maxtime;					// Time of signed max value (sample count)
	protected int[] _min;						// Minimum value (signed!)
	protected int[] _mintime;					// Time of min value (sample count)
	protected long[] _meanAccum;				// Accumulator for sample values (to calculate mean)
	protected DataOutputStream[] _tempFile;		// Per channel data stream being used to buffer samples in a temporary file
	protected String[] _tempFileName;			// Per channel temp file name
	protected boolean _dataFlowLimited = false;	// Data flow must be limited by data type and sample rate
	protected boolean _eofsLimited = false;		// EOFs are being limited
	protected int[] _allowedSPS = null;			// List of allowable sample rates
	protected boolean _julianDay = false;		// Julian day option for date directory
	protected boolean _powerCycledMode = false;	// Power cycled mode
	protected int _onlySPS = 0;					// Override of allowed sample rates

	protected Vector _triggerStateVector = new Vector(); // Buffer for any system trigger events between event triggers
	protected boolean _lastTriggerState = false;	// Last SYSTEM trigger state value
	protected long _lastTriggerTime = -1;	// Last nominal start time of system trigger
	protected long _lastSleepTime = 0;			// Last time conditionalSleep() checked in
	protected long _lastBusyBroadcast = 0;		// Last time we broadcast a busy message
	protected long _lastArrivalTime = 0;		// Last time data arrived

	// EvtArchiver object instance counter and this instance's index value.
	protected static int _formatterCount = 0;	// Count of unique formatter instances
	protected int _formatterIx = 0;				// This formatter's instance ID

	private static final int MAX_SAMPLERATES = 5;	// Maximum of different allowed sample rates

	// Arrays for MAXARRAY data samples.
	private static final int MAXARRAY = 40000;	// Max number of samples in raw data array

	private ArrivalThread _arrivalThread = new ArrivalThread(this);
	private Vector _dataVector = new Vector();

	private int _flushChannel = 0;
	private long _flushTime = 0;

	// Begin formatting variables - the entire block of packets is handled at once.
	protected boolean _isContinuousData = false;// True if continuous data being formatted
	protected boolean _zipFiles = false;		// Save files in a compressed zip DirFile
	protected boolean _zipNoSource = false;		// Don't save source files in zip DirFile

	protected String _dataDirectory = null;		// Processed event file storage dir
	protected String _pngDirectory = null;		// Processed event png storage dir
protected FormatterThread _Thread = null;		// Formatter thread

	/**
	 * Override to create the formatter thread.
	 */
	protected void onCreate()
	{
		_formatterIx = _formatterCount++;

		// Read the output directories.
		_outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));

		_dataDirectory = FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir",""));
		// The PNG directory is built by appending to this, so it needs the trailing separator.
		if (!_dataDirectory.endsWith(File.separator))
			_dataDirectory += File.separator;
		_pngDirectory = _dataDirectory + "png" + File.separator;

		_julianDay = getConfig().getBoolean("Julian", false);

		_scaleDivisor = getConfig().getDouble("ScaleDivisor", 1.);
		// Any divisor other than 1 switches to the floating point path in arrivalHandler.
		if (_scaleDivisor != 1.)
			_floatingPointOut = true;

		_powerCycledMode = getHardwareConfig().getBoolean("PowerCycledMode", false);
		_onlySPS = Misc.atoi(getConfig().getValue("OnlySPS", "Unused"));

		// This can be set if you want to save your temporary files
		// on a different drive.
		String value = getSMARTSConfig().getValue("TempDataDir", "NONE");
		// "NONE" in any case keeps the default temp directory.
		if ((value != null) && !value.equalsIgnoreCase("NONE")) {
			value = FileUtil.fixPath(value);
			FileUtil.setKMITempDir(value);
		}
	}

	protected void onInit()
	{
		Parameters params = RuntimeParams.getParams();

		_nChannels = getLiveChannels();

		// Detect how many front end clocks are active...
		int clockCount = 0;
		// Digitizers are counted as dig1.Name, dig2.Name and so on, stopping at the first missing
		// index. If dig1 and dig2 exist but dig3 does not, there are 2 clock slots, even if dig4
		// exists.
		while (params.getValue("dig" + (clockCount+1) + ".Name") != null)
			clockCount++;
		_clockValue = new int[clockCount];
		_clockChanName = new String[clockCount];
		for (int c=0; c<clockCount; c++) {
			_clockValue[c] = 0;
			_clockChanName[c] = "";
		}

		_smartsID = getConfig().getValue("SMARTSId", "");
		if (_smartsID.length() == 0) {
			// Fall back to the runtime parameter.
			_smartsID = params.getValue("SMARTSId", "");
			if (_smartsID.length() == 0)
				_smartsID = "KMI";
		}

		// Use the serial number from the runtime parameters, else from the registration.
		_serialNo = params.getInt("SerialNumber", 0);
		if (_serialNo == 0)
			_serialNo = getRegistrationConfig().getInt("SerialNumber", 0);

		_networkID = getConfig().getValue("NetworkId", "");
		if (_networkID.length() == 0) {
			// Fall back to the runtime parameter.
			_networkID = params.getValue("NetworkId", "");
			if (_networkID.length() == 0)
				_networkID = "KMI";
		}

		_dirLayout = getConfig().getValue("DirLayout", "FLAT");

		_digitizerNames = new String[_nChannels];
		_channelNumbers	= new int[_nChannels];
		_channelIDs = new String[_nChannels];
		_channelSPS = new int[_nChannels];
		_channelStart = new long[_nChannels];
		_channelNomStart = new long[_nChannels];
		_channelLastTime = new long[_nChannels];
		_sampleCount = new int[_nChannels];
		_maxv = new int[_nChannels];
		_signedMax = new int[_nChannels];
		_maxmintime = new int[_nChannels];
		_max = new int[_nChannels];
		_maxtime = new int[_nChannels];
		_min = new int[_nChannels];
		_mintime = new int[_nChannels];
		_meanAccum = new long[_nChannels];
		_tempFile = new DataOutputStream[_nChannels];
		_tempFileName = new String[_nChannels];
		_lastSPSErrorTime = new long[_nChannels];

		for (int c=0; c<_nChannels; c++) {
			// Channel number 0 marks a slot that is still free for auto discovery.
			_channelNumbers[c] = 0;
			_lastSPSErrorTime[c] = 0;
		}

		initSMARTSStorage();

		_selectChannels = SMARTSUtil.GetChanList(getConfig().getValue("Channels", "*"), _digitizerNames, _channelNumbers);

		// In power cycled mode, restore the saved channel state and reopen the temp files.
		if (_powerCycledMode && getConfig().getBoolean("PowerCycledDataSave", false)) {
			// Saved state is used only if the digitizer and channel counts still match. Otherwise
			// every channel starts fresh, but the flag below is still cleared.
			if (getConfig().getInt("SaveClockChanLength", 0) == clockCount && getConfig().getInt("SaveDataChanLength", 0) == _nChannels) {
				for (int c=0; c<clockCount; c++) {
					_clockValue[c] = getConfig().getInt("SaveClockValue" + c, 0);
					_clockChanName[c] = getConfig().getValue("SaveClockChanName" + c, "");
				}
				for (int c=0; c<_nChannels; c++) {
					_digitizerNames[c] = getConfig().getValue("SaveDigitizerNames" + c);
					_channelNumbers[c] = getConfig().getInt("SaveChannelNumbers" + c, 0);
					_channelIDs[c] = getConfig().getValue("SaveChannelIDs" + c);
					_channelSPS[c] = getConfig().getInt("SaveChannelSPS" + c, 0);
					_channelNomStart[c] = getConfig().getLong("SaveChannelNomStart" + c, 0);
					_channelStart[c] = getConfig().getLong("SaveChannelStart" + c, 0);
					_channelLastTime[c] = getConfig().getLong("SaveChannelLastTime" + c, 0);
					_sampleCount[c] = getConfig().getInt("SaveSampleCount" + c, 0);
					_maxv[c] = getConfig().getInt("SaveMaxV" + c, Integer.MIN_VALUE);
					_signedMax[c] = getConfig().getInt("SaveSignedMax" + c, Integer.MIN_VALUE);
					_maxmintime[c] = getConfig().getInt("SaveMaxMinTime" + c, 0);
					_max[c] = getConfig().getInt("SaveMax" + c, Integer.MIN_VALUE);
					_maxtime[c] = getConfig().getInt("SaveMaxTime" + c, 0);
					_min[c] = getConfig().getInt("SaveMin" + c, Integer.MAX_VALUE);
					_mintime[c] = getConfig().getInt("SaveMinTime" + c, 0);
					_meanAccum[c] = getConfig().getLong("SaveMeanAccum" + c, 0);

					_tempFileName[c] = getConfig().getValue("SaveTempFileName" + c);
					// Without its temp file, a saved channel cannot be continued. Its statistics
					// go back to the same sentinels initSMARTSStorage uses.
					if (new File(_tempFileName[c] + GetExtensionPrefix() + "tmp").exists()) {
						try {
							// Reopen the temp file for appending.
							_tempFile[c] = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_tempFileName[c] + GetExtensionPrefix() + "tmp", true)));
						} catch (IOException e) {
							_tempFileName[c] = null;
							_tempFile[c] = null;
							_maxv[c] = Integer.MIN_VALUE;
							_signedMax[c] = Integer.MIN_VALUE;
							_maxmintime[c] = 0;
							_max[c] = Integer.MIN_VALUE;
							_maxtime[c] = 0;
							_min[c] = Integer.MAX_VALUE;
							_mintime[c] = 0;
							_meanAccum[c] = 0;
							_sampleCount[c] = 0;
						}
					} else {
						_tempFileName[c] = null;
						_tempFile[c] = null;
						_maxv[c] = Integer.MIN_VALUE;
						_signedMax[c] = Integer.MIN_VALUE;
						_maxmintime[c] = 0;
						_max[c] = Integer.MIN_VALUE;
						_maxtime[c] = 0;
						_min[c] = Integer.MAX_VALUE;
						_mintime[c] = 0;
						_meanAccum[c] = 0;
						_sampleCount[c] = 0;
					}
				}
			}
			// Clear the flag so the saved state is restored only once.
			setTransientParam("PowerCycledDataSave", "false");
		}

		_arrivalThread.start();
		unrestrictedDataFlow();
	}

	/**
	 * Reread the parameters that may change at run time.
	 */
	protected void rereadDynamicParameters()
	{
		// Only these parameters change at run time. Channels, ScaleDivisor and IDs keep their
		// start-up values.
		_outputDir = FileUtil.fixPath(getConfig().getValue("OutputDir", Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
		_julianDay = getConfig().getBoolean("Julian", false);
		_dirLayout = getConfig().getValue("DirLayout", "FLAT");
		_zipFiles = getConfig().getBoolean("ZipFiles", false);
		_zipNoSource = getConfig().getBoolean("ZipNoSource", false);
	}

	/**
	 * Close all pending files that are open when program quits.
	 */
	protected void onQuit()
	{
		closeAnythingPending(false);
	}

	public boolean isAgreeableToShutdown()
	{
		// Always agrees; formatting in progress is stopped rather than awaited.
		if (_Thread != null)
			_Thread.stopFormatting();
		return true;
	}

	public boolean isReadyForShutdown()
	{
		// In power cycled mode, shutdown waits until the queue is empty and no data has arrived
		// for 5 seconds.
		if (_powerCycledMode && (_dataVector.size() > 0 || (System.currentTimeMillis() - _lastArrivalTime) < 5000))
			return false;
		return _Thread.isFormattingIdle();
	}

	/**
	 * Initialize all per-channel storage.
	 */
	private void initSMARTSStorage()
	{
		for (int c=0; c<_nChannels; c++) {
			_tempFile[c] = null;
			_tempFileName[c] = null;
			// These sentinels make the first sample of a segment replace max and min.
			_maxv[c] = Integer.MIN_VALUE;
			_signedMax[c] = Integer.MIN_VALUE;
			_maxmintime[c] = 0;
			_max[c] = Integer.MIN_VALUE;
			_maxtime[c] = 0;
			_min[c] = Integer.MAX_VALUE;
			_mintime[c] = 0;
			_meanAccum[c] = 0;
			_sampleCount[c] = 0;
		}

		// Reset the trigger state buffer and variables
		_triggerStateVector = new Vector();
		_lastTriggerState = false;
		_lastTriggerTime = -1;
	}

	/**
	 * Finish up all pending files; in power cycled mode save the channel state instead when not finalizing.
	 * @param finalizeFiles True to finalize pending files
	 */
	protected void closeAnythingPending(boolean finalizeFiles)
	{
		if (_Thread != null) {
			if (!finalizeFiles) {
				// In power cycled mode a non-final close keeps the segment open across power down.
				// The state is saved under the same keys onInit reads back, and newFiles(false)
				// closes the temp files without renaming them.
				if (_powerCycledMode) {
					// Save the channel state so that the files can be continued on the next power up.
					setTransientParam("SaveClockChanLength", _clockValue.length + "");
					for (int c=0; c<_clockValue.length; c++) {
						setTransientParam("SaveClockValue" + c, _clockValue[c] + "");
						setTransientParam("SaveClockChanName" + c, _clockChanName[c]);
					}
					setTransientParam("SaveDataChanLength", _digitizerNames.length + "");
					for (int c=0; c<_digitizerNames.length; c++) {
						setTransientParam("SaveDigitizerNames" + c, _digitizerNames[c]);
						setTransientParam("SaveChannelNumbers" + c, _channelNumbers[c] + "");
						setTransientParam("SaveChannelIDs" + c, _channelIDs[c]);
						setTransientParam("SaveChannelSPS" + c, _channelSPS[c] + "");
						setTransientParam("SaveChannelNomStart" + c, _channelNomStart[c] + "");
						setTransientParam("SaveChannelStart" + c, _channelStart[c] + "");
						setTransientParam("SaveChannelLastTime" + c, _channelLastTime[c] + "");
						setTransientParam("SaveMaxV" + c, _maxv[c] + "");
						setTransientParam("SaveSignedMax" + c, _signedMax[c] + "");
						setTransientParam("SaveMaxMinTime" + c, _maxmintime[c] + "");
						setTransientParam("SaveMax" + c, _max[c] + "");
						setTransientParam("SaveMaxTime" + c, _maxtime[c] + "");
						setTransientParam("SaveMin" + c, _min[c] + "");
						setTransientParam("SaveMinTime" + c, _mintime[c] + "");
						setTransientParam("SaveMeanAccum" + c, _meanAccum[c] + "");
						setTransientParam("SaveSampleCount" + c, _sampleCount[c] + "");
						setTransientParam("SaveTempFileName" + c, _tempFileName[c]);
					}
					setTransientParam("PowerCycledDataSave", "true");
				} else {
					setTransientParam("PowerCycledDataSave", "false");
					// Outside power cycled mode there is nothing to resume, so a non-final close
					// is promoted to a real finalize.
					finalizeFiles = true;
				}
			}
			_Thread.newFiles(finalizeFiles);
		}

		// This runs after newFiles, so the streams are closed before their references are dropped.
		// Channel identity arrays are kept, so the channel mapping survives across segments.
		initSMARTSStorage();
	}

	/**
	 * This method is called when the module is disabled. Terminate the event file formatting thread.
	 */
	protected void onDisable()
	{
		// Wrap up the pending data before stopping the threads.
		synchronized (this) {
			closeAnythingPending(false);
		}

		_Thread.shutdown();	// Call the method defined by the subclassed thread to terminate it, do not call interrupt directly!
		_arrivalThread.shutdown();
	}

	/**
	 * Return a string prefix appended to the file extension.
	 */
	abstract protected String GetExtensionPrefix();

	/**
	 * Return the minimum sample rate allowed for this module.
	 */
	protected int GetMinimumSPS()
	{
		return 0;
	}

	/**
	 * Return the single sample rate allowed for this module - if 0, then all rates are allowed.
	 */
	protected int GetOnlySPSAllowed()
	{
		// 0 or less means every sample rate is accepted.
		return _onlySPS;
	}

	/**
	 * Write the subclass specific trigger information to the header file.
	 */
	abstract protected void writeTriggerInfo(BufferedWriter writer);

	/**
	 * Flush all the metadata and a portion of the temp file.
	 * This makes the data have a bit more valid state, but still isn't bulletproof.
	 * Only flush one channel out of a given set per second unless periodic is false (e.g., when closing the files).
	 */
	protected void flushTempFile(int channel, boolean periodic)
	{
		boolean flushed = false;

		// Don't flush all channels at once, only alternate one every second
		if (channel  ==  _flushChannel) {
			long current = System.currentTimeMillis();
			if (current >= _flushTime) {
				_flushChannel = (_flushChannel + 1) % _nChannels;
				_flushTime = current + 1000;
				flushed = true;
			}
		}

		// Create the temp file if it doesn't exist yet.
		// Also, close files when not in a periodic (timer-based) call!
		if (!periodic || _tempFile[channel] == null)
			flushed = true;

		if (flushed) {
			try {
				if (_tempFile[channel] == null)
					_tempFile[channel] = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_tempFileName[channel] + GetExtensionPrefix() + "tmp")));
				else if (!periodic) {
					// The stream is closed but not set to null here. initSMARTSStorage clears the
					// reference after newFiles returns.
					_tempFile[channel].close();
					if (isDebugMask(1))
						UserMsg.debug(getName() + ": closing " + _tempFileName[channel] + GetExtensionPrefix() + "tmp");
				} else
					_tempFile[channel].flush();

				// FileWriter truncates, so the .hdr file always holds the full, latest state.
				// createThumbnail parses its Station=, Chnum=, ChID=, Samples= and SPS= lines.
				try (BufferedWriter out = new BufferedWriter(new FileWriter(_tempFileName[channel] + GetExtensionPrefix() + "hdr"))) {
					// Write any necessary header info
					out.write("SPS=" + _channelSPS[channel]);
					out.newLine();
					out.write("Start=" + _channelStart[channel]);
					out.newLine();
					out.write("NomStart=" + _channelNomStart[channel]);
					out.newLine();
					out.write("SMARTS=" + _smartsID);
					out.newLine();
					out.write("Station=" + _digitizerNames[channel]);
					out.newLine();
					out.write("Network=" + _networkID);
					out.newLine();
					out.write("Chnum=" + _channelNumbers[channel]);
					out.newLine();
					out.write("ChID=" + _channelIDs[channel]);
					out.newLine();
					out.write("MaxV=" + _maxv[channel]);
					out.newLine();
					out.write("SignedMax=" + _signedMax[channel]);
					out.newLine();
					out.write("MaxMinTime=" + _maxmintime[channel]);
					out.newLine();
					out.write("Max=" + _max[channel]);
					out.newLine();
					out.write("MaxTime=" + _maxtime[channel]);
					out.newLine();
					out.write("Min=" + _min[channel]);
					out.newLine();
					out.write("MinTime=" + _mintime[channel]);
					out.newLine();
					out.write("MeanAccum=" + _meanAccum[channel]);
					out.newLine();
					out.write("Samples=" + _sampleCount[channel]);
					out.newLine();
					out.write("Module=" + getName());
					out.newLine();

					// Write out the system trigger states up to the current data time
					int numStates = _triggerStateVector.size();
					out.write("TriggerStateCount=" + numStates);
					out.newLine();
					for (int ix = 0; ix < numStates; ix++) {
						TriggerState trigger = (TriggerState)_triggerStateVector.get(ix);
						out.write("TriggerState" + ix + "=" + trigger._state);
						out.newLine();
						out.write("TriggerStateTime" + ix + "=" + trigger._time);
						out.newLine();
					}

					// Write out the additional trigger-specific information (if any)
					writeTriggerInfo(out);

					out.close();
					if (!periodic && isDebugMask(1))
						UserMsg.debug(getName() + ": closing " + _tempFileName[channel] + GetExtensionPrefix() + "hdr");
				}
			} catch (IOException e) {
				UserMsg.error(getName() + ": " + _tempFileName[channel] + ": " + e);
			}
		}
	}

	/**
	 * Log any system trigger information about this event.
	 */
	abstract protected void onSysTriggerInfo(SMARTSData data);

	/**
	 * Sleep for 200ms at most once every 5 seconds of activity, broadcast a busy
	 * message every 30 seconds, and wait while the arrival backlog is large.
	 */
	protected void conditionalSleep(boolean sleep)
	{
		long current = System.currentTimeMillis();
		if ((current - _lastSleepTime) > 5000) {
			_lastSleepTime = current;
			if (sleep)
				Misc.sleep(200);

			// Also broadcast a busy message every 30 seconds or so,
			// in case someone wants to notify the user that work is
			// going on behind the scenes.
			if ((current - _lastBusyBroadcast) > 30000) {
				_lastBusyBroadcast = current;
				Parameters parms = new Parameters();
				parms.setValue("Argc", "2");
				parms.setValue("Argv0", "Archiver");
				parms.setValue("Argv1", "Busy");
				broadcast(parms);
			}
		}

		// When a lot of data is waiting to be processed, sleep until the back log has cleared
		if (_dataVector.size() > 1000)
			_arrivalThread.waitTillIdle();
	}


	/**
	 * Handle any extended data type packets that can be processed before being added to the arrivalThread
	 */
	protected void handleExtendedData(SMARTSData data)
	{
		if (SDManipulator.isFrontEndStatus(data)) {
			// Remember the clock value reported by the front end.
			int clock = data.getParams().getInt("FrontEndStatus.ClockQ", -999);
			if (clock != -999) {
				// Track the clock value only while we're enabled.
				if (isEnabled()) {
					synchronized(this) {
						String name = data.getDigitizerId();
						int index = -1;
						// A digitizer keeps the first slot holding its name, or claims the first
						// empty one. Once all slots belong to other names, a new digitizer's clock
						// is not stored.
						for (int c=0; c<_clockValue.length; c++) {
							if (name.equals(_clockChanName[c])) {
								index = c;
								break;
							} else if (_clockChanName[c].length() <= 0) {
								_clockChanName[c] = name;
								index = c;
								break;
							}
						}
						if (index >= 0)
							_clockValue[index] = clock;
					}
				}
			}
		}
	}

	/**
	 * Add any new data buffers to dataVector.
	 */
	protected void onArrival(String chan, SMARTSData data)
	{
		_dataVector.add(data);
		_lastArrivalTime = System.currentTimeMillis();
	}

	protected void arrivalHandler(SMARTSData data)
	{
		String digitizerId;
		int chNumber;

		if (_dataFlowLimited) {
			// SOH mode is read from the runtime parameter <digitizer>.ch<n>.SOH.
			boolean chanIsInSOHMode = RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", data.getDigitizerId()), "ch", data.getChNumber() + ""), false);
			if (SDManipulator.isEOFMarker(data)) {
				// Remember that continuous data is being received.
				if (SDManipulator.isContinuousMarker(data))
					_isContinuousData = true;

				// If EOFs are limited, only pass the EOF on when some sample rate has been allowed.
				if (_eofsLimited) {
					// Once EOFs are limited, they pass only while at least one sample rate is
					// allowed.
					if (!anyRestrictedSPSAllowed())
						return;
				} else {
					// Got an EOF so limit the data flow, until someone wants the data...
					restrictAllDataFlow();
				}
			} else if (SDManipulator.isSysTriggerInfo(data)) {
				if (!anyRestrictedSPSAllowed())
					return;
			} else if (spsRestricted(data.getSPS()) || chanIsInSOHMode) {
				// Drop data that was not requested; channels above 2000 and SOH channels
				// pass when some sample rate is allowed.
				if (!anyRestrictedSPSAllowed() || (data.getChNumber() <= 2000 && !chanIsInSOHMode)) {
					// Don't even handle the data since we don't want it.
					handleExtendedData(data);
					return;
				}
			}
		}

		// Process the EOF and the system trigger states immediately.
		handleExtendedData(data);
		if (SDManipulator.isEOFMarker(data)) {
			if (SDManipulator.isContinuousMarker(data))
				_isContinuousData = true;

			// Close any current files out, and release to format thread
			synchronized(this) {
				closeAnythingPending(true);
			}
			return; // Nothing more to do with an EOF
		} else if (SDManipulator.isSysTriggerInfo(data)) {
			onSysTriggerInfo(data);
			return; // Nothing more to do with a system state packet
		} else {
			// Track normal data system/station trigger states
			if ((_lastTriggerState != SDManipulator.isTriggered(data)) && (_lastTriggerTime != data.getNominalStartTime())) {
				_triggerStateVector.add(new TriggerState(SDManipulator.isTriggered(data), data.getNominalStartTime()));
				_lastTriggerState = SDManipulator.isTriggered(data);
				_lastTriggerTime = data.getNominalStartTime();
			}
		}
		// A packet without samples (status, text, a trigger message) starts no segment.
		if (data.getNSamples() <= 0)
			return;

		// The module must be enabled to format new files!
		if (!isEnabled())
			return;

		synchronized(this) {
			digitizerId = data.getDigitizerId();
			chNumber = data.getChNumber();

			if (isDebugMask(2))
				UserMsg.debug(getName() + ": Data arrival from " + digitizerId + ", ch" + chNumber);

			// Check if its a channel we're archiving or if we're in automatic mode.
			int channel = -1;
			// The search stops at the first slot with channel number 0 (unused). In Auto mode that
			// slot is claimed for this stream. In manual mode the stream is ignored.
			for (int c=0; c<_nChannels; c++) {
				if ((_digitizerNames[c] != null) && (digitizerId.equals(_digitizerNames[c]) && (chNumber == _channelNumbers[c]))) {
					channel = c;
					if (_channelIDs[c] == null)
						_channelIDs[c] = SMARTSUtil.GetChID(_digitizerNames[c], _channelNumbers[c], c);
					break;
				} else if (_channelNumbers[c] == 0) {
					// Discover this channel only in Auto mode - otherwise, leave the _channelNumber at 0
					if (_selectChannels == 0) {
						_digitizerNames[c] = digitizerId;
						_channelNumbers[c] = chNumber;
						_channelIDs[c] = SMARTSUtil.GetChID(_digitizerNames[c], _channelNumbers[c], c);
						channel = c;
					}
					break;
				}
			}
			if (channel < 0)
				return;		// If we're not in auto discovery, then ignore channels we don't care about.

			// First packet of a new segment on this channel.
			if (_sampleCount[channel] == 0) {
				// Check if we support this sample rate
				if (data.getSPS() < GetMinimumSPS()) {
					long current = System.currentTimeMillis();
					if ((current - _lastSPSErrorTime[channel]) > 60000) {
						String value = "";
						boolean chanIsInSOHMode = RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", digitizerId), "ch", chNumber + ""), false);
						if (!chanIsInSOHMode) {
							value = RuntimeParams.getParams().getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", digitizerId), "ch", chNumber + ""));
							UserMsg.debug(getName() + ": Sample rates less than " + GetMinimumSPS() + "SPS not supported! (" + digitizerId + ".ch" + chNumber + "-" + value + ")");
						}
						// The throttle stamp is set two hours ahead. With the 60 s test above, the
						// next message can come only after 7,200,000 + 60,000 ms, about 121
						// minutes.
						_lastSPSErrorTime[channel] = current + (120 * 60 * 1000);
					}
					return;
				} else if (GetOnlySPSAllowed() > 0) {
					// Check if process only one sample rate
					if ((data.getSPS() != GetOnlySPSAllowed()) && (data.getSPS() != 1000)) {
						long current = System.currentTimeMillis();
						if ((current - _lastSPSErrorTime[channel]) > 60000) {
							String value = "";
							boolean chanIsInSOHMode = RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", digitizerId), "ch", chNumber + ""), false);
							if (!chanIsInSOHMode) {
								value = RuntimeParams.getParams().getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", digitizerId), "ch", chNumber + ""));
								String msg = getName() + ": Only sample rate " + GetOnlySPSAllowed() + "SPS being recorded! (" + digitizerId + ".ch" + chNumber + "-" + value + ")";
								UserMsg.log(msg);
								UserMsg.debug(msg);
							}
							_lastSPSErrorTime[channel] = current + (120 * 60 * 1000);
						}
						return;
					}
				}

				// Do not start a new segment if a shutdown is pending!
				if (isShutdownPending())
					return;

				_channelSPS[channel] = data.getSPS();
				_channelStart[channel] = data.getStartTime();
				_channelNomStart[channel] = data.getNominalStartTime();

				// Set the temp file name at the first data packet arrival.
				_tempFileName[channel] = FileUtil.getKMITempDir();
				if (!_tempFileName[channel].endsWith(File.separator))
					_tempFileName[channel] += File.separator;

				// Make the channel number always 3 digits
				String chan = _channelNumbers[channel] + "";
				// Pad the channel number to three digits: 7 becomes "007", while 1234 stays as it
				// is.
				while (chan.length() < 3)
					chan = "0" + chan;
				String channelName = "C" + chan;
				// The name starts with the nominal start in whole seconds; 123456789 ms gives
				// 123456. The .tmp and .hdr extensions are added later.
				_tempFileName[channel] += data.getNominalStartTime() / 1000 + "_" + _digitizerNames[channel] + "_" + channelName + "_" + getName();

				flushTempFile(channel, true); // creates the temp file and writes the header

				// Packets are taken to span 1000 ms. Seeding the last time one packet earlier
				// makes the first packet of a segment pass the time tear test below.
				_channelLastTime[channel] = data.getStartTime() - 1000;		// First packet must match
			}
			try {
				int clockValue = 0;
				int sample = 0;
				// The integer divisor is used only when _floatingPointOut is false, which onCreate
				// allows only for a divisor of exactly 1. Other divisors take the double path,
				// which truncates toward zero: 7 / 2.0 = 3.5 gives 3.
				int scaleDivisor= (int)_scaleDivisor;	// Integer divisor used when not writing floating point output

				int nSamples = data.getNSamples();
				int[] samples = data.getSamples();

				// Write the samples
				if (_tempFile[channel] != null) {
					// Correlate the incoming data digitizer to our local clock index
					int index = -1;
					for (int c=0; c<_clockValue.length; c++) {
						if (digitizerId.equals(_clockChanName[c])) {
							index = c;
							break;
						}
					}
					// Set the clock value to be written to the disk.
					if (index >= 0)
						clockValue = _clockValue[index];

					int[] samplesOut = new int[nSamples];
					for (int c=0; c<nSamples; c++) {
						if (_floatingPointOut)
							sample = (int)(samples[c] / _scaleDivisor);
						else
							sample = samples[c] / scaleDivisor;

						samplesOut[c] = sample;

						// Peak magnitude is tracked together with its signed value, so the header
						// keeps both the size and the sign of the largest excursion.
						if (Math.abs(sample) > _maxv[channel]) {
							_maxv[channel] = Math.abs(sample);
							_signedMax[channel] = sample;
							_maxmintime[channel] = _sampleCount[channel] + c;
						}
						if (sample > _max[channel]) {
							_max[channel] = sample;
							_maxtime[channel] = _sampleCount[channel] + c;
						}
						if (sample < _min[channel]) {
							_min[channel] = sample;
							_mintime[channel] = _sampleCount[channel] + c;
						}
						_meanAccum[channel] += sample;
					}

					// Write the number of compressed bytes, the clock value and the compressed packet
					byte[] compressed = new GencPacket(_channelSPS[channel], 0f, 0f, "V").makePacket(samplesOut);
					// Each record holds a 4-byte big-endian length, one byte with the low 8 bits
					// of the clock value, then the compressed packet. Readers must take the fields
					// in this order.
					_tempFile[channel].writeInt(compressed.length);
					_tempFile[channel].writeByte(clockValue);
					_tempFile[channel].write(compressed);

					// The count rises only after the loop, so the max/min times above are sample
					// indices within the segment. For example, the 3rd sample of a packet after
					// 200 earlier samples is 202.
					_sampleCount[channel] += data.getNSamples();
					flushTempFile(channel, true); // don't close the file just flush it!
				}
			} catch (IOException e) {
				// This may happen if the file becomes invalid!
				UserMsg.error(getName() + ": " + _tempFileName[channel] + ": " + e);
			}

			// Check for time tear.
			if (Math.abs(data.getStartTime() - _channelLastTime[channel] - 1000) > (1000 / _channelSPS[channel])) {
				if (isDebugMask(1))
					UserMsg.debug(getName() + ": Time tear on channel ch" + chNumber + " - " + Misc.toHex(_channelLastTime[channel], 10) + ":" + Misc.toHex(data.getStartTime(), 10));
			}
			_channelLastTime[channel] = data.getStartTime();
		}
	}

	/**
	 * Return the directory extended by a subdirectory according to the given layout.
	 */
	public String modifiedDirectory(String directory, String dirLayout, long timeMillis)
	{
		// Matching ignores case. FLAT and any unknown layout leave the directory unchanged.
		dirLayout = dirLayout.toUpperCase();

		if (dirLayout.equals("BYDATE")) {
			// Dates are taken in GMT, so the folder does not depend on the local time zone.
			Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			gmt.setTime(new Date(timeMillis));

			String dateDir = Misc.itoa(gmt.get(Calendar.YEAR), 4);			// yyyy
			// Day 45 gives yyyy045 with Julian, and yyyy0214 otherwise.
			if (_julianDay)
				dateDir += Misc.itoa(gmt.get(Calendar.DAY_OF_YEAR), 3);		// jjj
			else
				dateDir += Misc.itoa(gmt.get(Calendar.MONTH) + 1, 2) + Misc.itoa(gmt.get(Calendar.DAY_OF_MONTH), 2);	// mmdd

			directory += dateDir + Misc.FILESEP;
		} else if (dirLayout.equals("STATION")) {
			directory += _smartsID + Misc.FILESEP;
		} else if (dirLayout.equals("NETWORK")) {
			directory += _networkID + Misc.FILESEP;
		}

		return directory;
	}

	/**
	 * Method which restores all the temporary variables to unrestricted data flow values.
	 */
	public void unrestrictedDataFlow()
	{
		_dataFlowLimited = false;
		_eofsLimited = false;
		// Five slots, where 0 marks an empty slot. A rate of 0 therefore matches a free slot in
		// spsRestricted.
		_allowedSPS = new int[MAX_SAMPLERATES];
		for (int ix = 0; ix < _allowedSPS.length; ix++)
			_allowedSPS[ix] = 0;
	}

	/**
	 * Restrict the data flow and clear all allowed sample rates.
	 */
	public void restrictAllDataFlow()
	{
		_dataFlowLimited = true;
		_eofsLimited = true;
		for (int ix = 0; ix < _allowedSPS.length; ix++)
			_allowedSPS[ix] = 0;
	}

	/**
	 * Add a specific sample rate to allow data flow.
	 */
	public void setLimitedDataFlow(int sps)
	{
		// A sixth rate finds no free slot and is not added.
		for (int ix = 0; ix < _allowedSPS.length; ix++) {
			if (_allowedSPS[ix] <= 0) {
				_allowedSPS[ix] = sps;
				break;
			}
		}
	}

	/**
	 * Method which returns true if any sample rates are allowed.
	 */
	public boolean anyRestrictedSPSAllowed()
	{
		for (int ix = 0; ix < _allowedSPS.length; ix++) {
			if (_allowedSPS[ix] > 0)
				return true;
		}
		return false;
	}

	/**
	 * Method which returns true if a given sample rate is restricted.
	 */
	public boolean spsRestricted(int sps)
	{
		for (int ix = 0; ix < _allowedSPS.length; ix++) {
			if (_allowedSPS[ix] == sps)
				return false;
		}
		return true;
	}

	/**
	 * Print out the current state of the Java system memory.
	 */
	protected void gcDebug(String msg)
	{
		if (isDebugMask(128))
			UserMsg.debug(getName() + ": " + msg + " Total: " + Runtime.getRuntime().totalMemory() + ", Free: " + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Return the module's classification.
	 */
	public String getCategory()
	{
		return "Archiver";
	}

	/**
	 * This class just stores the values for a system level trigger state and its time.
	 */
	protected class TriggerState
	{
		public boolean _state;
		public long _time;

		public TriggerState(boolean state, long time)
		{
			_state =state;
			_time = time;
		}
	}

	/**
	 * Subclassed event segment formatter thread.
	 */
	protected static abstract class FormatterThread extends Thread
	{
		protected boolean _terminate;			// Exit the thread
		protected boolean _newFiles;			// When set by newFiles(), it will reformat the data files.
		protected boolean _formattingIsIdle;	// TRUE if we are not currently formatting anything.
		protected boolean _formattingLoopFirstPass;	// If the current pass is the first one of this pending file or pass.
		String _moduleName;						// Name of this module - used for logging
		protected Object _newFileSync;
		private final EvtArchiver archiver;

		protected FormatterThread(EvtArchiver archiver)
		{
			this.archiver = archiver;
			_terminate = false;
			_newFiles = false;
			_formattingIsIdle = true;
			_formattingLoopFirstPass = true;
			_moduleName = "";
			_newFileSync = new Object();
		}

		public void shutdown()
		{
			// _terminate is set before the interrupt, so the woken thread sees it.
			stopFormatting();	// stop the formatter first.
			interrupt();		// then interrupt
		}

		/**
		 * Call this to stop formatting even old files.
		 */
		public void stopFormatting()
		{
			// notifyNewFiles sets _newFiles true again. The waiting formatter wakes and must check
			// _terminate itself.
			_terminate = true;
			_newFiles = false;
			notifyNewFiles();
		}

		/**
		 * Method which tells the archiver that it is not formatting any data.
		 */
		public boolean isFormattingIdle()
		{
			return _formattingIsIdle;
		}

		/**
		 * Tell the formatter to close the current unified files and move to new files.
		 */
		public void newFiles(boolean finalizeFiles)
		{
			// Flush all open temporary files now, but only rename the permanent files if we are finalizing the files vs. writing out a last known state files set
			int totalFinalized = 0;

			for (int channel = 0; channel < archiver._nChannels; channel++) {
				if (archiver._tempFile[channel] != null) {				// Channel not used yet?
					// Closing also rewrites the header with the final statistics.
					archiver.flushTempFile(channel, false);		// close the file out

					if (finalizeFiles) {
						// Rename any temp files to their permanent name
						File tempFile = new File(archiver._tempFileName[channel] + archiver.GetExtensionPrefix() + "tmp");
						File permFile = new File(archiver._tempFileName[channel] + archiver.GetExtensionPrefix() + "dat");
						// Only a finalize turns .tmp into .dat. A power-cycle save leaves .tmp for
						// the restore.
						tempFile.renameTo(permFile);
						if (archiver.isDebugMask(1))
							UserMsg.log("File closed: " + archiver._tempFileName[channel] + archiver.GetExtensionPrefix() + "dat");
						totalFinalized++;
					}
				}
			}
			if (archiver.isDebugMask(1))
				UserMsg.log("Total files renamed: " + totalFinalized);

			// Finally, notify the format thread and let it finish up any unwritten files.
			if (!_terminate)
				notifyNewFiles();
		}

		/**
		 * Let the waiting formatThread know it has more data to process.
		 */
		private void notifyNewFiles()
		{
			synchronized(_newFileSync) {
				_newFiles = true;
				_newFileSync.notify();
			}
		}


		/**
		 * This method should be called by the formatThread to wait for new data.
		 * It will wait for them to be available. If a terminate message comes, retreat.
		 */
		public void waitForNewFiles()
		{
			// If the newFiles flag is already set, return at once; otherwise
			// block until new files are requested.
			synchronized(_newFileSync) {
				if (_newFiles) {
					_newFiles = false;
					return;
				}

				try {
					// notifyNewFiles sets the flag before notifying. After this wait wakes, the
					// flag stays set, so the following call returns at once and clears it. The
					// interrupt from shutdown also ends the wait.
					_newFileSync.wait();
				} catch (InterruptedException e) {}  // called when new files are desired
			}

			// Wait while the event recorder is retrieving.
			while (!_terminate && RuntimeParams.getParams().getInt("EventRecorderRetrieving", 0) != 0)
				Misc.sleep(2000);
		}

		/**
		 * Count formatter stalls; after too many, delete all temp files,
		 * otherwise delete temp files older than 30 days.
		 */
		protected void cleanupTempFiles()
		{
			int stalls = archiver.getConfig().getInt("FormatterThreadStalls", 0);
			// Each call counts one more stall in a transient parameter. At 20, the counter resets
			// and everything in the temp directory is deleted, not just this module's files.
			if (stalls >= 20) {
				archiver.setTransientParam("FormatterThreadStalls", "0"); // reset and try it all over again!
				UserMsg.error(getName() + ": Formatter stalled or unable to run. Clearing TMP files...");

				// Delete all files in the temp directory
				File path = new File(FileUtil.getKMITempDir());
				File[] all = path.listFiles();
				for (int ix = 0; ix < all.length; ix++) {
					String filePath = all[ix].getAbsolutePath();
					UserMsg.error(getName() + ": Deleting " + filePath);
					File temp = new File(filePath);
					temp.delete();
				}
				return;
			} else {
				archiver.setTransientParam("FormatterThreadStalls", stalls + 1 + "");
			}

			// Delete the TMP files (and their headers) that are too old.
			File path = new File(FileUtil.getKMITempDir());
			File[] all = path.listFiles();
			for (int ix = 0; ix < all.length; ix++) {
				// Delete anything older than 30 days!
				String filePath = all[ix].getAbsolutePath();
				String lc = filePath.toLowerCase();
				// The match is made on the lower-cased path. The header name is built from the
				// part before the match, so both files of a segment go together.
				int extIx = lc.indexOf(archiver.GetExtensionPrefix() + "tmp");
				if (extIx > 0) {
					// 30 days is 30*24*60*60*1000 = 2,592,000,000 ms. That exceeds the int range,
					// hence the long casts.
					long lastTime = System.currentTimeMillis() - ((long)30 * (long)24 * (long)60 * (long)60 * (long)1000);
					File temp = new File(filePath);
					long fileTime = temp.lastModified();
					if ((fileTime > 0) && (lastTime > 0) && (fileTime < lastTime)) {
						if (archiver.isDebugMask(1))
							UserMsg.debug(getName() + ": Deleting " + filePath);
						temp.delete();

						String hdrName = filePath.substring(0, extIx) + archiver.GetExtensionPrefix() + "hdr";
						temp = new File(hdrName);
						temp.delete();
					}
				}
			}
		}

		/**
		 * Announce the new file, create the thumbnails and delete the temp files.
		 */
		protected void finalFileProcessing(String newFileName, ArrayList streamList, Vector tempDataFileNames, Vector tempHeaderFileNames)
		{
			// At this point we need to notify other SMARTS and create a thumbnail file.
			if (newFileName != null) {
				// Notify other SMARTS modules
				if (archiver.isDebugMask(1))
					UserMsg.debug(_moduleName + ": Created " + newFileName);
				Parameters parms = new Parameters();
				parms.setValue("Argc", "2");
				parms.setValue("Argv0", "NewFile");
				parms.setValue("Argv1", newFileName);
				broadcast(parms);

				// Continuous data gets no thumbnail broadcast. When thumbnails are off, the
				// broadcast still goes out with placeholder names.
				if (!archiver._isContinuousData) {
					if (RuntimeParams.getParams().getBoolean("Thumbnails", false)) {
						// Generate the .png thumbnail files of the entire event

						while (!_terminate && RuntimeParams.getParams().getInt("EventRecorderRetrieving", 0) != 0)
							Misc.sleep(2000);

						String baseFileName = newFileName;
						// Keep only the last path element: "/a/b/evt" becomes "evt".
						for (int slash = baseFileName.indexOf(File.separatorChar); slash >= 0; slash = baseFileName.indexOf(File.separatorChar))
							baseFileName = baseFileName.substring(slash + 1);

						String thumbFileName = baseFileName + ".png";
						String thumbThFileName = baseFileName + ".th.png";
						createThumbnail(thumbThFileName, thumbFileName, streamList, tempDataFileNames, tempHeaderFileNames);

						parms = new Parameters();
						parms.setValue("Argc", "4");
						parms.setValue("Argv0", "NewThumbnail");
						parms.setValue("Argv1", newFileName);
						parms.setValue("Argv2", thumbThFileName);
						parms.setValue("Argv3", thumbFileName);
						broadcast(parms);
					} else {	// Don't create a .png thumbnail file
						parms = new Parameters();
						parms.setValue("Argc", "4");
						parms.setValue("Argv0", "NewThumbnail");
						parms.setValue("Argv1", newFileName);
						parms.setValue("Argv2", "unused.png");
						parms.setValue("Argv3", "unused.png");
						broadcast(parms);
					}
				}
			}

			// Temp files are deleted for every stream even when no file was created.
			for (int ix = 0; ix < streamList.size(); ix++) {
				String fileNameToDelete = (String)tempDataFileNames.elementAt(ix);
				String headerFileNameToDelete = (String)tempHeaderFileNames.elementAt(ix);

				File temp = new File(fileNameToDelete);
				temp.delete();
				if (archiver.isDebugMask(1))
					UserMsg.debug(_moduleName + ": Deleted temp file " + fileNameToDelete);

				temp = new File(headerFileNameToDelete);
				temp.delete();
				if (archiver.isDebugMask(1))
					UserMsg.debug(_moduleName + ": Deleted temp file " + headerFileNameToDelete);
			}
		}

		/**
		 * Create the full size and the small PNG thumbnail images for this event.
		 */
		protected void createThumbnail(String thumbFileResized, String thumbFileFull, ArrayList streamList, Vector tempDataFileNames, Vector tempHeaderFileNames)
		{
			// These variables control the big thumbnail
			int imageMaxWidth = RuntimeParams.getParams().getInt("ThumbnailSize", 600);
			int imageWidthOffset = 70;				// Offset for amplitude values of waveform on x-axis
			int imageWidthPadding = 5;				// Padding for amplitude values of waveform on x-axis
			// With the default size of 600: 600 + 70 + 5 = 675 px wide and 145 px per stream. The
			// small image is 150 + 4 = 154 px wide and 29 px per stream.
			int imageWidth = imageMaxWidth + imageWidthOffset + imageWidthPadding;

			int imageHeight;
			int individualHeight = 140 + 5;				// Height of a single waveform
			imageHeight = individualHeight * streamList.size();

			// These variables control the small down-sampled thumbnail.
			int thumbImageMaxWidth = (imageMaxWidth / 4);
			int thumbImageWidthOffset = 2;					// Offset for amplitude values of waveform on x-axis
			int thumbImageWidthPadding = 2;					// Padding for amplitude values of waveform on x-axis
			int thumbImageWidth = thumbImageMaxWidth + thumbImageWidthOffset + thumbImageWidthPadding;

			int thumbImageHeight;
			int thumbIndividualHeight = 25 + 4;			// Height of a single waveform
			thumbImageHeight = thumbIndividualHeight * streamList.size();

			// Define variables needed for tracking min and max values of data and how many indices we have.
			int [][] sampleMins = new int[streamList.size()][imageMaxWidth];
			int [][] sampleMaxs = new int[streamList.size()][imageMaxWidth];
			int [] sampleOffsets = new int[streamList.size()];
			boolean[] chanIsInSOHMode = new boolean[streamList.size()];
			String[] chanIDs = new String[streamList.size()];
			int[] fullScaleCounts = new int[streamList.size()];
			float[] fullScaleVolts = new float[streamList.size()];
			float[] sensitivity = new float[streamList.size()];
			String newUnits = null;

			// Create the image with a light gray background and a black border.
			KImage image = new KImage();
			KImage thumbImage = new KImage();
			image.setSize(imageWidth, imageHeight);
			image.fill(0, 0, imageWidth, imageHeight, 14737632);
			image.rectangle(0, 0, imageWidth, imageHeight, 0);

			// Same for the small thumbnail.
			thumbImage.setSize(thumbImageWidth, thumbImageHeight);
			thumbImage.fill(0, 0, thumbImageWidth, thumbImageHeight, 14737632);
			thumbImage.rectangle(0, 0, thumbImageWidth, thumbImageHeight, 0);

			// Setup the font that is going to be used
			KFont imageFont = new KFont(image, 0, 12, 8);

			for (int ix = 0; ix < streamList.size(); ix++) {
				// Adjust the Y axis display depending on the current index.
				int offsetY = ix * individualHeight;
				int thumbOffsetY = ix * thumbIndividualHeight;

				// Draw the Y axis and it's scale.
				image.line(imageWidthOffset, offsetY + 10, imageWidthOffset, offsetY + 100 + 10, 0);
				image.line(imageWidthOffset, offsetY + 10, imageWidthOffset-5, offsetY + 10, 0);
				image.line(imageWidthOffset, offsetY + 100 + 10, imageWidthOffset-5, offsetY + 100 + 10, 0);

				imageFont.setAlign(2);
				imageFont.render(imageWidth / 2, (offsetY) + individualHeight, "TIME (SECONDS)");

				// Read the header file information that is needed for the plot.
				String receivedHeaderFileName = (String)tempHeaderFileNames.elementAt(ix);
				int receivedSamples = 1;
				int receivedNominalSamplingRate = 1;
				int receivedChNumber = 1;
				String receivedChID = "";
				String receivedDigitizerId = "";

				BufferedReader headerReader = null;

				// If the header file can't be read, skip this stream rather than fail.
				try {
					headerReader = new BufferedReader(new FileReader(receivedHeaderFileName));
				} catch (FileNotFoundException e) {
					// A stream with an unreadable header is skipped, including its axis and
					// separator lines. Its min/max columns stay 0.
					continue;
				}

				// Use a really simple text file parser to pull out only the critical information that we need.
				if (headerReader != null) {
					try {
						String headerLine;
						while((headerLine = headerReader.readLine()) != null) {
							if(headerLine.startsWith("Station="))
								receivedDigitizerId = headerLine.substring(8);
							if(headerLine.startsWith("Chnum="))
								receivedChNumber = Misc.atoi(headerLine.substring(6));
							if(headerLine.startsWith("ChID="))
								receivedChID = headerLine.substring(5);
							if(headerLine.startsWith("Samples="))
								receivedSamples = Misc.atoi(headerLine.substring(8));
							if(headerLine.startsWith("SPS="))
								receivedNominalSamplingRate = Misc.atoi(headerLine.substring(4));
						}
						headerReader.close();
						headerReader = null;
					} catch (IOException x) {
						try {
							headerReader.close();
						} catch (IOException e) {}
						continue;
					}

					// Use the digitizer name and channel number to look up the channel's SOH mode and scaling.
					Parameters params = RuntimeParams.getParams();
					chanIsInSOHMode[ix] = params.getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", receivedDigitizerId), "ch", receivedChNumber + ""), false);
					chanIDs[ix] = receivedChID;
					fullScaleCounts[ix] = params.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", receivedDigitizerId), "ch", receivedChNumber + ""), 8388608);
					fullScaleVolts[ix] = params.getFloat(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", receivedDigitizerId), "ch", receivedChNumber + ""), 2.5f);
					sensitivity[ix] = params.getFloat(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", receivedDigitizerId), "ch", receivedChNumber + ""), 1.25f);

					// A rate of -10 plots the values on a 0..100 scale in units named by the
					// channel ID. newUnits stays set for every later stream as well.
					if (receivedNominalSamplingRate == -10) {
						fullScaleCounts[ix] = 100;
						newUnits = receivedChID;
					}

					// Get the data file name so we can actually read in the min
					// and max values and scale them to fit the image.
					String receivedDataFileName = (String)tempDataFileNames.elementAt(ix);
					FileBasedTempDataArray fileData = null;
					try {
						fileData = new FileBasedTempDataArray(receivedDataFileName, MAXARRAY, receivedSamples, true);
					} catch (IOException x) {
						continue;
					}

					if (fileData != null) {
						// Pull each sample point from the data file and check for min and max values.
						double sumForAverage = 0;

						// This outer loop runs once, since both inner loops consume all samples.
						for (int sample = 0; sample < receivedSamples; ) {
							double increment = (double)imageMaxWidth / (double)receivedSamples;
							// More samples than pixels: each pixel keeps the min/max of the
							// samples mapped to it. 6000 samples over 600 px gives increment 0.1,
							// or 10 samples per pixel.
							if (receivedSamples >= imageMaxWidth) {
								int lastIndex = -1;
								for (; sample < receivedSamples; sample++) {
									int newSample = fileData.get(sample);
									sumForAverage += newSample;
									int xPos = (int)(sample * increment);
									if (xPos < imageMaxWidth) {
										if (xPos == lastIndex) {
											sampleMins[ix][xPos] = Math.min(newSample, sampleMins[ix][xPos]);
											sampleMaxs[ix][xPos] = Math.max(newSample, sampleMaxs[ix][xPos]);
										} else {
											sampleMins[ix][xPos] = newSample;
											sampleMaxs[ix][xPos] = newSample;
											lastIndex = xPos;
										}
									}
								}
							} else {
								// Fewer samples than pixels, so spread each sample over
								// the pixels up to its position.
								int xPosCache = 0;
								for (; sample < receivedSamples; sample++) {
									int newSample = fileData.get(sample);
									sumForAverage += newSample;
									// Fewer samples than pixels: each sample fills the pixels up
									// to its end position. 300 samples over 600 px fills 2 pixels
									// per sample.
									int xPos = (int)((sample + 1) * increment);
									for(int ind=xPosCache; ind < xPos; ind++) {
										if (ind < imageMaxWidth) {
											sampleMins[ix][ind] = newSample;
											sampleMaxs[ix][ind] = newSample;
										}
										xPosCache = xPos;
									}
								}
							}
						}
						if(newUnits != null || chanIsInSOHMode[ix]) // Don't remove the DC bias if in SOH mode or with special units.
							 sumForAverage = 0;
						// The mean is removed as DC bias. With Samples=0 the result is 0/0 = NaN,
						// which the int cast turns into 0.
						sampleOffsets[ix] = (int)(sumForAverage / (double)receivedSamples);

					    // Clean out any temporary files used for large arrays.
						fileData.cleanup();
						fileData = null;
					}

					// Title the graph with the name of the stream.
					imageFont.setAlign(4);
					imageFont.render(imageMaxWidth + imageWidthOffset, offsetY + 10, receivedChID.toUpperCase());

					// Place time scale axis numbers.
					int timeScaleDivisor = 1;
					int timeScaleGradsMajPartial = 0;
					int timeScaleGradsMajFull = 0;
					int timeScaleMinPartial = 0;
					int timeScaleJumpMaj = 1;
					int timeScaleJumpMin = 1;

					double tempSeconds;

					if (receivedNominalSamplingRate >= 0)
						tempSeconds = (double)receivedSamples / (double)receivedNominalSamplingRate;
					else
						tempSeconds = ((double)receivedSamples * -receivedNominalSamplingRate);

					// Find the power of ten for the major labels
					while (tempSeconds > 10) {
						timeScaleDivisor *= 10;
						tempSeconds /= 10.;
					}

					// Figure out the major labels in full and partial steps by time.
					int timeScaleDivisorModifier = timeScaleDivisor / 10;

					timeScaleJumpMaj = timeScaleDivisor;
					timeScaleJumpMin = timeScaleDivisorModifier;

					if (receivedNominalSamplingRate >= 0) {
						timeScaleGradsMajPartial = timeScaleDivisorModifier * receivedNominalSamplingRate;
						timeScaleGradsMajFull = timeScaleDivisor * receivedNominalSamplingRate;
					} else {
						timeScaleGradsMajPartial = timeScaleDivisorModifier / -receivedNominalSamplingRate;
						timeScaleGradsMajFull = timeScaleDivisor / -receivedNominalSamplingRate;
					}

					// Label the time axis and draw the ticks as described above.
					double timeImageOffset = (double)imageMaxWidth / (double)receivedSamples;

					// Do major labels
					int gradsXPosition = 0;
					int numericDisplay = 0;
					if (timeScaleGradsMajFull > 0) {
						while (gradsXPosition < receivedSamples) {
							int xImageMajPosition = (int)(timeImageOffset * gradsXPosition);

							// Draw the major graduation tick mark and labels.
							image.line(xImageMajPosition + imageWidthOffset, offsetY + 100 + 10, xImageMajPosition + imageWidthOffset, offsetY + 100 + 10 + 5, 0);
							// Labels in the last 10% of the width are skipped (beyond 540 px for
							// 600).
							if (xImageMajPosition <= (int)((double)imageMaxWidth * .9)) {
								imageFont.setAlign(5);
								imageFont.render(xImageMajPosition + imageWidthOffset, offsetY + 100 + 10 + 5 + 3, numericDisplay + "");
							}

							// Increment position and value of label
							gradsXPosition += timeScaleGradsMajFull;
							numericDisplay += timeScaleJumpMaj;
						}
					}

					// Do minor ticks
					gradsXPosition = 0;
					numericDisplay = 0;
					if (timeScaleGradsMajPartial > 0) {
						while (gradsXPosition < receivedSamples) {
							// Every 10th minor position lies on a major tick and is skipped.
							if (timeScaleMinPartial%10 != 0) {
								int xImageMinPosition = (int)(timeImageOffset * gradsXPosition);

								// Draw the minor graduation tick mark.
								image.line(xImageMinPosition + imageWidthOffset, offsetY + 100 + 10, xImageMinPosition + imageWidthOffset, offsetY + 100 + 10 + 5, 8421504);
								imageFont.setAlign(2);
							}

							// Increment position of the tick
							gradsXPosition += timeScaleGradsMajPartial;
							timeScaleMinPartial++;
						}
					}
				}

				// Draw the time scale axis.
				image.line(imageWidthOffset, offsetY + 100 + 10, imageMaxWidth + imageWidthOffset, offsetY + 100 + 10, 0);

				// Draw the separator line of the small thumbnail.
				thumbImage.line(0, thumbOffsetY + 25 + 2, thumbImageWidth - 1, thumbOffsetY + 25 + 2, 0);
			}

			// Find the largest amplitude around the offsets over all streams.
			int maxAmplitude = 0;
			for (int ix = 0; ix < streamList.size(); ix++) {
				int offset = sampleOffsets[ix];
				for (int sample = 0; sample < imageMaxWidth; sample++) {
					int minSample = sampleMins[ix][sample] - offset;
					int maxSample = sampleMaxs[ix][sample] - offset;
					maxAmplitude = Math.max(Math.max(maxAmplitude, Math.abs(minSample)), Math.abs(maxSample));
				}
			}
			boolean flatData = false;
			// All-flat data would divide by zero when scaled. Use a tenth of the full scale of the
			// first stream whose header was read: 8388608 / 10 = 838860 with the defaults.
			if (maxAmplitude <= 0) {
				for (int ix = 0; maxAmplitude <= 0 && ix < streamList.size(); ix++)
					maxAmplitude = fullScaleCounts[ix] / 10;
				flatData = true;
			}

			for (int ix = 0; ix < streamList.size(); ix++) {
				int offsetY = ix * individualHeight;
				int thumbOffsetY = ix * thumbIndividualHeight;

				// Work out the amplitude scale value and its units.
				double scale = 1.0;
				String units = RuntimeParams.getParams().getValue("ThumbnailUnits", "Full Scale");
				if (newUnits != null) {
					units = newUnits;
					if (!flatData)
						scale = maxAmplitude;
					else
						scale = maxAmplitude * 100.0 / fullScaleCounts[ix];
				} else if (chanIsInSOHMode[ix]) {
					units = chanIDs[ix];
					if (!flatData)
						scale = maxAmplitude;
					else
						scale = maxAmplitude * 100.0 / fullScaleCounts[ix];
				} else if (units.equalsIgnoreCase("Full Scale")) {
					units = "% FS";
					// Percent of full scale: an amplitude of 838860 out of 8388608 counts gives
					// 10.0.
					scale = maxAmplitude * 100.0 / fullScaleCounts[ix];
				} else if (units.equalsIgnoreCase("Volts")) {
					scale = maxAmplitude * fullScaleVolts[ix] / fullScaleCounts[ix];
					if (scale < 0.1) {
						scale *= 1000.0;
						units = "MILLIVOLTS";
					}
				} else if (units.equalsIgnoreCase("g")) {
					scale = maxAmplitude * fullScaleVolts[ix] / fullScaleCounts[ix] / sensitivity[ix];
					if (scale < 0.1) {
						scale *= 1000.0;
						units = "MILLI-G";
					}
				} else if (units.equalsIgnoreCase("cm")) {
					// 980.665 cm/s² per g. The GAL branch uses 981.
					scale = maxAmplitude * fullScaleVolts[ix] / fullScaleCounts[ix] / sensitivity[ix] * 980.665;
					units = "CM/SEC/SEC";
				} else if (units.equalsIgnoreCase("gal")) {
					scale = maxAmplitude * fullScaleVolts[ix] / fullScaleCounts[ix] / sensitivity[ix] * 981.0f;
					units = "GAL";
				}

				// Label the Y axis with the units and the scale.
				String unitsLabel = units.toUpperCase();
				imageFont.setAlign(8);
				imageFont.render(imageWidthOffset - 5, offsetY + 10 + 50, unitsLabel);

				// Decimals: above 100 gives 0, above 10 gives 1, above 1 gives 2, otherwise 3.
				int places = 3;
				if (scale > 100.0)
					places = 0;
				else if (scale > 10.0)
					places = 1;
				else if (scale > 1.0)
					places = 2;
				String scaleLabel = Misc.places(scale, places);
				imageFont.setAlign(4);
				imageFont.render(imageWidthOffset - 8, offsetY + 10 - 6, "+" + scaleLabel);
				imageFont.render(imageWidthOffset - 8, offsetY + 100 + 10 - 6, "-" + scaleLabel);

				int middleY = offsetY + 10 + 50;
				int offset = sampleOffsets[ix];
				int lastMidPoint = 0;

				for (int sample = 0; sample < imageMaxWidth; sample++) {
					// Scale the min/max around the offset to fit the drawing area.
					int minPoint = (sampleMins[ix][sample] - offset) * 50 / maxAmplitude;
					int maxPoint = (sampleMaxs[ix][sample] - offset) * 50 / maxAmplitude;

					// Draw the max to min line.
					image.line(imageWidthOffset + sample, middleY - minPoint, imageWidthOffset + sample, middleY - maxPoint, 255);
					int midPoint = (minPoint + maxPoint) / 2;

					if(sample > 0)
						image.line(imageWidthOffset + sample-1, middleY - lastMidPoint, imageWidthOffset + sample, middleY - midPoint, 255);
					lastMidPoint = midPoint;
				}

				int thumbMiddleY = thumbOffsetY + 2 + 12;

				// Each thumbnail pixel covers 4 pixels of the big image.
				for (int sample = 0; sample < thumbImageMaxWidth; sample++) {
					// Each small pixel merges 4 big pixels, starting from plus or minus full scale
					// counts. 600 px gives 150 thumbnail columns.
					int minSample = fullScaleCounts[ix];
					int maxSample = -fullScaleCounts[ix];
					for(int loop = 0; loop < 4; loop++) {
						minSample = Math.min(minSample, sampleMins[ix][sample*4+loop]);
						maxSample = Math.max(maxSample, sampleMaxs[ix][sample*4+loop]);
					}

					// Scale the min/max around the offset to fit the drawing area.
					int minPoint = (minSample - offset) * 12 / maxAmplitude;
					int maxPoint = (maxSample - offset) * 12 / maxAmplitude;

					// Draw the max to min line.
					thumbImage.line(thumbImageWidthOffset + sample, thumbMiddleY - minPoint, thumbImageWidthOffset + sample, thumbMiddleY - maxPoint, 255);
					int innerMidPoint = (minPoint + maxPoint) / 2;
					if (sample > 0)
						thumbImage.line(thumbImageWidthOffset + sample - 1, thumbMiddleY - lastMidPoint, thumbImageWidthOffset + sample, thumbMiddleY - innerMidPoint, 255);
					lastMidPoint = innerMidPoint;
				}
			}

			// Write the full size thumbnail file to disk.
			PngEncoder encoder = new PngEncoder(image, 0, 9);
			try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(archiver._pngDirectory + thumbFileFull))) {
				byte[] data = encoder.pngEncode();

				if (data == null)
					System.out.println("Null image");
				else
					os.write(data);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			encoder = null;
			image = null;

			// Write the small thumbnail file to disk for the GUI to use.
			encoder = new PngEncoder(thumbImage, 0, 9);
			try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(archiver._pngDirectory + thumbFileResized))) {
				byte[] data = encoder.pngEncode();

				if (data == null)
					System.out.println("Null image");
				else
					os.write(data);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			encoder = null;
			thumbImage = null;
		}

		/** Main processing loop for this thread. */
		public abstract void run();
	}

	/**
	 * Thread that processes the queued arrivals and appends the data to the current event.
	 */
	protected static class ArrivalThread extends Thread
	{
		private boolean _terminate;
		private String _moduleName;		// Name of this module - used for logging
		private Object _sync;
		private final EvtArchiver archiver;

		protected ArrivalThread(EvtArchiver archiver)
		{
			this.archiver = archiver;
			_terminate = false;
			_moduleName = "";
			_sync = new Object();
		}

		public void shutdown()
		{
			_terminate = true;
			interrupt();
		}

		public void run()
		{
			try {
				while (!_terminate) {
					if (archiver._dataVector.size() > 0) {
						// The head packet stays in the queue until arrivalHandler returns, so
						// isReadyForShutdown and conditionalSleep still count a packet that is
						// being handled.
						SMARTSData data = (SMARTSData)archiver._dataVector.elementAt(0);
						// A packet whose handling fails is reported and dropped; the packets
						// after it are still handled.
						try {
							archiver.arrivalHandler(data);
						} catch (RuntimeException e) {
							UserMsg.error(archiver.getName() + ": " + e);
						}
						archiver._dataVector.removeElementAt(0);
					} else {
						// An empty queue wakes every waitTillIdle caller, then polls again after
						// one second.
						synchronized(_sync) {
							_sync.notifyAll();
						}
						sleep(1000);
					}
				}
			} catch (Exception e) {
			}
			// Any other exception ends the loop, including the interrupt from shutdown during sleep.
			// This last notifyAll releases waiters that would otherwise block forever.
			synchronized(_sync) {
				_sync.notifyAll();
			}
		}

		public void waitTillIdle()
		{
			// Once terminated, no further notifyAll will come, so return without waiting.
			if (_terminate)
				return;
			synchronized(_sync) {
				try {
					_sync.wait();
				} catch (InterruptedException e) {}
			}
		}
	}
}
