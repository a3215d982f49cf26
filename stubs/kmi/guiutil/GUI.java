package kmi.guiutil;

import kmi.tools.UserMsg;

/**
 * STAND-IN for the desktop dialogs of the configuration tools. No one can answer a dialog on a
 * recorder or in a build, so questions get the answer "no" or no text, and errors go to the
 * user message log.
 */
public class GUI {
    /** @return false: no one is there to say yes */
    public static boolean getYesNo(String question, String title) {
        UserMsg.info(title + ": " + question + " - no");
        return false;
    }

    /** @return null: no one is there to type an answer */
    public static String getString(String prompt, String title) {
        UserMsg.info(title + ": " + prompt + " - no answer");
        return null;
    }

    public static void error(String msg) {
        UserMsg.error(msg);
    }
}
