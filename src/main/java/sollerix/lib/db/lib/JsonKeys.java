/*
 * Turns an iterator of key strings into a list of decimal strings sorted numerically, so 10 comes
 * after 2. Keys that do not parse as int count as 0, and duplicates are kept.
 */
package sollerix.lib.db.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Numeric JSON keys, sorted in ascending numeric order.
 */
public class JsonKeys extends ArrayList<String> {

    public JsonKeys(Iterator<String> keys) {
        ArrayList<Integer> intList = new ArrayList<Integer>();
        while (keys.hasNext()) {
            try {
                // For example, keys 10, 2, x and 007 become 10, 2, 0 and 7, and the list ends as
                // 0, 2, 7, 10.
                intList.add(parseIntOrZero(keys.next()));
            } catch (Exception e) {}
        }

        Collections.sort(intList, new IntComparator());

        for (Integer i : intList) {
            super.add( Integer.toString(i) );
        }
    }

    private int parseIntOrZero(String string) {
        try {
            return Integer.parseInt(string);
        } catch ( Exception e) {
            return 0;
        }
    }

    private class IntComparator implements Comparator {
        public int compareInts(Integer integerOne, Integer integerTwo) {
            return integerOne.compareTo(integerTwo);
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareInts((Integer)obj1, (Integer)obj2);
        }
    }
}
