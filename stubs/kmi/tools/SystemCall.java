package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** Runs a command line through the shell. */
public class SystemCall {
    /**
     * Runs the command; with wait true, waits for it to end.
     * @return the exit code, or 0 when not waiting
     */
    public static int run(String cmd, boolean wait) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(shell(cmd)).inheritIO().start();
        return wait ? p.waitFor() : 0;
    }

    /**
     * Runs the command and waits for it, as Runtime.exec does with its environment and folder.
     * @param env NAME=value settings added to the environment, or null
     * @param dir the working folder, or null for this one
     * @return the lines it printed on stdout and stderr
     */
    public static String[] runWithStdIO(String cmd, String[] env, File dir) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(shell(cmd)).directory(dir).redirectErrorStream(true);
        for (int i = 0; env != null && i < env.length; i++) {
            int eq = env[i].indexOf('=');
            pb.environment().put(env[i].substring(0, eq), env[i].substring(eq + 1));
        }
        Process p = pb.start();
        p.getOutputStream().close();
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) lines.add(line);
        }
        p.waitFor();
        return lines.toArray(new String[0]);
    }

    private static String[] shell(String cmd) {
        return Misc.isWindows() ? new String[] {"cmd", "/c", cmd} : new String[] {"/bin/sh", "-c", cmd};
    }
}
