/*
 * Holds two integers written as "start#end". Empty text, or text without '#', gives 0 and 0, and
 * any side that is not an integer becomes 0, so "x#5" gives 0 and 5.
 */
package sollerix.lib.maps.data.adventures;

import android.text.TextUtils;

public class IntPair {
    public int start;
    public int end;

    public IntPair() {
        start = 0;
        end = 0;
    }

    public IntPair(String value) {
        start = 0;
        end = 0;
        if (TextUtils.isEmpty(value)) return ;
        // Only the first '#' splits the text, so "1#2#3" gives start 1 and end 0.
        int di = value.indexOf("#");
        if (di < 0) return ;
        start = parseNumber(value.substring(0, di));
        end = parseNumber(value.substring(di + 1));
    }

    private int parseNumber(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public String toString() {
        return String.valueOf(start) + "#" + String.valueOf(end);
    }
}
