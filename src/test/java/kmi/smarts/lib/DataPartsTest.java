/*
 * Checks channel grouping, several data buffers, state-of-health output and two packet formats,
 * each test building its own objects except c1. c1 starts a two-module chain from text
 * configuration: Source publishes what the test hands it, and Grouper, subscribed to Src_Output,
 * remaps and groups each arrival. Both module classes expose what they hold through static fields
 * (Source.instance, Grouper.groups), since the framework, not the test, constructs them by type
 * name. The buffer, health and packet tests each write a value, read it back and compare.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kmi.tools.GMTCalendar;
import kmi.tools.Parameters;

/** Area C jobs: channel grouping, buffers, state of health, status and QSCD packets. */
class DataPartsTest {

    /**
     * Runs once before any test, so the base configuration is in place before c1 starts modules.
     */
    @BeforeAll
    static void config() throws Exception {
        TestFiles.baseConfig();
    }

    static SMARTSData data(int ch, long startMs) {
        // The samples {ch, ch + 1} show which physical channel a record came from after its
        // channel number is remapped; data(5, t) carries {5, 6}.
        return new SMARTSData(new int[] {ch, ch + 1}, startMs, 100, ch, "DIG1");
    }

    /** A caller's front end: publishes the data the test hands it. */
    static class Source extends SMARTSModule {
        /**
         * Set by the constructor so the test can reach the module that the framework creates.
         */
        static Source instance;

        Source() {
            instance = this;
        }

        public String getCategory() {
            return "FrontEnd";
        }

        protected void onArrival(String type, SMARTSData d) {}

        void send(SMARTSData d) {
            publishOutput(d);
        }
    }

    /** A caller's module that maps arriving channels to virtual ones and groups each second. */
    static class Grouper extends SMARTSModule {
        /**
         * Static because the framework builds Grouper; the test reads the groups collected here.
         */
        static final List<SMARTSData[]> groups = new ArrayList<>();
        final VirtualChannelMapper map = new VirtualChannelMapper();
        final ChannelGroup group = new ChannelGroup(3);

        Grouper() {
            // Physical channels 4, 5 and 6 at 100 sps map to virtual 3, 1 and 2, and the group
            // slot is the virtual number minus one, so physical 5 fills slot 0.
            map.addRule(4, 100, 3, "Z");
            map.addRule(5, 100, 1, "N");
            map.addRule(6, 100, 2, "E");
        }

        public String getCategory() {
            return "Filter";
        }

        protected void onArrival(String type, SMARTSData d) {
            // Remapping before adding makes the slot follow the virtual number, not the arrival
            // order.
            d.setChNumber(map.getVirtualChannel(d.getChNumber(), d.getSPS()));
            group.addChannelData(d);
            if (group.isFull()) {
                // A copy is stored so the group can be cleared and refilled for the next second.
                groups.add(group.getArray().clone());
                group.clear();
            }
        }
    }

    @Test
    void c1GroupsMappedChannelsOfOneSecondAsTheyArrive() throws Exception {
        // Empty strings end each module block; Grp subscribes to the output of Src.
        TestFiles.start("Type=DataPartsTest$Source", "Name=Src", "SubscribesTo=None", "",
                        "Type=DataPartsTest$Grouper", "Name=Grp", "SubscribesTo=Src_Output", "");
        for (long t : new long[] {1000000, 1001000}) {
            // Channels arrive 6, 5, 4 in each second, the reverse of their slot order.
            for (int ch = 6; ch >= 4; ch--) Source.instance.send(data(ch, t));
        }
        assertEquals(2, Grouper.groups.size());
        SMARTSData[] second = Grouper.groups.get(1);
        assertEquals(1001000, second[0].getStartTime());
        assertArrayEquals(new int[] {5, 6}, second[0].getSamples()); // physical 5 is virtual 1
        assertArrayEquals(new int[] {4, 5}, second[2].getSamples());
        // Leaves one channel of second 1002000 in the group; a channel of another second then
        // makes addChannelData throw, and the exception reaches the sender.
        Source.instance.send(data(4, 1002000));
        assertThrows(ChannelGroupException.class, () -> Source.instance.send(data(5, 1003000)));

        ChIdDiscovery disc = new ChIdDiscovery();
        // Only the first record is reported as a discovery, and the id is lowercased from the
        // digitizer name plus the channel.
        assertTrue(disc.discoveryCheck(data(2, 0)));
        assertFalse(disc.discoveryCheck(data(2, 1000)));
        assertEquals("dig1.ch2", disc.getUniqId());
        ChIdDiscovery other = new ChIdDiscovery();
        other.discoveryCheck(data(2, 0));
        // After discovery, a record from a different channel is rejected with an Error.
        assertThrows(Error.class, () -> other.discoveryCheck(data(3, 1000)));
    }

    @Test
    void c2BuffersSortAndReplayTaggedData() throws Exception {
        // Capacity 3 with four puts drops the record at 0, leaving 1000, 2000 and 3000; after two
        // reads nNew counts the one left, 3000.
        SDRamRingBufferImpl ring = new SDRamRingBufferImpl(3);
        for (int i = 0; i < 4; i++) ring.put(new SMARTSData[] {data(1, i * 1000L)});
        assertEquals(1000, ring.getNext()[0].getStartTime()); // the oldest was overwritten
        assertEquals(2000, ring.getNext()[0].getStartTime());
        assertEquals(1000, ring.getPast(2)[0].getStartTime());
        assertEquals(1, ring.nNew());

        TimeLimitedSDSorter sorter = new TimeLimitedSDSorter(60);
        // Records go in out of order; get returns them by start time, releasing one only under the
        // conditions the comments below give.
        for (long t : new long[] {3000, 1000, 2000, 9000}) sorter.put(data(1, t));
        assertEquals(1000, sorter.get().getStartTime()); // first get releases at once
        assertEquals(2000, sorter.get().getStartTime()); // its successor is within 1.5 s
        assertNull(sorter.get()); // 3000 waits for the latency: 9000 is far behind it

        // Capacity 4 with six puts keeps 102000 to 105000; 104000 carries the continuous marker
        // and 105000 the trigger.
        SDPowerCycleBuffer buf = new SDPowerCycleBuffer(4);
        for (int i = 0; i < 6; i++) {
            SMARTSData d = data(1, 100000 + i * 1000L);
            SDManipulator.setTriggered(d, i == 5);
            if (i == 4) SDManipulator.setContinuousMarker(d);
            buf.put(d);
        }
        File save = new File("powercycle.bin");
        buf.writeToDisk(save.getPath());
        SDPowerCycleBuffer restored = new SDPowerCycleBuffer(4);
        assertTrue(restored.readFromDisk(save.getPath()));
        // Aligning to 105000 with 2 starts the reads two records earlier, at 103000.
        assertTrue(restored.alignTo(data(1, 105000), 2));
        SMARTSData r = restored.getNext();
        assertEquals(103000, r.getStartTime());
        assertArrayEquals(new int[] {1, 2}, r.getSamples());
        r = restored.getNext();
        assertTrue(SDManipulator.isContinuousMarker(r) && SDManipulator.isEOFMarker(r));
        assertFalse(SDManipulator.isTriggered(r));
        assertTrue(SDManipulator.isTriggered(restored.getNext()));
        assertNull(restored.getNext());
        assertFalse(restored.alignTo(data(1, 200000), 2)); // too far past the newest record
        assertFalse(SDManipulator.isDataGapMarker(new SMARTSData()));
    }

    @Test
    void c3StateOfHealthWritesSeriesFilesAndGraphs() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Floors the epoch seconds to the start of the UTC day, e.g. 1700000050 gives 1699920000.
        long day = now / 86400 * 86400;
        // Deleted so the line count reflects only this run.
        new File("Recent_Volts.soh").delete();
        // The long-term history of earlier days, as an earlier run left it.
        TestFiles.write("Longterm_Volts.soh", (day - 3 * 86400) + ",11.5,13.0", (day - 2 * 86400) + ",12.0,13.5",
                        (day - 86400) + ",11.0,12.5");
        SOHElement el = new SOHElement("Volts", "Volts", 0, 15, 0, 20, 0.25, "battery", SOHData.FLG_RTPARAMS);
        SOHData soh = new SOHData("dig1.Volts", "DIG1", el);
        Parameters rt = new Parameters();
        float[] fed = {12.5f, 99f, 13.0f}; // 99 is clamped to the raw limit 15
        for (float v : fed) {
            rt.setValue("dig1.Volts", "" + v);
            // Each value is fed for 60 calls; the three values yield the three lines checked
            // below.
            for (int s = 0; s < 60; s++) soh.checkElementUpdate(rt, true);
        }
        // Forces the graphs to be written on the next call.
        soh._forcedPlotUpdate = true;
        soh.checkElementUpdate(rt, true);

        List<String> recent = Files.readAllLines(new File("Recent_Volts.soh").toPath());
        assertEquals(3, recent.size());
        String[] f = recent.get(1).split(",");
        assertTrue(Math.abs(Long.parseLong(f[0]) - now) < 60);
        assertEquals(new GMTCalendar(Long.parseLong(f[0]) * 1000).toShortString(), f[1]);
        assertEquals("15.0", f[2]);
        // Still three lines: the run does not append today to the long-term file.
        assertEquals(3, Files.readAllLines(new File("Longterm_Volts.soh").toPath()).size());

        BufferedImage st = ImageIO.read(new File(soh._recentGraph));
        assertEquals(722, st.getWidth());
        assertEquals(80 + 17, st.getHeight());
        assertTrue(countBlue(st) > 0);
        BufferedImage lt = ImageIO.read(new File(soh._longtermGraph));
        assertEquals(362, lt.getWidth());
        assertTrue(countBlue(lt) >= 4 * 4); // a bar for each of the three days and today
        soh.cleanupSOHData();
    }

    /**
     * Masking off alpha counts only pixels whose colour is exactly pure blue, 0x0000FF.
     */
    static int countBlue(BufferedImage img) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFF) n++;
        }
        return n;
    }

    @Test
    void c4StatusPacketBuildsAndParses() {
        StatusPkt_0 p = new StatusPkt_0();
        // The station id keeps only its first eight characters, as the readback of "STATION1"
        // shows.
        p.setStationId("STATION123");
        p.setEcho(0x0102030405060708L);
        p.setRoutingCode((short)7);
        p.setStatusCode((int)StatusPkt.STATUS_ERROR);
        p.setErrorCount(3);
        p.setWarningCount(65535);
        p.setStoragePercentFree(200);
        p.setRTC(1700000000123L);
        p.setNStartups(42);
        p.setRunLogTail("run log");
        p.setErrorLogTail("error log");
        byte[] wire = p.getBuf().clone();
        assertEquals("KMI!", new String(wire, 0, 4));

        StatusPkt got = new StatusPkt();
        // The bytes are copied into a fresh packet's buffer, which must be at least as long as the
        // wire image, and then read through the type-0 view.
        System.arraycopy(wire, 0, got.getBuf(), 0, wire.length);
        StatusPkt_0 back = new StatusPkt_0(got);
        assertTrue(back.testMagic());
        assertEquals(0, back.getType());
        assertEquals("STATION1", back.getStationId());
        assertEquals(0x0102030405060708L, back.getEcho());
        assertEquals(7, back.getRoutingCode());
        // STATUS_ERROR reads back as 2.
        assertEquals(2, back.getStatusCode());
        assertEquals(3, back.getErrorCount());
        assertEquals(65535, back.getWarningCount());
        assertEquals(200, back.getStoragePercentFree());
        assertEquals(1700000000123L, back.getSMARTSRTC());
        assertEquals(42, back.getNStartups());
        assertEquals("run log", back.getRunLogTail());
        assertEquals("error log", back.getErrorLogTail());
    }

    @Test
    void c5QSCDPacketBuildsParsesAndChecksItsCRC() {
        QSCDPacket q = new QSCDPacket();
        q.setTime(1700000000);
        q.setQualityFlags(QSCDPacket.FLAGS_TIMEBAD);
        q.setDataTypeFlags(QSCDPacket.DATATYPE_WMMA);
        // A second call adds its flag to the first, giving 0x21 together.
        q.setDataTypeFlags(QSCDPacket.DATATYPE_SI);
        q.setStationCode("SEOUL1");
        q.setLocationCode("10");
        q.setUDWinMin(-1.5);
        q.setCorrelation(0.25);
        // Only the low eight bits survive, so 0x1FF reads back as 0xFF.
        q.setChannelCode2(0x1FF);
        // Called after every setter, because the CRC covers the bytes they write.
        q.setCRC();

        // Five characters of the station code are kept, so "SEOUL1" reads back as "SEOUL".
        QSCDPacket back = new QSCDPacket(q.getPkt().clone());
        assertTrue(back.checkCRC());
        assertEquals(1700000000, back.getTime());
        assertEquals(0x21, back.getDataTypeFlags());
        assertEquals("SEOUL", back.getStationCode());
        assertEquals("10", back.getLocationCode());
        assertEquals(-1.5, back.getUDWinMin());
        assertEquals(0.25, back.getCorrelation());
        assertEquals(0xFF, back.getChannelCode2());
        assertTrue(back.toString().contains("|STN=SEOUL|Loc=10|ZWm=-1.5|"));
        // Flipping one bit inside the covered bytes must make the check fail.
        back.getPkt()[100] ^= 1;
        assertFalse(back.checkCRC());

        // With start 0 and no final XOR, a lone 1 in the last byte leaves the polynomial itself.
        byte[] raw = new byte[QSCDPacket.getPktSize()];
        raw[119] = 1;
        assertEquals(0x56070368, new QSCDPacket(raw).calcCRC());
        // Bit by bit, bytes 4 to 119, most significant bit first.
        int crc = 0;
        for (int i = 4; i < 120; i++) {
            crc ^= (q.getPkt()[i] & 0xFF) << 24;
            // A negative int means the top bit is set, so the left shift is followed by an XOR
            // with the polynomial; each byte enters the top eight bits first.
            for (int b = 0; b < 8; b++) crc = crc < 0 ? (crc << 1) ^ 0x56070368 : crc << 1;
        }
        assertEquals(crc, q.getCRC());
    }
}
