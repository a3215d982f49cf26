package kmi.tools;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The handlers subscribed to one event name. It is live: later subscriptions show in it, and a
 * handler may unsubscribe while the event is being dispatched.
 */
public class EventSubscribers {
    final CopyOnWriteArrayList<EventHandler> _handlers = new CopyOnWriteArrayList<>();

    void dispatch(NamedEvent event) {
        for (EventHandler h : _handlers) {
            h.handle(event);
        }
    }
}
