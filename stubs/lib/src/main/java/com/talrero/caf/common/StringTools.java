// Stand-in for the CAF string helpers (com.talrero.caf.common.StringTools), which can't be had
// here: only the members the project calls.
package com.talrero.caf.common;

import java.util.ArrayList;
import java.util.List;

public class StringTools {
    /** The comma-separated values, trimmed; empty ones are kept only if keepEmpty. Null gives null. */
    public static List<String> getListFromCsv(String csv, boolean keepEmpty) {
        if (csv == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String s : csv.split(",")) {
            s = s.trim();
            if (keepEmpty || !s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }
}
