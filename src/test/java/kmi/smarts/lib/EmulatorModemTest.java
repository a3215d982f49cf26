package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kmi.tools.DataConnection;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;

/**
 * Job E4 with a modem: the client on the recorder line plays the modem, answering its AT
 * commands, then calls in to the console, and takes the call the recorder dials out.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class EmulatorModemTest {
    static int port;
    static EmulatorConsoleTest.Line line;
    static String banner;

    /** The caller's emulator, a unit that keeps dial-outs on hold on request (MOD HOLD). */
    static class Emu extends AltusEmulatorBase {
        protected DataConnection getDataConnection() throws Exception {
            return new SimpleSocket(new ServerSocket(port));
        }

        public boolean isCGSUnit() {
            return true;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestFiles.baseConfig();
        TestFiles.write("config/hardware.cfg", "NDigitizers=1", "NChannels=1");
        TestFiles.write("config/modules/Emu.cfg", "ModemEnable=true", "Buffer=0", "ModemSetupCmd=ATZ",
                        "PhoneNumber1=5551234", "ConnectWait=10");
        TestFiles.write("config/modules/Source.cfg", "");
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        TestFiles.start("Type=EmulatorConsoleTest$Source", "Name=Source", "SubscribesTo=None", "",
                        "Type=EmulatorModemTest$Emu", "Name=Emu", "SubscribesTo=Source_Output", "");
        line = new EmulatorConsoleTest.Line(port);
        line.dialAnswer = "CONNECT 9600";
        // The recorder resets the modem: escape, hang up twice, then its setup command.
        line.until("Hanging up...\r\n", 20000);
        line.until("+++", 5000);
        line.until("ATH0\rATH0\rATZ\r", 10000);
        awaitModemPowerOff(2);
    }

    /** Waits until the recorder has switched the modem's power off n times, as it does after a reset. */
    static void awaitModemPowerOff(int n) {
        for (int i = 0; i < 100 && EmulatorConsoleTest.Source.count("ModemPwrGPIO", "OFF") < n; i++) EmulatorConsoleTest.sleep(50);
        assertEquals(n, EmulatorConsoleTest.Source.count("ModemPwrGPIO", "OFF"));
    }

    /** A call comes in: the caller presses \ and gets the console, then hangs up with ANSWERMODE. */
    @Test
    void e4ModemAnswersACall() throws Exception {
        line.send("\\");
        line.until("* ", 10000);
        String mod = line.cmd("MODEM");
        assertTrue(mod.startsWith("Modem Functions: Enabled\r\nModem HOLD: OFF\r\nModem Initialization Command: ATZ"), mod);
        assertTrue(mod.contains("Event Alert Primary Phone #: 5551234\r\n"), mod);
        assertEquals("", line.cmd("MOD PHO 2 5559876"));
        assertTrue(line.cmd("MOD").contains("Event Alert Alternate Phone #: 5559876\r\n"));
        assertEquals("", line.cmd("MOD CHE 7 5 2"));
        assertTrue(line.cmd("MOD").contains("Modem Checkin Time: 07:05, skip 2 days\r\n"));
        assertEquals("", line.cmd("MOD CHE -1"));
        assertEquals(EmulatorConsoleTest.UNKNOWN, line.cmd("MOD CHE 25 0 0"));
        assertEquals("Modem dial-outs are on hold (HOLD ON)", line.cmd("MOD HOLD ON"));
        assertTrue(line.cmd("STATUS").endsWith("NOTE: MODEM CALLS ARE ON HOLD!"));
        assertEquals("Modem dial-outs are allowed (HOLD OFF)", line.cmd("MOD HOLD OFF"));
        assertEquals("Clearing dial-out reasons.", line.cmd("SUCCESS"));
        line.send("ANSWERMODE\r");
        line.until("Entering auto-answer mode.\r\n", 5000);
        line.until("Hanging up...\r\n", 5000);
        line.until("ATH0\rATH0\rATZ\r", 10000);
        awaitModemPowerOff(3);
    }

    /** An alarm makes the recorder dial out; the call connects and shows why it was made. */
    @Test
    void e4ModemDialsOutAfterNotify() throws Exception {
        dialOut();
        assertTrue(banner.matches("(?s)FROM: .*\r\nS/N 0\r\nStn ID: \r\nDATE: [^\r]*\r\nMESSAGE\\(S\\):\r\nALARM\r\n\r\n"
                                  + "Press \"\\\\\" to go to command line\r\n"), banner);
        line.send("\\");
        line.until("* ", 10000);
        assertEquals("AutoBaud Rate Disabled", line.cmd("AUTOBAUD"));
    }

    /**
     * Mend: the call banner gives the hour of the day (0-23), not of the half day; the two differ
     * from 12:00 GMT on, when this test tells them apart.
     */
    @Test
    void mendBannerHourIsOfTheDay() throws Exception {
        dialOut();
        String date = banner.replaceAll("(?s).*\r\nDATE: ([^\r]*)\r\n.*", "$1");
        SimpleDateFormat f = new SimpleDateFormat("MMM d, yyyy  HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        long shown = f.parse(date).getTime();
        assertTrue(Math.abs(shown - bannerTime) < 10000, date);
    }

    static long bannerTime;

    /** Raises an alarm and takes the call the recorder makes, once. */
    static void dialOut() throws Exception {
        if (banner != null) return;
        Parameters p = new Parameters();
        p.setValue("Argc", "3");
        p.setValue("Argv0", "NOTIFY");
        p.setValue("Argv1", "ALARM");
        p.setValue("Argv2", "ON");
        SMARTSModule.broadcast(p);
        line.until("ATH0\r", 15000);
        line.until("ATDT5551234\r", 10000);
        banner = line.until("Press \"\\\" to go to command line\r\n", 10000);
        bannerTime = System.currentTimeMillis();
    }
}
