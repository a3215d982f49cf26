package kmi.registration;

/**
 * STAND-IN for the licence check. It has no keys and validates nothing: every registration is
 * refused, so a program that asks runs in its demo mode.
 */
public class RegMgr {
    private static String _regFile = null;

    public static void setRegFile(String regFile) {
        _regFile = regFile;
    }

    /** @return false, always */
    public static boolean validate(RegData data) {
        return false;
    }

    public static String getInfoString(RegData data) {
        return "Unregistered: " + data + " (" + _regFile + ")";
    }
}
