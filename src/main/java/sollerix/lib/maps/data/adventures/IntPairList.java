/*
 * Parses and writes comma-separated IntPair values such as "1#2,3#4"; an empty part between two
 * commas becomes a 0#0 pair.
 */
package sollerix.lib.maps.data.adventures;

import android.text.TextUtils;

import java.util.ArrayList;

public class IntPairList extends ArrayList<IntPair> {

    public IntPairList() {
        super();
    }

    public IntPairList(String value) {
        super();
        if (TextUtils.isEmpty(value)) return ;
        String[] parts = value.split(",");
        for (String part : parts) {
            super.add(new IntPair(part));
        }
    }

    public String toString() {
        String s = "";
        for (IntPair ip : this) {
            s += ip.toString() + ",";
        }
        // Drops the trailing comma; an empty list gives an empty string.
        if (s.length() > 0) s = s.substring(0, s.length() - 1);
        return s;
    }
}
