package kmi.smarts.lib;

import kmi.seismic.Trigger;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Base class for various algorithm and attribute based trigger
 * modules.  Output data is data that is both triggered and detriggered.
 */
public abstract class TriggerBase extends SMARTSModule {
    /**
     * _trigger decides per-sample exceedance and output. _alarm only causes the alarm broadcast.
     */
    private Trigger _trigger = null;
    private Trigger _alarm = null;

    private String _uniqId = null;
    private boolean _prevSampleExceeded = false;

    private boolean _debugOutputTriggerInfo = false;
    private boolean _debugOutputDetriggerInfo = false;
    private boolean _debugOutputAllSamples = false;

    // keep track of key board triggers here since it has to bypass any 
    // hold on and hold off stuff
    private int _kbTriggerSecs = 0;
    private int _nwTriggerSecs = 0;
 
    private int _triggerVotes = 0;
    private int _detriggerVotes = 0;

    /**
     * Resets the trigger and alarm implementations if present.
     */
    public void onInit() {
	setReadyForShutdown();
	if (_trigger != null)_trigger.reset();
	if (_alarm != null) _alarm.reset();
    }

    /**
     * Setup implementation-specific trigger parameters.  Set trigger
     * parameters except for triggerVotes and detriggerVotes as they
     * will be updated by the rereadDynamicTriggerBaseParameters() method.
     * Call either setTriggerImpl() or setAlarmImpl().
     */
    protected abstract void createTriggerImpl(String uniqTrigId, int sps);

    /**
     * Call this method if affected data chain outputs (detriggered) data.
     */
    public void setTriggerImpl(Trigger ti) {
	_trigger = ti;
	_trigger.reset();
    }

    /**
     * Call this method if affected data chain doesn't generate (detriggered) data
     * and an alarm is to be generated based on the specified trigger
     * implementation.
     */
    public void setAlarmImpl(Trigger ti) {
	_alarm = ti;
	_alarm.reset();
    }

    /**
     * Returns true.
     */
    protected boolean isSingleChModule() { return true; }

    /**
     * The trigger implementation is created and the data chain's
     * trigger parameters for the data stream are refreshed during
     * the very first data message.
     */
    public void onArrival(String streamId, SMARTSData sd) {
	// createTriggerImpl installs a trigger through setTriggerImpl, an alarm through setAlarmImpl,
	// or both; without a trigger the samples only feed the alarm and nothing is published.
	if (_trigger == null && _alarm == null) {
	    createTriggerImpl(sd.getUniqId(), sd.getSPS());
	    _uniqId = sd.getUniqId();
	    rereadDynamicTriggerBaseParameters();
	    _debugOutputTriggerInfo = isDebugMask(1);
	    _debugOutputDetriggerInfo = isDebugMask(2);
	    _debugOutputAllSamples = isDebugMask(8388608);
	    // Starting as exceeded means an initial exceeding sample publishes nothing, while an
	    // initial quiet sample publishes a detrigger.
	    _prevSampleExceeded = true;
	}

	int nSamps = sd.getNSamples();
	int[] d = sd.getSamples();
	SMARTSData sdb = null;
	boolean createAlarm = false;

	for (int i=0; i<nSamps; i++) {
	    // An active keyboard or network trigger counts as exceeded whatever the sample value.
	    if (_trigger != null && (_trigger.isExceeded(d[i]) || _kbTriggerSecs > 0 || _nwTriggerSecs > 0)) {
		// Publishes only on a state change, unless the all-samples debug mask is set, in which
		// case every sample publishes.
		if (!_prevSampleExceeded || _debugOutputAllSamples) {
		    if (_debugOutputTriggerInfo) 
			if (_kbTriggerSecs > 0) {
			    UserMsg.debug(getName()+": KBTriggered, dataT="+sd.getStartTime());
			} else if (_nwTriggerSecs > 0) {
                            UserMsg.debug(getName()+": NWTriggered, dataT="+sd.getStartTime()); 
                        } else {
			    UserMsg.debug(getName()+": "+_trigger.toString()+", "+
				"dataT="+sd.getStartTime()+", sampleN="+i);
			}
		    _prevSampleExceeded = true;
		    // The output message carries no samples, only the time of the transition sample.
		    sdb = new SMARTSData(null, sd.getSampleTime(i), sd.getSPS(), sd.getChNumber(), sd.getDigitizerId());
		    // setup trigger attributes on sdb
                    if (_kbTriggerSecs > 0) {
                        SDManipulator.setKbTriggered(sdb,true);
			SDManipulator.setTriggered(sdb,false);
			SDManipulator.setNwTriggered(sdb,false);
                    } else if (_nwTriggerSecs > 0) {
			SDManipulator.setNwTriggered(sdb, true);
			SDManipulator.setTriggered(sdb,false);
			SDManipulator.setKbTriggered(sdb,false);
		    } else {
			SDManipulator.setTriggered(sdb,true);
			SDManipulator.setKbTriggered(sdb,false);
			SDManipulator.setNwTriggered(sdb,false);
		    }
		    publishOutput(sdb);
		}
	    } else if (_trigger != null) {
		// Here, this data is not exceeding for this module.
		if (_prevSampleExceeded || _debugOutputAllSamples) {
		    // Data no longer exceeded.
		    if (_debugOutputDetriggerInfo) 
			UserMsg.debug(getName()+": "+_trigger.toString()+", "+
			    "dataT="+sd.getStartTime()+", sampleN="+i);
		    _prevSampleExceeded = false;
		    sdb = new SMARTSData(null, sd.getSampleTime(i), sd.getSPS(), sd.getChNumber(), sd.getDigitizerId());
		    SDManipulator.setTriggered(sdb,false);
		    SDManipulator.setKbTriggered(sdb,false);
		    publishOutput(sdb);
		}
	    }
	    // The alarm is checked on every sample independently of trigger state. At most one
	    // broadcast is sent per message.
	    if (_alarm != null && _alarm.isExceeded(d[i])) createAlarm = true;
	}

	if (createAlarm) {
	    // build alarm parameter and broadcast
	    Parameters parms = new Parameters();
	    parms.setValue("Argc", "3");
	    parms.setValue("Argv0", "Notify");
	    parms.setValue("Argv1", "Alarm");
	    parms.setValue("Argv2", "On");
	    broadcast(parms);
	}
	// KB/NW trigger secs are decremented once per non-empty data message
	if (_kbTriggerSecs > 0 && nSamps > 0) _kbTriggerSecs--;
	if (_nwTriggerSecs > 0 && nSamps > 0) _nwTriggerSecs--;
    }

    /**
     * Rereads the trigger and detrigger votes from the configuration
     * and publishes them as runtime parameters for this data stream.
     */
    protected void rereadDynamicTriggerBaseParameters() {
	// Does nothing until the first data message sets _uniqId.
	if (_uniqId != null) {
	    String tempId;
	    tempId = _uniqId+".TriggerVotes";
	    _triggerVotes = getConfig().getInt("TriggerVotes", 1);
	    RuntimeParams.setParam(tempId, ""+_triggerVotes);

	    tempId = _uniqId+".DetriggerVotes";
	    _detriggerVotes = getConfig().getInt("DetriggerVotes", 1);
	    RuntimeParams.setParam(tempId, ""+_detriggerVotes);

	}
    }

    /**
     * Receive a broadcast and set _kbTriggerSecs if "KBTRI" or
     * _nwTriggerSecs if "NWTRI" received, where "Argv1" indicated
     * seconds affected.
     */
    protected void onBroadcast(Parameters p) {
        String uname = p.getValue("Argv0", "none");
        int secs = 0;
        if (uname.equalsIgnoreCase("KBTRI")) {
            // A missing value or one below 1 becomes 1. A new KBTRI replaces the remaining count,
            // e.g. 5 keeps the trigger on for the next 5 non-empty messages.
            secs = p.getInt("Argv1", 1);
            if (secs < 1) secs = 1;
	    _kbTriggerSecs = secs;
	} else if (uname.equalsIgnoreCase("NWTRI")) {
            secs = p.getInt("Argv1", 1);
            if (secs < 1) secs = 1;
	    _nwTriggerSecs = secs;
        } else if (uname.equalsIgnoreCase("NOTIFY")) {
	    // NOTIFY is ignored until the first data message has created the trigger.
	    if (_trigger == null) return;
             if (p.getValue("Argv1", "none").equalsIgnoreCase("EVENTSTART")) {
                 _trigger.notifyOfGlobalTrigger(true);
             } 
            if (p.getValue("Argv1", "none").equalsIgnoreCase("EVENTEND")) {
                 _trigger.notifyOfGlobalTrigger(false);
            }

        }
    }

    /**
     * Returns "Trigger".
     */
    public String getCategory() { return "Trigger"; }
}
