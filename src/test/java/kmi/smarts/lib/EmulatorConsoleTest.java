package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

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
            heard.add(p);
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

        /** @return true once a broadcast with these Argv values has been heard */
        static boolean heard(String... argv) {
            for (Parameters p : heard) {
                boolean all = true;
                for (int i = 0; i < argv.length; i++) all &= argv[i].equalsIgnoreCase(p.getValue("Argv" + i, ""));
                if (all) return true;
            }
            return false;
        }
    }

    /** A client on the recorder line, keeping all it reads in a transcript. */
    static class Line {
        final Socket sock;
        final InputStream in;
        final OutputStream out;
        final StringBuilder seen = new StringBuilder();
        int mark = 0;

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
                if (in.available() > 0) seen.append((char)in.read());
                else sleep(5);
            }
            int at = seen.indexOf(text, mark) + text.length();
            String got = seen.substring(mark, at);
            mark = at;
            return got;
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
                    seen.append((char)in.read());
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
        assertTrue(line.cmd("VERSION").startsWith("ROCK Digitizer Software " + SMARTSVersion.getSWVersionStr() + "\r\n"));
        assertTrue(Source.heard("ROCKDSPCMD", "0", "ver"));
        String status = line.cmd("STATUS");
        assertTrue(status.contains("S/N 1234\r\n") && status.contains("Battery: 12.5 V\r\n"), status);
        assertTrue(line.cmd("TIME").endsWith("Syntax: TIME year, month, day, hour, minute, seconds"));
        assertEquals("Year must be between 1980 and 2099", line.cmd("TIME 1970 1 1 0 0 0"));
        line.send("TIME 2030 1 2 3 4 5\r");
        line.until("Time will set to: 2030/01/02 03:04:05\r\nSYSTEM WILL RESTART\r\n", 5000);
        line.until("[(Y)es, (N)o]: ", 5000);
        assertTrue(line.key("N").endsWith("Action aborted"));
        assertEquals("EDIT mode is not supported", line.cmd("EDIT"));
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
}
