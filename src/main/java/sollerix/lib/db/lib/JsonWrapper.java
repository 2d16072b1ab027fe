/*
 * Holds a parsed JSON object and answers lookups with defaults instead of exceptions. valid is
 * false when the string is null, empty or not a JSON object, and then has and every getter return
 * false, an empty string or 0 without touching json.
 */
package sollerix.lib.db.lib;

import org.json.JSONObject;

public class JsonWrapper {
    private JSONObject json;
    private boolean valid;

    public JsonWrapper(String jsonString) {
        try {
            this.json = JsonDataObject.getJson(jsonString);
            this.valid = this.json != null;
        } catch (Exception e) {
        }
    }

    public boolean has(String name) {
        if (!this.valid) return false;

        return this.json.has(name);
    }

    /**
     * A present key whose value cannot be read as the requested type also returns the default.
     */
    public boolean getBoolean(String name) {
        if (!this.valid) return false;
        if (!this.json.has(name)) return false;

        try {
            return this.json.getBoolean(name);
        } catch (Exception e) {
            return false;
        }
    }

    public String getString(String name) {
        if (!this.valid) return "";
        if (!this.json.has(name)) return "";

        try {
            return this.json.getString(name);
        } catch (Exception e) {
            return "";
        }
    }

    public long getLong(String name) {
        if (!this.valid) return 0;
        if (!this.json.has(name)) return 0;

        try {
            return this.json.getLong(name);
        } catch (Exception e) {
            return 0;
        }
    }
}
