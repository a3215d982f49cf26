package kmi.tools;

import java.util.concurrent.ConcurrentHashMap;

/** Routes named events to their subscribers, synchronously on the publishing thread. */
public class EventMgr {
    /** The one manager all modules share. */
    public static final EventMgr Global = new EventMgr();

    private final ConcurrentHashMap<String, EventSubscribers> _table = new ConcurrentHashMap<>();

    public EventSubscribers getSubscribers(String name) {
        return _table.computeIfAbsent(name, n -> new EventSubscribers());
    }

    public void subscribe(String name, EventHandler handler) {
        getSubscribers(name)._handlers.addIfAbsent(handler);
    }

    public void unsubscribe(String name, EventHandler handler) {
        EventSubscribers subs = _table.get(name);
        if (subs != null) subs._handlers.remove(handler);
    }

    public void publish(NamedEvent event) {
        EventSubscribers subs = _table.get(event.getName());
        if (subs != null) subs.dispatch(event);
    }

    public void publish(NamedEvent event, EventSubscribers subscribers) {
        if (subscribers != null) subscribers.dispatch(event);
    }
}
