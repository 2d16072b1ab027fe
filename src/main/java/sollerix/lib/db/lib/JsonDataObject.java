/*
 * Serves as a base for objects filled from JSON by reflection and adds lenient readers for JSON
 * values and Cursor columns. applyJson first sets each JsonProperty-marked field of the runtime
 * class, then calls initedComplete, then calls each JsonMethod-marked method with the string found
 * under its key. The static getJson helpers read and parse a file or a string and return null when
 * there is nothing to parse. The readers catch failures and fall back to 0, false, an empty string
 * or null.
 */
package sollerix.lib.db.lib;

import sollerix.lib.PreferenceReader;
import sollerix.lib.maps.data.adventures.Adventure;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonDataObject extends PreferenceReader {

    protected void applyJson(JSONObject json) {
        if (json == null) return;

        // getClass gives the runtime subclass, and getDeclaredFields and getDeclaredMethods list
        // only members declared on that class itself, so annotated members inherited from a
        // superclass are skipped.
        Class<?> clazz = this.getClass();
        applyFields(json, clazz);
        applyMethods(json, clazz);
    }

    private void applyFields(JSONObject json, Class<?> clazz) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            Object value = null;
            JsonProperty property = null;

            try {
                property = field.getAnnotation(JsonProperty.class);
            } catch (Exception e) {
            }

            if (property != null) {
                try {
                    String propertyKey = property.key();
                    // The getters return a default rather than null for a missing key, so an
                    // absent key still overwrites the field: a String becomes empty, and a number
                    // or boolean becomes 0 or false.
                    if (field.getType() == String.class) {
                        value = this.getString(json, propertyKey);
                    } else if (field.getType() == Boolean.class || field.getType() == boolean.class) {
                        value = this.getBoolean(json, propertyKey);
                    } else if (field.getType() == Integer.class || field.getType() == int.class) {
                        value = this.getInt(json, propertyKey);
                    } else if (field.getType() == Long.class || field.getType() == long.class) {
                        value = this.getLong(json, propertyKey);
                    } else if (field.getType() == Double.class || field.getType() == double.class) {
                        value = this.getDouble(json, propertyKey);
                    } else if (field.getType() == Adventure.LoopType.class) {
                        value = Adventure.LoopType.fromId(this.getInt(json, propertyKey));
                    } else if (field.getType() == Adventure.ActivityType.class) {
                        value = Adventure.ActivityType.fromCode(this.getInt(json, propertyKey));
                    }

                    if (value != null) {
                        // setAccessible allows private fields to be written. A failure here or in
                        // set is printed, and the loop moves on to the next field.
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        field.set(this, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // initedComplete runs here, after the fields are set but before applyMethods, so the
        // annotated methods have not yet been called when it runs.
        this.initedComplete();
    }

    private void applyMethods(JSONObject json, Class<?> clazz) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            Object value = null;
            JsonMethod jsonMethod = null;

            try {
                jsonMethod = method.getAnnotation(JsonMethod.class);
            } catch (Exception e) {
            }

            if (jsonMethod != null) {
                try {
                    String methodKey = jsonMethod.key();
                    // Every annotated method receives a String, which is empty when the key is
                    // missing, so it must take one parameter that accepts a String. Otherwise
                    // invoke throws and the error is printed.
                    value = this.getString(json, methodKey);
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                    }
                    method.invoke(this, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static JSONObject getJson(File file) {
        JSONObject json = null;

        if (!file.exists()) {
            return json;
        }

        // Lines are joined without their line breaks. A read error is swallowed, so whatever was
        // read before it is still parsed.
        String jsonString = "";
        FileReader input = null;
        try {
            input = new FileReader(file);
            BufferedReader reader = new BufferedReader(input);
            while (true) {
                String line = reader.readLine();
                if (line == null) break;
                jsonString += line;
            }
            reader.close();
            input.close();
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        json = getJson(jsonString);

        return json;
    }

    /**
     * Returns the member named tag of the file's top-level object. A missing tag, a non-object
     * value or an unreadable file all give null.
     */
    public static JSONObject getJson(File file, String tag) {
        JSONObject json = getJson(file);
        if ( json == null )
            return null;
        try {
            return (JSONObject)json.get( tag );
        } catch ( Exception e ) {
            return null;
        }
    }

    public static JSONObject getJson(String jsonString) {
        JSONObject json = null;
        // Null or empty input gives null without logging. Text that does not parse as a JSON
        // object prints a stack trace and also gives null.
        if (jsonString == null || jsonString.length() == 0) return json;
        try {
            json = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    public JSONArray getArray(JSONObject json, String name) {
        JSONArray array = null;
        // Unlike the scalar getters, getArray and getObject have no null check, but a
        // NullPointerException from a null json is caught, so they also return null.
        try {
            array = json.getJSONArray(name);
        } catch (Exception e) {
        }
        return array;
    }

    public boolean getBoolean(JSONObject json, String name) {
        if (json == null) return false;
        // A missing key returns the default directly. A present value that org.json cannot convert
        // to the requested type also leaves the default, and this holds for the double, int, long
        // and String readers too.
        if (!json.has(name)) return false;
        boolean value = false;
        try {
            value = json.getBoolean(name);
        } catch (Exception e) {
        }
        return value;
    }

    public double getDouble(JSONObject json, String name) {
        if (json == null) return 0.0;
        if (!json.has(name)) return 0.0;
        double value = 0.0;
        try {
            value = json.getDouble(name);
        } catch (Exception e) {
        }
        return value;
    }

    public int getInt(JSONObject json, String name) {
        if (json == null) return 0;
        if (!json.has(name)) return 0;
        int value = 0;
        try {
            value = json.getInt(name);
        } catch (Exception e) {
        }
        return value;
    }

    public long getLong(JSONObject json, String name) {
        if (json == null) return 0;
        if (!json.has(name)) return 0;
        long value = 0;
        try {
            value = json.getLong(name);
        } catch (Exception e) {
        }
        return value;
    }

    public JSONObject getObject(JSONObject json, String name) {
        JSONObject object = null;
        try {
            object = json.getJSONObject(name);
        } catch (Exception e) {
        }
        return object;
    }

    public String getString(JSONObject json, String name) {
        if (json == null) return "";
        if (!json.has(name)) return "";
        String value = "";
        try {
            value = json.getString(name);
        } catch (Exception e) {
        }
        return value;
    }

    public String getTextFromObject(JSONObject json, String name) {
        if (json == null) return "";
        JSONObject object;
        try {
            // Reads the text member of a nested object. For {"title":{"text":"Hi"}} and the name
            // title the result is Hi. A missing or non-object member gives an empty string.
            object = json.getJSONObject(name);
        } catch (Exception e) {
            return "";
        }
        return getString(object, "text");
    }

    public abstract void initedComplete();

    protected Object copyFieldsTo(Object target) {
        // The Field objects come from this object's class, so target must be an instance of that
        // class or a subclass. For any other type, each set throws and the error is printed.
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field field : fields) {
            // Fields typed ArrayList or a direct subclass of it are not copied, so the target
            // keeps its own lists. A class two levels below ArrayList does not match
            // getSuperclass, so such a field is copied.
            if (field.getType() == ArrayList.class || field.getType().getSuperclass() == ArrayList.class) continue;
            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object data = field.get(this);
                // Null values are skipped, which leaves the target's existing value in place.
                if (data != null)
                    field.set(target, data);
            } catch ( Exception e) {
                e.printStackTrace();
            }
        }

        return target;
    }

    protected String getStringColumn(Cursor cursor, String column) {
        String text = "";
        try {
            // Any exception from the column lookup or the read leaves the default. For an SQL
            // NULL, Cursor.getString returns null, so this method can return null instead of an
            // empty string.
            int index = cursor.getColumnIndex(column);
            text = cursor.getString(index);
        } catch (Exception e) {}
        return text;
    }

    protected int getIntColumn(Cursor cursor, String column) {
        int value = 0;
        try {
            int index = cursor.getColumnIndex(column);
            value = cursor.getInt(index);
        } catch (Exception e) {}
        return value;
    }

    protected long getLongColumn(Cursor cursor, String column) {
        long value = 0;
        try {
            int index = cursor.getColumnIndex(column);
            value = cursor.getLong(index);
        } catch (Exception e) {}
        return value;
    }

    protected double getDoubleColumn(Cursor cursor, String column) {
        double value = 0;
        try {
            int index = cursor.getColumnIndex(column);
            value = cursor.getDouble(index);
        } catch (Exception e) {}
        return value;
    }

    protected boolean getBooleanColumn(Cursor cursor, String column) {
        boolean value = false;
        int number = 0;
        try {
            int index = cursor.getColumnIndex(column);
            number = cursor.getInt(index);
            // Only a positive stored integer counts as true: 1 gives true, while 0 or a negative
            // number gives false.
            if (number > 0) {
                value = true;
            }
        } catch (Exception e) {}
        return value;
    }

}
