package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: files in the test's working folder (each test class runs in its own JVM there),
 * and a module system started from them.
 */
final class TestFiles {
    private TestFiles() {}

    /** Writes a text file of the given lines, making its folders. */
    static File write(String path, String... lines) throws IOException {
        File f = new File(path);
        if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
        return f;
    }

    /** Deletes a file or a folder with all it holds. */
    static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    /**
     * Empties config/ and writes the hardware.cfg and smarts.cfg every module system reads: logs
     * to the console, watchdog off. Extra smarts.cfg lines come after, so they override these.
     */
    static void baseConfig(String... smartsLines) throws IOException {
        delete(new File("config"));
        write("config/hardware.cfg", "NDigitizers=1");
        String[] smarts = new String[smartsLines.length + 3];
        smarts[0] = "LogFile=console";
        smarts[1] = "ErrorFile=console";
        smarts[2] = "SWWatchdogEnabled=false";
        System.arraycopy(smartsLines, 0, smarts, 3, smartsLines.length);
        write("config/smarts.cfg", smarts);
    }

    /**
     * Writes config/layout.cfg from the lines (blocks of Type, Name and SubscribesTo separated by
     * blank lines) and starts the module system as a program does: router, factory, produce with
     * this package, enableAll.
     */
    static SMARTSModuleFactory start(String... layoutLines) throws Exception {
        write("config/layout.cfg", layoutLines);
        UserMsgRouter.doSetup();
        SMARTSModuleFactory factory = new SMARTSModuleFactory();
        factory.produce("kmi.smarts.lib.", "config/layout.cfg", 0);
        factory.enableAll();
        return factory;
    }

    /** What a child JVM printed and its exit code, -1 if it was killed at the time limit. */
    record Run(int exit, String out) {}

    /**
     * Runs a main class of the tests in a child JVM in this working folder, for jobs that end the
     * process.
     */
    static Run runJava(int timeoutSeconds, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()));
        cmd.addAll(List.of(args));
        File out = File.createTempFile("child", ".txt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        String text = Files.readString(out.toPath());
        out.delete();
        return new Run(ended ? p.exitValue() : -1, text);
    }
}
