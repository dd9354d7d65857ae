/*
 * Wraps a string-keyed map of parsed response data with typed getters. Each getter returns a
 * default when the key is absent: null for objects and lists, 0 for numbers, false for booleans.
 * Present values are cast directly, so a value of an unexpected type raises ClassCastException.
 */
package me.weltator.android.framework;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class DataMap {
    private Map<String, Object> map;

    public DataMap(Map<String,Object> map) {
        this.map = map;
    }
    /** whether the wrapped map is null */
    public boolean isNull() {
        return map==null;
    }
    /** is key contained in result */
    public boolean containsKey(String key) {
        // Dereferences the wrapped map, so callers holding a DataMap built from null must check
        // isNull first.
        return map.containsKey(key);
    }
    /** get value of a key, return null if no such value */
    public String getString(String key) {
        if (!containsKey(key)) {
            return null;
        }
        return (String)map.get(key);
    }

    public List<String> getStringList(String key) {
        if (!containsKey(key)) {
            return null;
        }
        return (List<String>)map.get(key);
    }


    /**
     * Accepts a BigDecimal, truncated by intValue, or an Integer; for example 3.9 as BigDecimal
     * returns 3.
     */
    public int getInt(String key) {
        if (!containsKey(key)) {
            return 0;
        }

        if (map.get(key) instanceof BigDecimal) {
            return ((BigDecimal)map.get(key)).intValue();
        }
        else {
            return (Integer)map.get(key);
        }
    }

    /**
     * Checks Long first, then BigDecimal, and otherwise casts to Integer and widens it to long.
     */
    public long getLong(String key) {
        if (!containsKey(key)) {
            return 0;
        }

        if (map.get(key) instanceof Long) {
            return (Long)map.get(key);
        }

        if (map.get(key) instanceof BigDecimal) {
            return ((BigDecimal)map.get(key)).longValue();
        }
        return (Integer)map.get(key);
    }

    /**
     * Narrows Double and BigDecimal values to float; any other value must already be a Float.
     */
    public float getFloat(String key) {
        if (!containsKey(key)) {
            return 0;
        }

        if (map.get(key) instanceof Double) {
            return ((Double)map.get(key)).floatValue();
        }

        if (map.get(key) instanceof BigDecimal) {
            return ((BigDecimal)map.get(key)).floatValue();
        }

        return (Float)map.get(key);
    }

    /**
     * Skips the containsKey check, so an absent key yields whatever the map's get returns, which
     * is null for standard maps.
     */
    public Object getObject(String key) {
        return map.get(key);
    }

    public boolean getBoolean(String key) {
        if (!containsKey(key)) {
            return false;
        }
        return (Boolean)map.get(key);
    }

    /**
     * Wraps the nested map in a new DataMap; a key mapped to null produces a DataMap whose isNull
     * is true.
     */
    public DataMap getSubMap(String key) {
        if (!containsKey(key)) {
            return null;
        }
        return new DataMap(getMap(key));
    }

    public List<Map<String,Object>> getMapList(String key) {
        if (!containsKey(key)) {
            return null;
        }
        return (List<Map<String,Object>>)map.get(key);
    }

    public Map<String,Object> getMap(String key) {
        if (!containsKey(key)) {
            return null;
        }
        return (Map<String,Object>)map.get(key);
    }

    public String toString() {
        return map.toString();
    }
}
