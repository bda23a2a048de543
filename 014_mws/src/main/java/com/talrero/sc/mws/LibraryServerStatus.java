/*
 * Keeps process-wide startup state in static fields: a status value that MWSLibrary.init() moves
 * through STARTING to RUNNING or FAILED, and a list of startup failures. Additions to the failure
 * list are synchronized and deduplicated, and the list is copy-on-write so readers can iterate
 * while it grows.
 */
package com.talrero.sc.mws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the startup status of the MWS library and the exceptions collected during startup.
 */
public class LibraryServerStatus {

    public enum LibraryStatus{
        STARTING, NOT_STARTED, FAILED, RUNNING
    }
    
    private static List<Throwable> startupExceptions = new CopyOnWriteArrayList<Throwable>();
    private static LibraryStatus status = LibraryStatus.NOT_STARTED;

    /**
     * Callers get a read-only view backed by the live list, so later additions show up in it.
     */
    public static List<Throwable> getStartupExceptions() {
        return Collections.unmodifiableList(startupExceptions);
    }
    
    public static LibraryStatus getLibraryStatus(){
        return status;
    }
    
    public static void setLibraryStatus(LibraryStatus newStatus){
        status = newStatus;
    }

    /**
     * Ignores null, and skips a throwable whose toString() equals one already stored, so the same
     * failure recorded twice appears only once.
     */
    public synchronized static void addStartupException(Throwable t) {
        if (t == null)
            return;
        boolean exists = false;
        for (Throwable startupEx : startupExceptions) {
        	if (startupEx.toString().equals(t.toString())) {
        		exists = true;
    			break;
	        }
	    }
	    if (!exists) {
	    	startupExceptions.add(t);
	    }
	}
    
    /**
     * Returns true if the MWS library is initialized.
     */
    public static boolean isServerRunning() {
        return MWSLibrary.isInitialized();
    }
}
