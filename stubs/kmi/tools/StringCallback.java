package kmi.tools;

/** Takes one message string. */
public interface StringCallback {
    void handle(String msg);
}
