package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kmi.altus.AltusPacket;
import kmi.altus.StatusPacket;
import kmi.tools.DataConnection;
import kmi.tools.GMTCalendar;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;

/**
 * Jobs E1 to E4 without a modem: the recorder emulator serves a TCP line, and a client types at
 * its console as a user at a terminal does. XModem transfers run against lrzsz's sx and rx.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class EmulatorConsoleTest {
    static int port;
    static Line line;
    static File events = new File("data/events").getAbsoluteFile();

    /** The caller's emulator: a TCP server for the recorder line. */
    static class Emu extends AltusEmulatorBase {
        protected DataConnection getDataConnection() throws Exception {
            return new SimpleSocket(new ServerSocket(port));
        }
    }

    /** The caller's data source; it also keeps every broadcast it hears. */
    static class Source extends SMARTSModule {
        static Source me;
        static final List<Parameters> heard = new CopyOnWriteArrayList<>();

        protected void onCreate() {
            me = this;
        }

        protected void onArrival(String type, SMARTSData data) {
        }

        protected void onBroadcast(Parameters p) {
            heard.add((Parameters)p.clone());
        }

        public String getCategory() {
            return "Test";
        }

        /** Publishes one second of 100 samples of the value. */
        void send(int value, long time) {
            int[] s = new int[100];
            Arrays.fill(s, value);
            publishOutput(new SMARTSData(s, time, 100, 1, "dig1"));
        }

        /** @return how many broadcasts with these first Argv values have been heard */
        static int count(String... argv) {
            int n = 0;
            for (Parameters p : heard) {
                boolean all = true;
                for (int i = 0; i < argv.length; i++) all &= argv[i].equalsIgnoreCase(p.getValue("Argv" + i, ""));
                if (all) n++;
            }
            return n;
        }

        static boolean heard(String... argv) {
            return count(argv) > 0;
        }
    }

    /** A client on the recorder line, keeping all it reads in a transcript. */
    static class Line {
        final Socket sock;
        final InputStream in;
        final OutputStream out;
        final StringBuilder seen = new StringBuilder();
        int mark = 0;
        /** When set, the client plays a modem: it answers AT commands and +++ with OK, ATD with this. */
        String dialAnswer = null;
        private final StringBuilder modemLine = new StringBuilder();

        Line(int port) throws IOException {
            sock = new Socket("127.0.0.1", port);
            in = sock.getInputStream();
            out = sock.getOutputStream();
        }

        void send(String s) throws IOException {
            out.write(s.getBytes());
            out.flush();
        }

        /** Reads until the text appears after the mark; returns what was read up to its end. */
        String until(String text, long ms) throws IOException {
            long end = System.currentTimeMillis() + ms;
            while (seen.indexOf(text, mark) < 0) {
                if (System.currentTimeMillis() > end) fail("No '" + text + "' in: " + seen.substring(mark));
                if (in.available() > 0) take((char)in.read());
                else sleep(5);
            }
            int at = seen.indexOf(text, mark) + text.length();
            String got = seen.substring(mark, at);
            mark = at;
            return got;
        }

        private void take(char c) throws IOException {
            seen.append(c);
            if (dialAnswer == null) return;
            String l = modemLine.append(c).toString().trim().toUpperCase();
            if (c == '\r' || l.endsWith("+++")) {
                modemLine.setLength(0);
                if (l.startsWith("ATD")) send(dialAnswer + "\r\n");
                else if (l.startsWith("AT") || l.endsWith("+++")) send("OK\r\n");
            }
        }

        /** Reads up to a prompt that nothing follows; returns the reply before it, trimmed. */
        String prompt() throws IOException {
            String r = "";
            do {
                r += until("\r\n* ", 20000);
                sleep(150);
            } while (in.available() > 0);
            return r.substring(0, r.length() - 4).trim();
        }

        /** Types a line and returns the reply up to the next prompt, without the echo. */
        String cmd(String command) throws IOException {
            send(command + "\r");
            until(command, 5000);
            return prompt();
        }

        /** Types a line whose reply stops at a [More] prompt, answers C, returns the whole reply. */
        String paged(String command) throws IOException {
            send(command + "\r");
            until(command, 5000);
            String r = until("[More] (C=Continuous, Q=Quit, Any other key to continue)\r\n", 5000);
            return (r + key("C")).trim();
        }

        /** Answers each prompt in turn; returns the reply after the last answer. */
        String answer(String... promptsAndAnswers) throws IOException {
            for (int i = 0; i < promptsAndAnswers.length; i += 2) {
                until(promptsAndAnswers[i], 5000);
                send(promptsAndAnswers[i + 1] + "\r");
            }
            return prompt();
        }

        /** Presses one key at a prompt and returns the reply up to the next prompt. */
        String key(String k) throws IOException {
            send(k);
            return prompt();
        }

        /** Reads what arrives until the line is quiet, then moves the mark past it. */
        void drain() throws IOException {
            long quiet = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < quiet) {
                if (in.available() > 0) {
                    take((char)in.read());
                    quiet = System.currentTimeMillis() + 300;
                }
                else sleep(5);
            }
            mark = seen.length();
        }

        /**
         * Hands the line to a program's stdin and stdout until it ends, as a terminal program
         * does for a file transfer; first gives it the bytes already read for it, if any.
         */
        int peer(byte[] first, String... command) throws Exception {
            Process p = new ProcessBuilder(command).directory(new File(".")).redirectError(ProcessBuilder.Redirect.DISCARD)
                                                   .start();
            OutputStream toPeer = p.getOutputStream();
            if (first != null) {
                toPeer.write(first);
                toPeer.flush();
            }
            Thread back = new Thread(() -> {
                try {
                    p.getInputStream().transferTo(out);
                }
                catch (IOException e) {
                    // the line or the program closed
                }
            });
            back.start();
            while (p.isAlive()) {
                if (in.available() > 0) {
                    byte[] b = in.readNBytes(in.available());
                    try {
                        toPeer.write(b);
                        toPeer.flush();
                    }
                    catch (IOException e) {
                        // the program has ended
                    }
                }
                else sleep(2);
            }
            back.join();
            drain();
            send("\r");
            until("* ", 5000);
            return p.exitValue();
        }
    }

    static final String UNKNOWN = "Unknown command or invalid parameter list";

    /** Asserts that the reply holds the text, showing the reply if not. */
    static void has(String reply, String text) {
        assertTrue(reply.contains(text), reply);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes an event file in the layout GenericEvent reads: one channel of the samples. */
    static void writeEvent(File f, long trigger, int... samples) throws IOException {
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            o.writeInt(0x45565431);
            o.writeLong(trigger - 1000);
            o.writeLong(trigger);
            o.writeInt(100);
            o.writeInt(samples.length);
            o.writeInt(1);
            o.writeInt(0);
            o.writeInt(1);
            o.writeDouble(34.5);
            o.writeDouble(-118.25);
            o.writeInt(120);
            o.writeUTF("HNZ");
            o.writeInt(8388608);
            o.writeDouble(2.5);
            o.writeDouble(1.25);
            o.writeInt(1);
            for (int s : samples) o.writeInt(s);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestFiles.baseConfig("Rock=true", "DataDir=" + new File("data").getAbsolutePath());
        TestFiles.write("config/hardware.cfg", "NDigitizers=1", "NChannels=1");
        TestFiles.write("config/modules/Emu.cfg", "ModemEnable=false", "Password=secret");
        TestFiles.write("config/modules/Source.cfg", "");
        TestFiles.delete(new File("data"));
        events.mkdirs();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        TestFiles.start("Type=EmulatorConsoleTest$Source", "Name=Source", "SubscribesTo=None", "",
                        "Type=EmulatorConsoleTest$Emu", "Name=Emu", "SubscribesTo=Source_Output", "");
        RuntimeParams.setParam("dig1.Name", "dig1");
        RuntimeParams.setParam("dig1.LocalSerialNumber", "1234");
        RuntimeParams.setParam("dig1.LocalBattery", "12.5");
        // Data arrives at once, before the emulator's line is up.
        long now = System.currentTimeMillis() / 1000 * 1000;
        Source.me.send(1000, now - 2000);
        Source.me.send(1000, now - 1000);
        line = new Line(port);
        line.send("\\\\");
        line.until("* ", 20000);
        line.cmd("PASSWORD secret");
    }

    /** E1: the module serves its TCP line in block mode and switches to the console and back. */
    @Test
    void e1ServesTheLineInBlockAndCommandMode() throws Exception {
        line.send("BLOCK\r");
        line.until("Entering block mode...\r\nType '\\\\\\' <CR> to enter monitor mode\r\n", 5000);
        line.out.write(new AltusPacket((byte)3, 7, 0, 5, 1, new byte[] {1}).prepForTx());
        line.out.flush();
        AltusPacket reply;
        do {
            reply = new AltusPacket(line.in);
        } while (reply.getTypeCode() != 0x83);
        assertEquals(7, reply.getSeqNo());
        assertEquals(1234, new StatusPacket(reply).getSerialNumber());
        assertEquals(12.5, new StatusPacket(reply).getBatteryVolts(), 1e-6);
        line.mark = line.seen.length();
        line.send("\\\\");
        line.until("* ", 5000);
        assertEquals("AutoBaud Rate Disabled", line.cmd("AUTOBAUD"));
    }

    /** E2: commands that report, display or do nothing. */
    @Test
    void e2InformationCommands() throws Exception {
        String help = line.cmd("HELP");
        for (String c : new String[] {"ALARM", "ANSWERMODE", "AQ", "AUTOBAUD", "BATTERY", "BLOCK", "CD", "CALLMODE", "CLEAR",
                                      "DEFAULT", "DELETE", "DIR", "DISPLAY", "EDIT", "EEPROM", "GPS", "MD", "MKBATCH", "MODEM",
                                      "NWDEFER", "PASSWORD", "PAUSE", "Q", "RD", "RENAME", "RUN", "RX", "SLEEP", "STATUS", "SUM",
                                      "SYSTEM", "TIME", "TX", "VERSION", "WINDOW", "\\\\\\"}) {
            assertTrue(help.contains("\r\n" + c + " - ") || help.startsWith(c + " - "), c);
        }
        has(line.cmd("VERSION"), " Digitizer Software " + SMARTSVersion.getSWVersionStr() + "\r\n");
        assertTrue(Source.heard("ROCKDSPCMD", "0", "ver"));
        String status = line.cmd("STATUS");
        assertTrue(status.contains("S/N 1234\r\n") && status.contains("Battery: 12.5 V\r\n"), status);
        assertTrue(line.cmd("TIME").endsWith("Syntax: TIME year, month, day, hour, minute, seconds"));
        assertEquals("Year must be between 1980 and 2099", line.cmd("TIME 1970 1 1 0 0 0"));
        line.send("TIME 2030 1 2 3 4 5\r");
        line.until("Time will set to: 2030/01/02 03:04:05\r\nSYSTEM WILL RESTART\r\n", 5000);
        line.until("[(Y)es, (N)o]: ", 5000);
        assertTrue(line.key("N").endsWith("Action aborted"));
        // Backspace erases on the line, and control characters are dropped.
        line.send("EDX\bI\u0001T\r");
        line.until("EDX\b \bIT", 5000);
        assertEquals("EDIT mode is not supported", line.prompt());
        assertEquals("", line.cmd("Q"));
        assertEquals("", line.cmd("\\\\\\"));
        assertEquals("Unknown command or invalid parameter list", line.cmd("FOO"));
        has(line.cmd("DIS RWM"), "Serial number: 1234\r\n");
        has(line.cmd("DIS SER"), "Stream Sample Rate = 100 samples per second");
        assertTrue(line.cmd("DIS STR").startsWith("*** STREAM PARAMETERS\r\nSampling Rate = 100 sps"));
        has(line.cmd("DIS MOD"), "Modem Functions: Disabled");
        assertTrue(line.cmd("DIS BIT").startsWith("1 Channel(s) Selected: 1"));
        assertTrue(line.cmd("DIS CHA").startsWith("Ch  F.S."));
        assertTrue(line.cmd("DIS SEN").startsWith("Ch  Sens"));
        assertEquals("Unknown command or invalid parameter list", line.cmd("DIS FOO"));
    }

    /** E2: DIR, SUM, CD, MD, RD, RENAME and DELETE on an event folder of a few files. */
    @Test
    void e2FileCommands() throws Exception {
        long trigger = 1577934245678L; // 2020-01-02 03:04:05.678 GMT
        writeEvent(new File(events, "a.evt"), trigger, 100, -2097152, 4194304, 0);
        writeEvent(new File(events, "b.evt"), trigger, 1, 2);
        writeEvent(new File(events, "_c.evt"), trigger, 3);
        Files.write(new File(events, "bad.evt").toPath(), new byte[] {0x45, 0x56, 0x54, 0x31, 0});
        Files.write(new File(events, "notes.txt").toPath(), new byte[1536]);
        new File(events, "sub").mkdir();
        Files.write(new File(events, "sub/x.txt").toPath(), new byte[10]);

        String dir = line.cmd("DIR");
        assertTrue(dir.startsWith("Directory of " + events + "\r\n"), dir);
        assertTrue(dir.matches("(?s).*\r\nA        EVT +[0-9.]+ kb +[-0-9: ]+   A\r\n.*"), dir);
        assertTrue(dir.matches("(?s).*\r\nC        EVT +[0-9.]+ kb +[-0-9: ]+\r\n.*"), dir);
        assertTrue(dir.matches("(?s).*\r\nNOTES    TXT +1\\.5 kb .*"), dir);
        assertTrue(dir.contains("\r\nsub          <DIR>"), dir);
        assertTrue(dir.contains(" in 5 file(s) ("), dir);
        has(line.cmd("DIR *.evt"), " in 4 file(s) (");
        assertEquals("DRIVE NOT READY or FILE NOT FOUND", line.cmd("DIR nothere/x.evt"));

        // Each summary fills a page: answer C for a continuous listing.
        String sum = line.paged("SUM a.evt");
        assertTrue(sum.startsWith("Summary of Events in " + events + "/a.evt"), sum);
        assertTrue(sum.contains("File: " + events + "/a.evt\r\nTrigger Time: Jan 2, 2020  03:04:05.678 1 Channel(s) "
                                + "triggered:  1\r\nRuntime: 0.04 seconds, Scans: 4\r\nCh. 1 HNZ Peaks: -0.2500 0.5000 "
                                + "(x fullscale)"), sum);
        sum = line.paged("SUM a.evt 1");
        assertTrue(sum.contains("\r\n1     HNZ    -0.625006 0.874994\r\nGPS Position: 34.500000N -118.250000E 120m"), sum);
        has(line.paged("SUM *.evt"), "* Can't read " + events + "/bad.evt");
        assertEquals("DRIVE NOT READY or FILE NOT FOUND", line.cmd("SUM nothere/x.evt"));

        assertEquals("You are now in " + events + "/sub/", line.cmd("CD sub"));
        has(line.cmd("DIR"), "X        TXT");
        assertEquals("You are now in " + events + "/", line.cmd("CD A:\\EVT"));
        assertEquals("Invalid directory", line.cmd("CD nothere"));
        assertEquals("Invalid directory", line.cmd("CD .."));
        assertEquals("Unknown command or invalid parameter list", line.cmd("CD"));

        assertEquals("", line.cmd("MD newdir"));
        assertTrue(new File(events, "newdir").isDirectory());
        assertEquals("newdir already exists", line.cmd("MKDIR newdir"));
        assertEquals("Deleting: " + events + "/newdir", line.cmd("RD newdir"));
        assertFalse(new File(events, "newdir").exists());
        assertEquals("Directory is not empty", line.cmd("RMDIR sub"));
        assertEquals(events + "/nothere is not a directory", line.cmd("RD nothere"));

        assertEquals("", line.cmd("REN b.evt d.evt"));
        assertTrue(new File(events, "d.evt").exists() && !new File(events, "b.evt").exists());
        assertEquals("", line.cmd("RENAME d.evt sub"));
        assertTrue(new File(events, "sub/d.evt").exists());
        assertEquals("Source and destination have same name!", line.cmd("REN a.evt a.evt"));
        assertEquals("Unknown command or invalid parameter list", line.cmd("REN a.evt"));

        line.send("DEL notes.txt\r");
        line.until("Delete " + events + "/notes.txt [(Y)es, (N)o, (D)el all, (Q)uit]: ", 5000);
        assertEquals("Y\r\n\r\nDeleting " + events + "/notes.txt...", line.key("Y"));
        assertFalse(new File(events, "notes.txt").exists());
        line.send("DELETE *.evt\r");
        line.until("[(Y)es, (N)o, (D)el all, (Q)uit]: ", 5000);
        line.key("Q");
        assertTrue(new File(events, "a.evt").exists() && new File(events, "_c.evt").exists());
        assertEquals("Unknown command or invalid parameter list", line.cmd("DEL"));
    }

    /** E2: commands that act: alarm, acquisition, battery test, clear, default, GPS, and others. */
    @Test
    void e2ControlCommands() throws Exception {
        assertEquals("", line.cmd("ALARM OFF"));
        assertTrue(Source.heard("Notify", "Alarm", "OFF"));
        assertEquals(UNKNOWN, line.cmd("ALARM ON"));

        assertTrue(line.cmd("AQ FT 30").startsWith("Performing Functional Test..."));
        assertTrue(Source.heard("SNSCAL", "0", "30"));
        assertTrue(line.cmd("AQ SRT").startsWith("Performing Sensor Response Test..."));
        assertTrue(Source.heard("SNSCAL", "1"));
        RuntimeParams.setParam("dig1.LocalTriggerStatus", "0001");
        assertEquals("Not currently triggered", line.cmd("AQ DET"));
        assertEquals("Keyboard triggered", line.cmd("AQ TRI"));
        assertTrue(Source.heard("KBTRI", "7200"));
        RuntimeParams.setParam("dig1.LocalTriggerStatus", "0003");
        assertEquals("Already triggered", line.cmd("AQ TRI"));
        has(line.cmd("AQ PEAK 2"), "Ch    ID     Peaks (FFS)         Mean (FFS) Gain  FS (V)  Sens (V/unit)\r\n"
                                   + "             Min       Max\r\n1     C01");
        assertEquals("Bad peak mode", line.cmd("AQ PEAK 3"));
        assertEquals("Keyboard detriggered", line.cmd("AQ DET"));
        assertTrue(Source.heard("KBTRI", "1"));
        RuntimeParams.setParam("dig1.LocalTriggerStatus", "0001");
        assertEquals("Acquisition already running", line.cmd("AQ ON"));
        assertEquals("Stopping acquisition", line.cmd("AQ OFF"));
        assertEquals("Acquisition is disabled", line.cmd("AQ FT"));
        assertEquals("Acquisition already stopped - restarted timer", line.cmd("AQ OFF"));
        assertEquals("Restarting acquisition", line.cmd("AQ ON"));
        for (int i = 0; i < 40 && !Source.heard("TRResume"); i++) sleep(100);
        assertTrue(Source.heard("TRSuspend") && Source.heard("TRResume"));
        assertEquals(UNKNOWN, line.cmd("AQ FOO"));

        line.send("BATTERY 1\r");
        line.until("Are you sure you want to do this? [(Y)es, (N)o]: ", 5000);
        assertTrue(line.key("N").endsWith("Action aborted"));
        line.send("BAT 1\r");
        line.until("[(Y)es, (N)o]: ", 5000);
        line.send("Y");
        line.until("Press any key to abort\r\nSeconds remaining:\r\n", 5000);
        line.until("12.5V     \r", 5000);
        line.send("x");
        assertTrue(line.prompt().endsWith("Test aborted"));
        assertTrue(Source.heard("BATTTEST", "60") && Source.heard("BATTTEST", "0"));
        assertEquals(UNKNOWN, line.cmd("BAT 0"));

        SMARTSModule.getPersistentConfig().setValue("EventCount", "5");
        assertEquals("", line.cmd("CLEAR EVENT"));
        assertEquals("0", SMARTSModule.getPersistentConfig().getValue("EventCount"));
        Source.heard.clear();
        assertEquals("", line.cmd("CLEAR ALL"));
        assertTrue(Source.heard("Notify", "Alarm", "OFF"));
        assertEquals(UNKNOWN, line.cmd("CLEAR FOO"));

        RuntimeParams.setParam("InternalDeck", "true");
        line.send("DEFAULT DECK\r");
        line.until("[(Y)es, (N)o]: ", 5000);
        assertTrue(line.key("Y").endsWith("Default of internal deck parameters commanded"));
        assertTrue(Source.heard("DefDeck"));
        assertEquals(UNKNOWN, line.cmd("DEF FOO"));

        assertEquals("", line.cmd("GPS DIAG 61"));
        assertTrue(Source.heard("ROCKDSPCMD", "0", "tim,dgm,01") && Source.heard("ROCKGPSSOH", "SOHON")
                   && Source.heard("ROCKGPSSOH", "SNRON"));
        assertEquals("", line.cmd("GPS OFF"));
        assertTrue(Source.heard("ROCKDSPCMD", "0", "gps,off") && Source.heard("ROCKDSPCMD", "0", "tim,dgm,0"));
        assertEquals(UNKNOWN, line.cmd("GPS FOO"));

        assertEquals("", line.cmd("NWDEFER 30"));
        assertTrue(Source.heard("NWDEFER", "30"));
        assertEquals("Network Trigger module not installed", line.cmd("NWDEFER"));
        assertEquals(UNKNOWN, line.cmd("NWDEFER -1"));

        long t = System.currentTimeMillis();
        assertEquals("", line.cmd("SLEEP 1"));
        assertTrue(System.currentTimeMillis() - t >= 900);
        assertEquals(UNKNOWN, line.cmd("SLEEP"));
        line.send("PAUSE\r");
        line.until("Press RETURN to continue.", 5000);
        line.send("\r");
        assertEquals("", line.prompt());

        line.send("SYSTEM RES\r");
        line.until("[(Y)es, (N)o]: ", 5000);
        assertTrue(line.key("N").endsWith("Action aborted"));
        line.send("SYS REBOOT\r");
        line.until("[(Y)es, (N)o]: ", 5000);
        assertTrue(line.key("N").endsWith("Action aborted"));
        assertEquals(UNKNOWN, line.cmd("SYS FOO"));

        assertEquals("Command requires a modem-enabled module", line.cmd("MODEM"));
        assertEquals("Entering auto-answer mode.", line.cmd("ANSWERMODE"));
        assertEquals("Entering auto-answer mode.", line.cmd("CALLMODE"));
        assertEquals("AutoBaud Rate Disabled", line.cmd("AUTOBAUD 9600"));
    }

    /** E3: TX and RX by XModem against lrzsz, with CRC and checksum, 128 and 1K blocks. */
    @Test
    void e3XModemBothWays() throws Exception {
        byte[] data = new byte[4096];
        new Random(1).nextBytes(data);
        Files.write(new File(events, "x.evt").toPath(), data);
        for (String f : new String[] {"out1.bin", "out2.bin"}) new File(f).delete();

        line.send("TX x.evt\r");
        line.until("TX x.evt\r\n", 5000);
        assertEquals(0, line.peer(null, "rx", "-c", "out1.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File("out1.bin").toPath()));
        assertTrue(new File(events, "_x.evt").exists(), "a sent event is marked as sent");
        line.send("TX x.evt K\r");
        line.until("TX x.evt K\r\n", 5000);
        assertEquals(0, line.peer(null, "rx", "out2.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File("out2.bin").toPath()));

        byte[] odd = new byte[3000];
        new Random(2).nextBytes(odd);
        Files.write(new File("in.bin").toPath(), odd);
        line.send("RX y.evt\r");
        line.until("RX y.evt\r\n", 5000);
        assertEquals(0, line.peer(null, "sx", "-k", "in.bin"));
        assertArrayEquals(odd, Files.readAllBytes(new File(events, "y.evt").toPath()));
        // A sender that ignores the requests for CRC gets a NAK and sends with a checksum.
        line.send("RX z.evt\r");
        line.until("RX z.evt\r\n", 5000);
        line.until("\u0015", 15000);
        assertEquals(0, line.peer(new byte[] {0x15}, "sx", "in.bin"));
        assertArrayEquals(odd, Files.readAllBytes(new File(events, "z.evt").toPath()));

        line.send("RX y.evt\r");
        line.until("File exists. Overwrite? [(Y)es, (N)o]: ", 5000);
        assertTrue(line.key("N").endsWith("Transfer aborted"));
        assertEquals("File not found: " + events + "/_nothere.evt", line.cmd("TX nothere.evt"));
        assertEquals("Invalid file specification", line.cmd("RX ../x.evt"));
        assertEquals(UNKNOWN, line.cmd("RX"));
        assertEquals(UNKNOWN, line.cmd("TX"));
    }

    /** E4: a batch file made with MKBATCH and run, timed windows, and the password lock. */
    @Test
    void e4BatchWindowsAndPassword() throws Exception {
        new File("TEST.BAT").delete();
        line.send("MKBATCH test\r");
        line.until("When done, press RETURN only to close the file.\r\n> ", 5000);
        for (String l : new String[] {"; a comment", "AUTOBAUD", "RUN TEST", "EDIT"}) {
            line.send(l + "\r");
            line.until(l + "\r\n> ", 5000);
        }
        line.send("\r");
        assertTrue(line.prompt().endsWith("Batch file creation complete."));
        assertEquals(List.of("; a comment", "AUTOBAUD", "RUN TEST", "EDIT"), Files.readAllLines(new File("TEST.BAT").toPath()));
        assertEquals("* AUTOBAUD\r\nAutoBaud Rate Disabled\r\n* RUN TEST\r\nCommand not allowed from a batch file\r\n"
                     + "* EDIT\r\nEDIT mode is not supported", line.cmd("RUN test"));
        assertEquals("Batch file cannot be opened", line.cmd("RUN nope"));
        assertEquals("Invalid batch file name", line.cmd("MKBATCH ../x"));

        assertEquals("No timed recording windows defined", line.cmd("WINDOW"));
        GMTCalendar now = new GMTCalendar();
        line.send("WIN NEW\r");
        String listing = line.answer("Duration (sec): ", "30", "Hour (0-23): ", "" + now.get(Calendar.HOUR_OF_DAY),
                                     "Minute (0-59): ", "" + now.get(Calendar.MINUTE), "Daily? (Y/N): ", "N",
                                     "Month (1-12): ", "" + (now.get(Calendar.MONTH) + 1), "Day (1-31): ",
                                     "" + now.get(Calendar.DAY_OF_MONTH), "Year (2008-2099): ", "" + now.get(Calendar.YEAR));
        assertTrue(listing.matches("(?s).*\r\n1: \\w{3} \\d+, \\d{4}  \\d\\d:\\d\\d, Duration 30 secs"), listing);
        Source.heard.clear();
        Source.me.send(2000, System.currentTimeMillis());
        for (int i = 0; i < 40 && !Source.heard("KBTRI"); i++) sleep(100);
        assertTrue(Source.heard("KBTRI", "30"), "the window starts a recording when data reaches its time");
        assertEquals("No timed recording windows defined", line.cmd("WIN"));
        line.send("WIN NEW\r");
        listing = line.answer("Duration (sec): ", "60", "Hour (0-23): ", "23", "Minute (0-59): ", "59", "Daily? (Y/N): ",
                              "Y");
        assertTrue(listing.endsWith("23:59, Duration 60 secs (DAILY)"), listing);
        assertEquals(UNKNOWN, line.cmd("WIN DEL 2"));
        assertEquals("Deleted timed recording window 1", line.cmd("WIN DEL 1"));
        line.send("WIN NEW\r");
        assertEquals("0\r\n" + UNKNOWN, line.answer("Duration (sec): ", "0"));

        new File(events, "locked").mkdir();
        assertEquals("Incorrect password", line.cmd("PASSWORD wrong"));
        assertEquals("Password required", line.cmd("RD locked"));
        assertTrue(new File(events, "locked").exists());
        assertEquals("Password must be changed in module parameters", line.cmd("PASSWORD NEW"));
        assertEquals(UNKNOWN, line.cmd("PASSWORD"));
        assertEquals("", line.cmd("PASSWORD SECRET"));
        assertEquals("Deleting: " + events + "/locked", line.cmd("RD locked"));
    }

    /** Mend: lines typed ahead with MKBATCH, before its prompts, all reach the batch file. */
    @Test
    void mendMkBatchKeepsTypedAheadLines() throws Exception {
        new File("AHEAD.BAT").delete();
        line.send("MKBATCH ahead\rAUTOBAUD\rVERSION\r\r");
        assertTrue(line.prompt().endsWith("Batch file creation complete."));
        assertEquals(List.of("AUTOBAUD", "VERSION"), Files.readAllLines(new File("AHEAD.BAT").toPath()));
    }

    /** Mend: a console whose line cannot be connected stays in command mode, not block mode. */
    @Test
    void mendUnconnectedConsoleStaysInCommandMode() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(AltusEmulatorBase.COMMANDMODE, new AltusEmulatedCommandMode(null, new SimpleSocket("127.0.0.1", closed)).monitor());
    }

    /** Mend: data that arrived before the line was up no longer ends the handling of later data. */
    @Test
    void mendEarlyDataKeepsArrivalsHandled() throws Exception {
        Source.me.send(2500, System.currentTimeMillis() / 1000 * 1000);
        sleep(1500);
        String dvm = dvm();
        assertTrue(dvm.matches("(?s).*\r\n1: +2500 +mV"), dvm);
    }

    /** @return the reply of AQ DVM up to its first channel's mV, leaving it at the prompt */
    static String dvm() throws IOException {
        line.send("AQ DVM\r");
        String dvm = line.until(" mV", 5000);
        line.send("q\r");
        line.prompt();
        return dvm;
    }

    /** Mend: a block whose handling throws (null data, which a module may be handed) is dropped, not the later ones. */
    @Test
    void mendFailedBlockLeavesLaterOnesHandled() throws Exception {
        Source.me.publishOutput(null);
        Source.me.send(3500, System.currentTimeMillis() / 1000 * 1000);
        sleep(2500);
        String dvm = dvm();
        assertTrue(dvm.matches("(?s).*\r\n1: +3500 +mV"), dvm);
    }

    /** Mend: RX FW takes a system update whose name starts with its prefix (its folder is absent here). */
    @Test
    void mendRxTakesUpdateNamedAtItsStart() throws Exception {
        assumeFalse(new File("/opt/kmi").exists());
        assertEquals("Cannot create /opt/kmi/updates/pending/Update-RockFS-2.1.tgz",
                     line.cmd("RX Update-RockFS-2.1.tgz FW"));
        assertEquals("Invalid file specification", line.cmd("RX Other-2.1.tgz FW"));
    }
}
