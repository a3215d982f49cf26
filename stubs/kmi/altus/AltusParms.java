package kmi.altus;

/**
 * The recorder's parameter block, sent in a parameter packet (type 0x81) and written back in a
 * set-parameters packet (type 2). One layout of 2048 bytes, numbers big-endian, text NUL-padded:
 * <pre>
 *   0 header version (2)    2 header size in bytes (2)    4 instrument type (2)  6 DSP version (2)
 *   8 application version (2)  10 serial number (2)  12 installed channels (1)  13 used channels (1)
 *  14 max channels (1)     15 clock source (1)      16 station id (8)       24 site id (8)
 *  32 comment (40)         72 latitude (float)      76 longitude (float)    80 elevation m (2)
 *  82 keyboard votes (2)   84 external votes (2)    86 votes to trigger (2) 88 votes to detrigger (2)
 *  90 pre-event s (2)      92 post-event s (2)      94 min run time s (2)   96 sample rate (2)
 *  98 anti-alias filter (1)  99 GPS mode (1)        100 UTC offset hours (float)
 * 104 GPS turn-on interval (2)  106 GPS max turn-on time (2)  108 two GPS last locks, s (4 each)
 * 116 GPS status (2)      118 battery V (float)    122 temperature C (float)  126 channel map (4)
 * 130 DFS baud rate code (1)  132 DFS channel map (4)  136 SDS compression (1)  137 buffer code (1)
 * 138 SDS buffer size (2) 140 SDS sample rate (2)  142 SDS block size (2)  144 SDS channel map (4)
 * 148 SDS timeout (2)     150 modem flags (2)      152 modem init (40)     192 dial prefix (16)
 * 208 hangup command (16) 224 two phone numbers (32 each)  288 modem wait s (2)  290 pause s (2)
 * 292 max dials (2)       294 extend call min (1)  295 complete call (1)  296 daily check-in (1)
 * 297 check-in skip days (1)  298 check-in minute of day (2)
 * 320 channel n (1..18) at 320 + 96 (n - 1): id (8), network code (4), location code (4),
 *     offsets north/east/up (2 each), altitude (2), azimuth (2), physical channel (1), votes (1),
 *     sensor type (2), sensor s/n (4), gain (2), natural frequency, damping, full scale,
 *     sensitivity (floats), trigger type (1), trigger filter (1), trigger, detrigger and alarm
 *     thresholds (floats), STA, LTA, STA/LTA ratio, detrigger % (2 each), EpiSensor gain (2),
 *     range and sensed range (1 each), cal coil sensitivity (float)
 * </pre>
 */
public class AltusParms extends AltusBlock {
    private static final int SIZE = 2048;
    private static final int CH_BASE = 320;
    private static final int CH_SIZE = 96;

    /** A blank block of the layout's size, or of headerSize bytes if that is larger. */
    public AltusParms(int headerSize) {
        super(Math.max(SIZE, headerSize));
        set2(0, 1);
        set2(2, _buf.length);
    }

    /** The block a parameter packet carries. */
    public AltusParms(AltusPacket p) {
        super(p.getData(), SIZE);
    }

    private static int ch(int n, int field) {
        return CH_BASE + (n - 1) * CH_SIZE + field;
    }

    public byte[] getBuf() {
        return _buf;
    }

    public int getHeaderVersion() {
        return u2(0);
    }

    public void setHeaderSize(int v) {
        set2(2, v);
    }

    public int getHeaderSize() {
        return u2(2);
    }

    public void setInstrumentType(int v) {
        set2(4, v);
    }

    public int getDSPVersion() {
        return u2(6);
    }

    public void setAppVersion(int v) {
        set2(8, v);
    }

    public void setSerialNumber(int v) {
        set2(10, v);
    }

    public int getSerialNumber() {
        return u2(10);
    }

    public void setInstalledChan(int v) {
        set1(12, v);
    }

    public int getInstalledChan() {
        return u1(12);
    }

    public void setUsedChannels(int v) {
        set1(13, v);
    }

    public int getUsedChannels() {
        return u1(13);
    }

    public void setMaxChannels(int v) {
        set1(14, v);
    }

    public int getMaxChannels() {
        return u1(14);
    }

    public void setClockSource(int v) {
        set1(15, v);
    }

    public void setStationID(String v) {
        setStr(16, 8, v);
    }

    public String getStationID() {
        return str(16, 8);
    }

    public void setSiteID(String v) {
        setStr(24, 8, v);
    }

    public String getSiteID() {
        return str(24, 8);
    }

    public void setComment(String v) {
        setStr(32, 40, v);
    }

    public String getComment() {
        return str(32, 40);
    }

    public void setLatitude(float v) {
        setF4(72, v);
    }

    public float getLatitude() {
        return f4(72);
    }

    public void setLongitude(float v) {
        setF4(76, v);
    }

    public float getLongitude() {
        return f4(76);
    }

    public void setElevation(int v) {
        set2(80, v);
    }

    public int getElevation() {
        return s2(80);
    }

    public void setKeyboardVotes(int v) {
        set2(82, v);
    }

    public void setExternalVotes(int v) {
        set2(84, v);
    }

    public int getExternalVotes() {
        return s2(84);
    }

    public void setInstrumentVotesToTrigger(int v) {
        set2(86, v);
    }

    public int getInstrumentVotesToTrigger() {
        return s2(86);
    }

    public void setInstrumentVotesToDetrigger(int v) {
        set2(88, v);
    }

    public int getInstrumentVotesToDetrigger() {
        return s2(88);
    }

    public void setPreEvent(int v) {
        set2(90, v);
    }

    public int getPreEvent() {
        return u2(90);
    }

    public void setPostEvent(int v) {
        set2(92, v);
    }

    public int getPostEvent() {
        return u2(92);
    }

    public void setMinRunTime(int v) {
        set2(94, v);
    }

    public int getMinRunTime() {
        return u2(94);
    }

    public void setSampleRate(int v) {
        set2(96, v);
    }

    public int getSampleRate() {
        return u2(96);
    }

    public void setAntiAliasFilter(int v) {
        set1(98, v);
    }

    public int getAntiAliasFilter() {
        return u1(98);
    }

    public void setGpsMode(int v) {
        set1(99, v);
    }

    public int getGpsMode() {
        return u1(99);
    }

    public void setUTCOffset(double hours) {
        setF4(100, hours);
    }

    public double getUTCOffset() {
        return f4(100);
    }

    public void setGPSTurnOnInterval(int v) {
        set2(104, v);
    }

    public int getGPSTurnOnInterval() {
        return u2(104);
    }

    public void setGPSMaxTurnOnTime(int v) {
        set2(106, v);
    }

    public int getGPSMaxTurnOnTime() {
        return u2(106);
    }

    /** @param sec1980 the lock time in s since 1980; index 0 or 1 */
    public void setGPSLastLock(int sec1980, int index) {
        set4(108 + 4 * index, sec1980);
    }

    public void setGpsStatus(int v) {
        set2(116, v);
    }

    public void setBatteryVoltage(double v) {
        setF4(118, v);
    }

    public void setTemperature(double v) {
        setF4(122, v);
    }

    public void setChannelMap(int v) {
        set4(126, v);
    }

    public int getChannelMap() {
        return s4(126);
    }

    public void setDFSBaudRate(int v) {
        set1(130, v);
    }

    public int getDFSBaudRate() {
        return u1(130);
    }

    public void setDFSChannelMap(int v) {
        set4(132, v);
    }

    public int getDFSChannelMap() {
        return s4(132);
    }

    public void setSdsCompression(boolean v) {
        set1(136, v ? 1 : 0);
    }

    public boolean getSdsCompression() {
        return u1(136) != 0;
    }

    public void setBuf256(int v) {
        set1(137, v);
    }

    public int getBuf256() {
        return u1(137);
    }

    public void setSdsBufferSize(int v) {
        set2(138, v);
    }

    public int getSdsBufferSize() {
        return u2(138);
    }

    public void setSdsSampleRate(int v) {
        set2(140, v);
    }

    public int getSdsSampleRate() {
        return u2(140);
    }

    public void setSdsTxBlockSize(int v) {
        set2(142, v);
    }

    public int getSdsTxBlockSize() {
        return u2(142);
    }

    public void setSdsChannelMap(int v) {
        set4(144, v);
    }

    public int getSdsChannelMap() {
        return s4(144);
    }

    public void setSdsTimeOut(int v) {
        set2(148, v);
    }

    public int getSdsTimeOut() {
        return u2(148);
    }

    public void setModemFlags(int v) {
        set2(150, v);
    }

    public int getModemFlags() {
        return u2(150);
    }

    public void setModemInit(String v) {
        setStr(152, 40, v);
    }

    public String getModemInit() {
        return str(152, 40);
    }

    public void setModemPrefix(String v) {
        setStr(192, 16, v);
    }

    public String getModemPrefix() {
        return str(192, 16);
    }

    public void setModemHangup(String v) {
        setStr(208, 16, v);
    }

    public String getModemHangup() {
        return str(208, 16);
    }

    /** @param index 0 or 1 */
    public void setPhoneNumber(String v, int index) {
        setStr(224 + 32 * index, 32, v);
    }

    public String getPhoneNumber(int index) {
        return str(224 + 32 * index, 32);
    }

    public void setModemWait(int v) {
        set2(288, v);
    }

    public int getModemWait() {
        return u2(288);
    }

    public void setModemPause(int v) {
        set2(290, v);
    }

    public int getModemPause() {
        return u2(290);
    }

    public void setModemMaxDials(int v) {
        set2(292, v);
    }

    public int getModemMaxDials() {
        return u2(292);
    }

    public void setModemExtendCall(int v) {
        set1(294, v);
    }

    public int getModemExtendCall() {
        return u1(294);
    }

    public void setModemCompleteCall(boolean v) {
        set1(295, v ? 1 : 0);
    }

    public boolean getModemCompleteCall() {
        return u1(295) != 0;
    }

    public void setDailyCheckin(boolean v) {
        set1(296, v ? 1 : 0);
    }

    public boolean getDailyCheckin() {
        return u1(296) != 0;
    }

    public void setDailyCkiDays(int v) {
        set1(297, v);
    }

    public int getDailyCkiDays() {
        return u1(297);
    }

    public void setDailyCkiMinutes(int v) {
        set2(298, v);
    }

    public int getDailyCkiMinutes() {
        return u2(298);
    }

    public void setChannelID(String v, int n) {
        setStr(ch(n, 0), 8, v);
    }

    public String getChannelID(int n) {
        return str(ch(n, 0), 8);
    }

    public void setChannelNetworkCode(String v, int n) {
        setStr(ch(n, 8), 4, v);
    }

    public String getChannelNetworkCode(int n) {
        return str(ch(n, 8), 4);
    }

    public void setChannelLocationCode(String v, int n) {
        setStr(ch(n, 12), 4, v);
    }

    public String getChannelLocationCode(int n) {
        return str(ch(n, 12), 4);
    }

    public void setChannelOffsetNorth(int v, int n) {
        set2(ch(n, 16), v);
    }

    public int getChannelOffsetNorth(int n) {
        return s2(ch(n, 16));
    }

    public void setChannelOffsetEast(int v, int n) {
        set2(ch(n, 18), v);
    }

    public int getChannelOffsetEast(int n) {
        return s2(ch(n, 18));
    }

    public void setChannelOffsetUp(int v, int n) {
        set2(ch(n, 20), v);
    }

    public int getChannelOffsetUp(int n) {
        return s2(ch(n, 20));
    }

    public void setChannelAltitude(int v, int n) {
        set2(ch(n, 22), v);
    }

    public int getChannelAltitude(int n) {
        return s2(ch(n, 22));
    }

    public void setChannelAzimuth(int v, int n) {
        set2(ch(n, 24), v);
    }

    public int getChannelAzimuth(int n) {
        return s2(ch(n, 24));
    }

    /** Records that recorder channel n comes from the physical channel of the given index. */
    public void setChannelPhysicalMapping(int physical, int n) {
        set1(ch(n, 26), physical);
    }

    public void setChannelVotes(int v, int n) {
        set1(ch(n, 27), v);
    }

    public int getChannelVotes(int n) {
        return s1(ch(n, 27));
    }

    public void setChannelSensorType(int v, int n) {
        set2(ch(n, 28), v);
    }

    public int getChannelSensorType(int n) {
        return s2(ch(n, 28));
    }

    public void setChannelSensorSerialNumber(int v, int n) {
        set4(ch(n, 30), v);
    }

    public int getChannelSensorSerialNumber(int n) {
        return s4(ch(n, 30));
    }

    public void setChannelSensorGain(int v, int n) {
        set2(ch(n, 34), v);
    }

    public void setChannelNaturalFrequency(float v, int n) {
        setF4(ch(n, 36), v);
    }

    public void setChannelDamping(float v, int n) {
        setF4(ch(n, 40), v);
    }

    public void setChannelFullScale(float v, int n) {
        setF4(ch(n, 44), v);
    }

    public float getChannelFullScale(int n) {
        return f4(ch(n, 44));
    }

    public void setChannelSensitivity(float v, int n) {
        setF4(ch(n, 48), v);
    }

    public float getChannelSensitivity(int n) {
        return f4(ch(n, 48));
    }

    public void setChannelTriggerType(int v, int n) {
        set1(ch(n, 52), v);
    }

    public int getChannelTriggerType(int n) {
        return u1(ch(n, 52));
    }

    public void setChannelTriggerFilterType(int v, int n) {
        set1(ch(n, 53), v);
    }

    public int getChannelTriggerFilterType(int n) {
        return s1(ch(n, 53));
    }

    public void setChannelTriggerThreshold(float v, int n) {
        setF4(ch(n, 54), v);
    }

    public float getChannelTriggerThreshold(int n) {
        return f4(ch(n, 54));
    }

    public void setChannelDetriggerThreshold(float v, int n) {
        setF4(ch(n, 58), v);
    }

    public float getChannelDetriggerThreshold(int n) {
        return f4(ch(n, 58));
    }

    public void setChannelAlarmThreshold(float v, int n) {
        setF4(ch(n, 62), v);
    }

    public float getChannelAlarmThreshold(int n) {
        return f4(ch(n, 62));
    }

    public void setChannelSTALength(int v, int n) {
        set2(ch(n, 66), v);
    }

    public int getChannelSTALength(int n) {
        return u2(ch(n, 66));
    }

    public void setChannelLTALength(int v, int n) {
        set2(ch(n, 68), v);
    }

    public int getChannelLTALength(int n) {
        return u2(ch(n, 68));
    }

    public void setChannelSTALTATriggerRatio(int v, int n) {
        set2(ch(n, 70), v);
    }

    public int getChannelSTALTATriggerRatio(int n) {
        return u2(ch(n, 70));
    }

    public void setChannelSTALTADetriggerPercent(int v, int n) {
        set2(ch(n, 72), v);
    }

    public int getChannelSTALTADetriggerPercent(int n) {
        return u2(ch(n, 72));
    }

    public void setChannelEpiSensorGain(int v, int n) {
        set2(ch(n, 74), v);
    }

    public void setChannelEpiSensorRangeCode(int v, int n) {
        set1(ch(n, 76), v);
    }

    public void setChannelEpiSensorSensedRangeCode(int v, int n) {
        set1(ch(n, 77), v);
    }

    public void setChannelEpiSensorCalCoilSensitivity(float v, int n) {
        setF4(ch(n, 78), v);
    }
}
