/*
 * Builds the text of a JSON command request: an envelope holding version 1, an id, a command name
 * and a data object of key-value params in insertion order. Param renders one pair according to
 * its value type, and ParamList joins the pairs with commas. The header list from getNetwork
 * travels with the request object but is not part of toString.
 */
package sollerix.lib.db.lib;

import sollerix.lib.net.HeaderList;
import sollerix.lib.net.WebClient;

import java.util.ArrayList;

public class JsonRequest {
    private String requestId;
    private String command;

    private ParamList params = new ParamList();
    private HeaderList network = new HeaderList();

    public JsonRequest() {
    }

    public JsonRequest(String requestId, String command) {
        this();
        this.requestId = requestId;
        this.command = command;
    }

    public HeaderList getNetwork() {
        return this.network;
    }

    /**
     * An existing key keeps its position and takes the new value, while a new key is appended. For
     * example, put(a,1), put(b,2), put(a,3) yields a:3 before b:2.
     */
    public void put(String key, Object value) {
        for (Param param : this.params) {
            if (param.key.equals(key)) {
                param.value = value;
                return;
            }
        }

        this.params.add(new Param(key, value));
    }

    @Override
    public String toString() {
        // id and command are inserted as given, without escaping. The no-argument constructor
        // leaves both null, which prints as "null". An empty param list gives "data":{}.
        return "{" +
                "\"version\":" + Integer.toString(1) + "," +
                "\"id\":\"" + this.requestId + "\"," +
                "\"command\":\"" + this.command + "\"," +
                "\"data\":{" + this.params.toString() + "}}";
    }

    public static class Param {
        private String key;
        private Object value;

        Param() {
        }

        Param(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            String format = "\"" + this.key + "\":";

            if (this.value instanceof String) {
                // String values go through WebClient.urlEncode before quoting. Numbers and
                // booleans are written bare, so an Integer 5 under key n gives "n":5.
                return format + "\"" + WebClient.urlEncode((String)this.value) + "\"";
            } else if (this.value instanceof Boolean) {
                return format + (((Boolean)this.value).booleanValue() ? "true" : "false");
            } else if (this.value instanceof Integer) {
                return format + Integer.toString((Integer)this.value);
            } else if (this.value instanceof Long) {
                return format + Long.toString((Long)this.value);
            } else if (this.value instanceof Double) {
                return format + Double.toString((Double)this.value);
            } else if (this.value instanceof Float) {
                return format + Float.toString((Float)this.value);
            }

            // Any other type is written unquoted through its toString, so value must not be null
            // here.
            return format +  this.value.toString();
        }
    }

    public static class ParamList extends ArrayList<Param> {
        @Override
        public String toString() {
            StringBuilder list = new StringBuilder();

            for (Param param : this) {
                if (list.length() > 0) {
                    list.append(",");
                }
                list.append(param.toString());
            }

            return list.toString();
        }
    }
}
