package kmi.tools;

/** String helpers. */
public class StrUtil {
    /**
     * Replaces the first occurrence of target at or after start.
     * @return true if one was replaced
     */
    public static boolean stringBufferReplace(StringBuffer sb, int start, String target, String replacement) {
        int i = sb.indexOf(target, start);
        if (i < 0) return false;
        sb.replace(i, i + target.length(), replacement);
        return true;
    }
}
