package kmi.altus;

/**
 * The data of an event summary packet (type 0x9B):
 * <pre>
 * 0 channels (1)   1 A/D bits (1)   2 stream flags (2)   4 samples per second (2)   6 scans (4)
 * 10 trigger time, s since 1980 (4)   14 its ms (2)   16 start time, s since 1980 (4)   20 its ms (2)
 * 22 trigger bit map (4)   26 channel bit map (4)
 * 30 a 32-byte block per channel: max peak (4), its offset (4), min peak (4), its offset (4),
 *    full scale V (float), sensitivity (float), gain (2), channel id (6)
 * </pre>
 */
public class EvtSummaryPacket extends AltusBlock {
    private static final int CH_BASE = 30;
    private static final int CH_SIZE = 32;

    public EvtSummaryPacket() {
        super(CH_BASE);
    }

    /** The offset of a field in a channel's block, growing the data area to hold it. */
    private int ch(int ix, int field) {
        int off = CH_BASE + ix * CH_SIZE;
        if (off + CH_SIZE > _buf.length) {
            byte[] b = new byte[off + CH_SIZE];
            System.arraycopy(_buf, 0, b, 0, _buf.length);
            _buf = b;
        }
        return off + field;
    }

    public void setNChannels(int n) {
        set1(0, n);
        if (n > 0) ch(n - 1, 0);
    }

    public void setA2DBits(int bits) {
        set1(1, bits);
    }

    public void setFlags(int flags) {
        set2(2, flags);
    }

    public void setSPS(int sps) {
        set2(4, sps);
    }

    public void setScans(int scans) {
        set4(6, scans);
    }

    public void setTriggerTime(long sec1980) {
        set4(10, sec1980);
    }

    public void setTriggerTimeMSec(int ms) {
        set2(14, ms);
    }

    public void setStartTime(long sec1980) {
        set4(16, sec1980);
    }

    public void setStartTimeMSec(int ms) {
        set2(20, ms);
    }

    public void setTriggerBitMap(int map) {
        set4(22, map);
    }

    public void setChannelBitMap(int map) {
        set4(26, map);
    }

    public void setMaxPeak(int ix, int v) {
        set4(ch(ix, 0), v);
    }

    public void setMaxPeakOffset(int ix, int v) {
        set4(ch(ix, 4), v);
    }

    public void setMinPeak(int ix, int v) {
        set4(ch(ix, 8), v);
    }

    public void setMinPeakOffset(int ix, int v) {
        set4(ch(ix, 12), v);
    }

    public void setFullScale(int ix, double v) {
        setF4(ch(ix, 16), v);
    }

    public void setSensitivity(int ix, double v) {
        setF4(ch(ix, 20), v);
    }

    public void setGain(int ix, int v) {
        set2(ch(ix, 24), v);
    }

    public void setChannelId(int ix, String id) {
        setStr(ch(ix, 26), 6, id);
    }
}
