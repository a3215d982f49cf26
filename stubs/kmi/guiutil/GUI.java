package kmi.guiutil;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Questions and messages to the user as Swing dialogs. With no display (headless) no one can be
 * asked: a question gets no yes and no typed answer, and a message goes to the error stream.
 */
public class GUI {
    /** Asks a yes/no question; true only for yes. */
    public static boolean getYesNo(String question, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + question + " (no display, taken as no)");
            return false;
        }
        return JOptionPane.showConfirmDialog(null, question, title, JOptionPane.YES_NO_OPTION)
                == JOptionPane.YES_OPTION;
    }

    /** Asks for a typed answer; null if the user cancels or there is no display. */
    public static String getString(String prompt, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + prompt + " (no display, no answer)");
            return null;
        }
        return JOptionPane.showInputDialog(null, prompt, title, JOptionPane.QUESTION_MESSAGE);
    }

    /** Shows an error message. */
    public static void error(String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("Error: " + message);
            return;
        }
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
