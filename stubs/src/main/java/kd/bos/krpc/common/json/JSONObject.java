// Stand-in for the platform's remote-call JSON object: a map of values read as text.
package kd.bos.krpc.common.json;

import java.util.LinkedHashMap;

public class JSONObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
