package kmi.tools;

/** Simple statistics over a set of samples. */
public class DataSet {
    private final int[] _samples;

    public DataSet(int[] samples) {
        _samples = samples == null ? new int[0] : samples;
    }

    public double mean() {
        if (_samples.length == 0) return 0;
        double sum = 0;
        for (int s : _samples) sum += s;
        return sum / _samples.length;
    }

    /** @return the smallest sample, or 0 for no samples */
    public double minPeak() {
        if (_samples.length == 0) return 0;
        int min = _samples[0];
        for (int s : _samples) min = Math.min(min, s);
        return min;
    }

    /** @return the largest sample, or 0 for no samples */
    public double maxPeak() {
        if (_samples.length == 0) return 0;
        int max = _samples[0];
        for (int s : _samples) max = Math.max(max, s);
        return max;
    }
}
