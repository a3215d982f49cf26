package kmi.smarts.lib;

import java.util.Vector;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Software watchdog.
 * <p>
 *
 * Software watchdog is zone-based.  A WatchdogZone instance is created which
 * represents an operational region that requires routine checking to ensure
 * it is still operating properly.  The zone is started by calling addZone()
 * passing in the WatchdogZone instance.  Each zone contains a timeout value
 * in milliseconds.  If hit() is not called within timeoutMS milliseconds, the
 * zone is assumed to have failed and a priority 10 thread will automatically
 * reset the system.
 * <p>
 *
 * A priority 10 (top priority) thread runs through all zones on a 10 second
 * cycle and checks each zone to ensure the time between now and the last hit
 * is less than the zone's specified timeout value.  If any zone fails the
 * system is automatically reset.
 *
 */
public final class SWWatchdog {

    private static volatile boolean _quit = false;
    private static volatile boolean _enabled = true;
    private static volatile boolean _dumpEnabled = false;
    private static Vector _zoneList = new Vector();
    /**
     * Created and started when the class is first loaded, so checking begins before any zone is
     * added.
     */
    private static Worker _worker = new Worker();

    public static void addZone(WatchdogZone zone) {
        synchronized (_zoneList) {
            // A zone already in the list is ignored, and its last hit is not refreshed.
            if (!_zoneList.contains(zone)) {
                // The zone is hit before being added, so an old last-hit time cannot trip the
                // first check.
                zone.hit();
                _zoneList.addElement(zone);
            }
        }
    }

    public static void removeZone(WatchdogZone zone) {
        synchronized (_zoneList) {
            _zoneList.removeElement(zone);
        }
    }

    /**
     * The worker stops after its current sleep, up to 10 s later. It is never restarted.
     */
    public static void quit() {
        _quit = true;
    }

    public static void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public static void setDumpEnabled(boolean enabled) {
        _dumpEnabled = enabled;
    }

    /**
     * Reset system if any zone times out.
     */
    private static class Worker extends Thread {

        public Worker() {
            setName("SWWatchdog.Worker");
            start();
        }

        public void run() {
            setPriority(Thread.MAX_PRIORITY);
            while (!_quit) {
                Misc.sleep(10000);
                // This is checked again after the sleep, so a quit during the sleep ends the
                // thread without another check.
                if (_quit) return;
                long rtc = System.currentTimeMillis();
                // The lock is held through the whole check, so addZone and removeZone wait for it.
                synchronized (_zoneList) {
                    for (int ii = _zoneList.size() - 1; ii >= 0; ii--) {
                        WatchdogZone zone = (WatchdogZone) _zoneList.elementAt(ii);
                        // Zones are checked only every 10 s, so a zone can overrun its timeout by
                        // up to about 10 s before reset.
                        if (rtc - zone.getLastHitRTC() > zone.getTimeoutMS()) {
                            if (_enabled) {
                                UserMsg.error(Misc.EOL + "System reset by software watchdog. Zone: " + zone.getName());
                                Misc.sleep(1000);
                                if (_dumpEnabled) dumpKillJVM(false);
                                // halt does not run shutdown hooks. The exit status is 1.
                                Runtime.getRuntime().halt(1);
                            }
                            else {
                                UserMsg.warning(Misc.EOL + "Software watchdog disabled - System would have reset. Zone: " + zone.getName());
                                // With the dump enabled, a disabled watchdog still ends the JVM,
                                // because dumpKillJVM always halts.
                                if (_dumpEnabled) dumpKillJVM(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Never returns: it halts after about 151 s (30 + 120 + 1). It runs while the worker holds
         * the zone-list lock, so zone changes block until then.
         */
        private void dumpKillJVM(boolean exit) {
            String cmd = "dumpkilljvm";
            UserMsg.warning("BEGIN FAILURE DATA COLLECTION...");
            if (exit) {
                // The cause is recorded only when the watchdog was disabled.
                new ConfigFile("exit.cfg").setValue("Cause", "dumpkilljvm");
            }
            try {
                // Started in the background. A failure to start is only logged.
                SystemCall.run(cmd + " &", false);
            }
            catch (Exception ee) {
                UserMsg.error("Error calling " + cmd);
            }
            // Every module's debug mask is raised to 255 for 30 s, then set to 0.
            SMARTSModuleFactory.setAllDebugMasks(255);
            Misc.sleep(30000);
            SMARTSModuleFactory.setAllDebugMasks(0);
            UserMsg.warning("WAITING FOR JVM TO DUMP STACK TRACE AND EXIT...");
            Misc.sleep(120 * 1000);
            UserMsg.warning(cmd + " FAILED!");
            Misc.sleep(1000);
            Runtime.getRuntime().halt(1);
        }
    }
}
