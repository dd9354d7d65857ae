/*
 * Builds a Meta from a response map, taking "code" and "desc" when present and otherwise -9999 and
 * a fixed text; a null map gives null.
 */
package me.weltator.android.net.error;

import java.util.Map;

public class MetaMapper {
    private Map<String, Object> data;
    public MetaMapper(Map<String, Object> map) {
        data = map;
    }
    
    public Meta toMeta() {
        Meta ret = null;
        if (data != null) {
            // A present "code" that is not an Integer throws ClassCastException, and a "code" key
            // mapped to null throws NullPointerException when unboxed to int.
            ret = new Meta(data.containsKey("code") ? (Integer) data.get("code") : -9999, 
                            data.containsKey("desc") ? (String) data.get("desc") : "no desc in meta");
        }
        
        return ret;
    }
    
}
