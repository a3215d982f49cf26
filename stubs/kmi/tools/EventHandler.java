package kmi.tools;

/** Receives the events it is subscribed to. */
public interface EventHandler {
    void handle(NamedEvent event);
}
