// Stand-in for the runtime library's per-thread journal logger
// (com.talrero.rtl.util.journal.ContextJournalLogger), which can't be had here.
package com.talrero.rtl.util.journal;

public class ContextJournalLogger {
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    /** Sets this thread's journal logger and returns the one it had before. */
    @SuppressWarnings("unchecked")
    public static <T> T setContextJournalLogger(T logger) {
        Object previous = CURRENT.get();
        if (logger == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(logger);
        }
        return (T) previous;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getContextJournalLogger() {
        return (T) CURRENT.get();
    }
}
