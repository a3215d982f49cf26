package kmi.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/** An ordered store of string keys and values, with typed getters. */
public class Parameters implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, String> _map = new LinkedHashMap<>();

    public synchronized String getValue(String key) {
        return _map.get(key);
    }

    public synchronized String getValue(String key, String defaultValue) {
        String v = _map.get(key);
        return v == null ? defaultValue : v;
    }

    /** Sets a value; a null value removes the key. */
    public synchronized void setValue(String key, String value) {
        if (value == null) _map.remove(key);
        else _map.put(key, value);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getValue(key).trim());
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getValue(key).trim());
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(getValue(key).trim());
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        return (float)getDouble(key, defaultValue);
    }

    /** true/yes/on/1 and false/no/off/0, in any case; anything else gives the default. */
    public boolean getBoolean(String key, boolean defaultValue) {
        String v = getValue(key);
        if (v == null) return defaultValue;
        v = v.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) return true;
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) return false;
        return defaultValue;
    }

    /** Replaces the contents with those of another set. */
    public void load(Parameters other) {
        LinkedHashMap<String, String> copy = other.copyMap();
        synchronized (this) {
            _map = copy;
        }
    }

    /** Adds the entries of another set, replacing values under the same key. */
    public void append(Parameters other) {
        Map<String, String> copy = other.copyMap();
        synchronized (this) {
            _map.putAll(copy);
        }
    }

    public synchronized int size() {
        return _map.size();
    }

    public synchronized Enumeration getTags() {
        return Collections.enumeration(new ArrayList<>(_map.keySet()));
    }

    /** Every entry as key=value, joined by the separator. */
    public synchronized String toSingleLine(String separator) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : _map.entrySet()) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public Object clone() {
        try {
            Parameters p = (Parameters)super.clone();
            p._map = copyMap();
            return p;
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    synchronized LinkedHashMap<String, String> copyMap() {
        return new LinkedHashMap<>(_map);
    }
}
