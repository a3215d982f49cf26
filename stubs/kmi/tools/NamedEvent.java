package kmi.tools;

/** An event: a name, the object that sent it, and the data it carries. */
public class NamedEvent {
    private final String _name;
    private final Object _source;
    private final Object _data;

    public NamedEvent(String name, Object source, Object data) {
        _name = name;
        _source = source;
        _data = data;
    }

    public String getName() {
        return _name;
    }

    public Object getData() {
        return _data;
    }
}
