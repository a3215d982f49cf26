package kmi.altus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An event file read whole, with per-channel peaks and means worked out from its samples. The
 * layout (big-endian, as DataOutputStream writes it):
 * <pre>
 * "EVT1"; long start time and long trigger time (ms since 1970); int samples per second;
 * int scans; int channels; int stream flags; int trigger bit map; double latitude;
 * double longitude; int elevation (m);
 * per channel: UTF id, int full-scale counts, double full scale (V), double sensitivity (V/unit),
 * int gain;
 * then the scans, each an int sample per channel.
 * </pre>
 */
public class GenericEvent {
    private static final int MAGIC = 0x45565431;
    private long _startTime, _triggerTime;
    private int _sps, _scans, _nChannels, _streamFlags, _triggerBitmap, _elevation;
    private double _latitude, _longitude;
    private String[] _ids;
    private double[] _fullScaleADC, _fullScale, _sensitivity, _min, _max, _mean;
    private int[] _gain, _minOffset, _maxOffset;

    /**
     * @return false if the file is not in this layout
     * @throws IOException if it cannot be read or ends early
     */
    public boolean loadFromFile(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.available() < 4 || in.readInt() != MAGIC) return false;
            _startTime = in.readLong();
            _triggerTime = in.readLong();
            _sps = in.readInt();
            _scans = in.readInt();
            _nChannels = in.readInt();
            _streamFlags = in.readInt();
            _triggerBitmap = in.readInt();
            _latitude = in.readDouble();
            _longitude = in.readDouble();
            _elevation = in.readInt();
            int n = _nChannels;
            _ids = new String[n];
            _fullScaleADC = new double[n];
            _fullScale = new double[n];
            _sensitivity = new double[n];
            _gain = new int[n];
            for (int c = 0; c < n; c++) {
                _ids[c] = in.readUTF();
                _fullScaleADC[c] = in.readInt();
                _fullScale[c] = in.readDouble();
                _sensitivity[c] = in.readDouble();
                _gain[c] = in.readInt();
            }
            _min = new double[n];
            _max = new double[n];
            _mean = new double[n];
            _minOffset = new int[n];
            _maxOffset = new int[n];
            for (int s = 0; s < _scans; s++) {
                for (int c = 0; c < n; c++) {
                    int v = in.readInt();
                    if (s == 0 || v < _min[c]) {
                        _min[c] = v;
                        _minOffset[c] = s;
                    }
                    if (s == 0 || v > _max[c]) {
                        _max[c] = v;
                        _maxOffset[c] = s;
                    }
                    _mean[c] += v / (double)_scans;
                }
            }
        }
        return true;
    }

    /** Drops what was read. */
    public void cleanupBeforeExit() {
        _ids = null;
        _min = _max = _mean = _fullScaleADC = _fullScale = _sensitivity = null;
        _gain = _minOffset = _maxOffset = null;
    }

    public long getStartTime() {
        return _startTime;
    }

    public long getTriggerTime() {
        return _triggerTime;
    }

    public int getSampleRate() {
        return _sps;
    }

    public int getScanCount() {
        return _scans;
    }

    /** @return the length in seconds */
    public double getDuration() {
        return _sps > 0 ? _scans / (double)_sps : 0;
    }

    public int getUsedChannels() {
        return _nChannels;
    }

    public int getStreamFlags() {
        return _streamFlags;
    }

    public int getTriggerBitmap() {
        return _triggerBitmap;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public int getElevation() {
        return _elevation;
    }

    public String getChannelID(int c) {
        return _ids[c];
    }

    public double getFullScaleADC(int c) {
        return _fullScaleADC[c];
    }

    public double getFullScale(int c) {
        return _fullScale[c];
    }

    public double getSensitivity(int c) {
        return _sensitivity[c];
    }

    public int getSensorGain(int c) {
        return _gain[c];
    }

    public double getChannelMinPeak(int c) {
        return _min[c];
    }

    public double getChannelMaxPeak(int c) {
        return _max[c];
    }

    public double getChannelMean(int c) {
        return _mean[c];
    }

    /** @return the scan where the smallest sample first occurs */
    public int getChannelMinPeakOffset(int c) {
        return _minOffset[c];
    }

    public int getChannelMaxPeakOffset(int c) {
        return _maxOffset[c];
    }
}
