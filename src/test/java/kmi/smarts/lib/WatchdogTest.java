package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kmi.tools.Misc;

/** Area A: the software watchdog, in a child JVM since an expired zone halts the process. */
class WatchdogTest {
    /** args[0] "expire": a zone of 1 s never hit; otherwise one zone hit in time and one removed. */
    public static void main(String[] args) {
        WatchdogZone kept = new WatchdogZone("Kept", 2);
        SWWatchdog.addZone(kept);
        if (args[0].equals("expire")) {
            SWWatchdog.addZone(new WatchdogZone("Forgotten", 1));
        }
        else {
            WatchdogZone removed = new WatchdogZone("Removed", 1);
            SWWatchdog.addZone(removed);
            SWWatchdog.removeZone(removed);
        }
        for (int i = 0; i < 24; i++) {
            kept.hit();
            Misc.sleep(500);
        }
        System.exit(0);
    }

    @Test
    void anExpiredZoneHaltsTheProcess() throws Exception {
        TestFiles.baseConfig();
        TestFiles.Run run = TestFiles.runJava(20, WatchdogTest.class, "expire");
        assertEquals(1, run.exit(), run.out());
        assertTrue(run.out().contains("System reset by software watchdog. Zone: Forgotten"), run.out());
    }

    @Test
    void hitAndRemovedZonesKeepItRunning() throws Exception {
        TestFiles.baseConfig();
        TestFiles.Run run = TestFiles.runJava(20, WatchdogTest.class, "keep");
        assertEquals(0, run.exit(), run.out());
    }
}
