package kmi.seismic;

/**
 * A boxcar (moving average) low-pass filter that may decimate: each output is the mean of the
 * last taps inputs, given once every decimation inputs after the first taps inputs.
 */
public class Filter {
    private final int[] _window;
    private final int _decimation;
    private long _sum;
    private long _nIn;
    private int _out;
    private int _sps;

    public Filter(int taps, int decimation) {
        _window = new int[Math.max(1, taps)];
        _decimation = Math.max(1, decimation);
    }

    /** Forgets every input so far. */
    public void reset() {
        java.util.Arrays.fill(_window, 0);
        _sum = 0;
        _nIn = 0;
    }

    /** Sets the input sample rate. */
    public void setSPS(int sps) {
        _sps = sps;
    }

    /** @return the output sample rate */
    public int getSPS() {
        return _sps / _decimation;
    }

    /**
     * Takes one input sample.
     * @return true when an output sample is ready in filtered()
     */
    public boolean filter(int sample) {
        int slot = (int)(_nIn % _window.length);
        _sum += sample - _window[slot];
        _window[slot] = sample;
        _nIn++;
        if (_nIn < _window.length || (_nIn - _window.length) % _decimation != 0) return false;
        _out = (int)Math.round((double)_sum / _window.length);
        return true;
    }

    public int filtered() {
        return _out;
    }

    /** @return the delay of the output behind the input in ms: half the window's span */
    public long groupDelay() {
        if (_sps <= 0) throw new IllegalStateException("Sample rate not set");
        return Math.round((_window.length - 1) * 500.0 / _sps);
    }
}
