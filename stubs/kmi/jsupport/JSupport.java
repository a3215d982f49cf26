package kmi.jsupport;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * STAND-IN for the native hardware calls of the recorder's host. The hardware id is read from
 * this machine's network interfaces, disk figures come from the file system, and access to the
 * LPT port (used for the hardware watchdog and CPU power-off) is always refused.
 */
public class JSupport {
    /**
     * The MAC address of a network interface as 12 hex digits, or 000000000000 if none has one.
     * @param anyInterface true to take the first interface by name, false to take only one that is up
     */
    public static String getMACAddr(boolean anyInterface) {
        try {
            ArrayList<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
            list.sort(Comparator.comparing(NetworkInterface::getName));
            for (NetworkInterface ni : list) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0 || (!anyInterface && !ni.isUp())) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(String.format("%02X", b));
                return sb.toString();
            }
        }
        catch (Exception e) {
            // no interfaces to read
        }
        return "000000000000";
    }

    /** Port access is refused on this host. */
    public static boolean ioPerm(int address, int count, boolean on) {
        return false;
    }

    /** @throws IllegalStateException always, since port access is never granted */
    public static int inB(int address) {
        throw new IllegalStateException("No I/O port access on this host.");
    }

    /** @throws IllegalStateException always, since port access is never granted */
    public static void outB(int value, int address) {
        throw new IllegalStateException("No I/O port access on this host.");
    }

    public static long getDiskKBAvailable(String path) {
        return new File(path.isEmpty() ? "." : path).getUsableSpace() / 1024;
    }

    public static long getDiskKBTotal(String path) {
        return new File(path.isEmpty() ? "." : path).getTotalSpace() / 1024;
    }
}
