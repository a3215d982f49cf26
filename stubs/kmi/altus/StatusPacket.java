package kmi.altus;

/**
 * The data of a status packet (type 0x83):
 * <pre>
 * 0 system time, s since 1980 (4)   4 serial number (2)   6 station id (8)   14 event count (2)
 * 16 recording errors (2)   18 trigger status (2)   20 drive A bytes free (8)
 * 28 drive B bytes free (8, -1 for none)   36 battery, hundredths of a volt (4)
 * 40 clock source (2)   42 hardware fault flags (4)
 * </pre>
 */
public class StatusPacket extends AltusBlock {
    private static final int SIZE = 46;

    public StatusPacket() {
        super(SIZE);
    }

    public StatusPacket(AltusPacket p) {
        super(p.getData(), SIZE);
    }

    public void setSystemTime(long sec1980) {
        set4(0, sec1980);
    }

    public long getSystemTime() {
        return u4(0);
    }

    public void setSerialNumber(int v) {
        set2(4, v);
    }

    public int getSerialNumber() {
        return u2(4);
    }

    public void setStationId(String v) {
        setStr(6, 8, v);
    }

    public String getStationId() {
        return str(6, 8);
    }

    public void setEventCount(int v) {
        set2(14, v);
    }

    public int getEventCount() {
        return u2(14);
    }

    public void setRecordingErrors(int v) {
        set2(16, v);
    }

    public int getRecordingErrors() {
        return u2(16);
    }

    public void setTriggerStatus(int v) {
        set2(18, v);
    }

    public int getTriggerStatus() {
        return u2(18);
    }

    public void setDriveABytesAvailable(long v) {
        set8(20, v);
    }

    public long getDriveABytesAvailable() {
        return s8(20);
    }

    public void setDriveBBytesAvailable(long v) {
        set8(28, v);
    }

    public long getDriveBBytesAvailable() {
        return s8(28);
    }

    public void setBatteryVolts(double v) {
        set4(36, Math.round(v * 100));
    }

    public double getBatteryVolts() {
        return s4(36) / 100.0;
    }

    public void setClockSource(int v) {
        set2(40, v);
    }

    public int getClockSource() {
        return s2(40);
    }

    public void setHardwareFaults(int v) {
        set4(42, v);
    }
}
