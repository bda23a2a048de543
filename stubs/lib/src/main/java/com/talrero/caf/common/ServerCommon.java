// Stand-in for the CAF server helpers (com.talrero.caf.common.ServerCommon), which can't be had
// here: library mode is on when com.talrero.library.mode is set.
package com.talrero.caf.common;

public class ServerCommon {
    public static boolean isLibraryMode() {
        String m = System.getProperty("com.talrero.library.mode");
        return m != null && !m.isEmpty();
    }
}
