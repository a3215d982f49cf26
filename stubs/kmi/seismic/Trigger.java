package kmi.seismic;

/**
 * An STA/LTA detector: short- and long-term averages of the absolute deviation from the running
 * mean. It triggers when STA rises above onRatio times LTA and detriggers when STA falls below
 * offRatio times LTA. The LTA (and mean) are held while triggered or while a global trigger is
 * on, and no trigger is given before one LTA span of samples has been seen.
 */
public class Trigger {
    private final double _staK;
    private final double _ltaK;
    private final double _onRatio;
    private final double _offRatio;
    private final long _warmUp;
    private double _mean;
    private double _sta;
    private double _lta;
    private long _n;
    private boolean _on;
    private boolean _global;

    public Trigger(int sps, double staSeconds, double ltaSeconds, double onRatio, double offRatio) {
        _staK = 1.0 / Math.max(1.0, staSeconds * sps);
        _ltaK = 1.0 / Math.max(1.0, ltaSeconds * sps);
        _warmUp = Math.round(ltaSeconds * sps);
        _onRatio = onRatio;
        _offRatio = offRatio;
    }

    public void reset() {
        _n = 0;
        _sta = _lta = 0;
        _on = false;
    }

    /** Takes one sample; @return true while triggered */
    public boolean isExceeded(int sample) {
        if (_n++ == 0) _mean = sample;
        double dev = Math.abs(sample - _mean);
        _sta += (dev - _sta) * _staK;
        if (!_on && !_global) {
            _mean += (sample - _mean) * _ltaK;
            _lta += (dev - _lta) * _ltaK;
        }
        if (_n <= _warmUp) return false;
        if (!_on && _sta > _onRatio * _lta && _sta > 0) _on = true;
        else if (_on && _sta < _offRatio * _lta) _on = false;
        return _on;
    }

    /** Told that the whole system is (true) or is no longer (false) in an event. */
    public void notifyOfGlobalTrigger(boolean on) {
        _global = on;
    }

    public String toString() {
        return "STA/LTA " + Math.round(_sta) + "/" + Math.round(_lta) + (_on ? " on" : " off");
    }
}
