package kmi.smarts.lib;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Sorts SMARTSData by startTime into an ordered list enforcing a 
 * maximum latency of a given number of seconds.
 */
public class TimeLimitedSDSorter {
    private static SDTimeComparator _sdTCompare = new SDTimeComparator();

    private Vector _list = new Vector();
    private long _maxLatencyMS = 0;
    private long _lastReleaseMS = 0;
    
    /**
     * Create a sorter that allows data to be held for up to maxLatencySecs
     * seconds before being released by the get() method.
     */
    public TimeLimitedSDSorter(int maxLatencySecs) {
     	// Converts seconds to milliseconds, e.g. 5 becomes 5000.
     	_maxLatencyMS = maxLatencySecs*1000;
    }
    
    public void put(SMARTSData sd) {
	if (sd != null) {
	    _list.add(sd);
	    // Re-sorted on every put, so element 0 is always the earliest start time.
	    Collections.sort(_list, _sdTCompare);
	}
    }
    
    /**
     * Returns the oldest SMARTSData if more than the max latency
     * has passed since the last release, or if the next item's
     * nominal start time is within 1.5 seconds of it.
     * Otherwise returns null.
     */
    public SMARTSData get() {
	long now;
	SMARTSData rtn = null;

	if (_list.size() < 1) return rtn;

	now = System.currentTimeMillis();
	rtn = (SMARTSData)_list.elementAt(0);

	// _lastReleaseMS starts at 0, so the first get always releases. After that, data is released
	// once per max-latency interval.
	if (now - _lastReleaseMS > _maxLatencyMS) {
	    _lastReleaseMS = now;
	    _list.removeElementAt(0);
	} else {
	    // if the second item is within 1.5 seconds of the first
	    // then release the first item and continue to do so
	    // until the second item is more than 1.5 seconds later
	    // than the first.
	    if (_list.size() > 1) {
		long t1 = ((SMARTSData)_list.elementAt(1)).getNominalStartTime();
		long t0 = rtn.getNominalStartTime();
		// Between timed releases, the head is released early when the next item starts less than
		// 1500 ms later, e.g. 10000 and 11200.
		if ((int)(t1-t0) < 1500) {
		    _lastReleaseMS = now;
		    _list.removeElementAt(0);
		} else {
		    rtn = null;
		}
	    } else {
		rtn = null;
	    }
	}

	return rtn;
    }

    private static class SDTimeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            SMARTSData s1 = (SMARTSData)o1;
            SMARTSData s2 = (SMARTSData)o2;
            // Sorts by getStartTime, while get compares getNominalStartTime.
            return (int)(s1.getStartTime()-s2.getStartTime());
        }
    }
}
