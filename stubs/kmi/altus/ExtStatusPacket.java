package kmi.altus;

/**
 * The data of an extended status packet (type 0x86):
 * <pre>
 * 0 temperature, tenths of a degree (2)   2 clock source (2)   4 GPS status (2)   6 altitude m (4)
 * 10 latitude (double)   18 longitude (double)   26 last GPS lock, s since 1980 (4)
 * 30 last restart, s since 1980 (4)   34 fault flags (4)   38 last RAM error (4)
 * </pre>
 * Lock and restart times are given and returned in ms since 1970.
 */
public class ExtStatusPacket extends AltusBlock {
    private static final int SIZE = 42;

    public ExtStatusPacket() {
        super(SIZE);
    }

    public ExtStatusPacket(AltusPacket p) {
        super(p.getData(), SIZE);
    }

    public void setTemperature(int tenths) {
        set2(0, tenths);
    }

    public int getTemperature() {
        return s2(0);
    }

    public void setClockSource(int v) {
        set2(2, v);
    }

    public void setGPSStatus(int v) {
        set2(4, v);
    }

    public int getGPSStatus() {
        return s2(4);
    }

    public void setAltitude(int v) {
        set4(6, v);
    }

    public int getAltitude() {
        return s4(6);
    }

    public void setLatitude(double v) {
        setF8(10, v);
    }

    public double getLatitude() {
        return f8(10);
    }

    public void setLongitude(double v) {
        setF8(18, v);
    }

    public double getLongitude() {
        return f8(18);
    }

    public void setLastGPSLock(long ms1970) {
        set4(26, toSec1980(ms1970));
    }

    public long getLastGPSLock() {
        return toMs1970(u4(26));
    }

    public void setLastRestart(long ms1970) {
        set4(30, toSec1980(ms1970));
    }

    public long getLastRestart() {
        return toMs1970(u4(30));
    }

    public void setFaultFlags(int v) {
        set4(34, v);
    }

    public int getFaultFlags() {
        return s4(34);
    }

    public void setLastRAMError(int v) {
        set4(38, v);
    }

    public int getLastRAMError() {
        return s4(38);
    }
}
