package com.talrero.sc.logging.log4j;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;

import java.util.Enumeration;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.AppenderAttachableImpl;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Callers only queue events; a daemon thread forwards them to the attached appenders. The queue
 * and the worker are created on the first append, so queueSize and syncOnQueueFull must be set
 * before then.
 */
public class WmAsyncAppender extends AppenderSkeleton implements AppenderAttachable  {
    
    /** Class for localized messages basis */
    private static final Class MY_CLASS = WmAsyncAppender.class;
    
    /** Location for localized message strings */
    private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
    
    /** Classloader used for resource bundles, etc. */
    private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);
    
    /**
     * The default buffer size is set to 128 events.
     */
    protected int queueSize = 128;
    
    /** Imbedded consumer thread */
    private DequeueWorker consumer;
    
    /**
     * Determines if the calling thread should wait for space to become available in
     * the event queue if the queue is full.
     */
    protected boolean syncOnQueueFull = false;
    
    /**
     * The first-in-first-out queue
     */
    private WmLinkedQueue<LoggingEvent> q;
    
    /**
     * close waits at most this long (2 s) for the worker to finish draining, then returns even if
     * the worker is still running.
     */
    private long wait_millis = 2000;
    
    AppenderAttachableImpl aai;
    
    /**
     * Flag to check if the appender is initialized, or not. 
     */
    boolean isInitialized = false;
    
    /**
     * Default constructor for {@link WmAsyncAppender}.
     */
    public WmAsyncAppender() {
        // Created here rather than on first append, so appenders can be attached before the queue
        // exists.
        this.aai = new AppenderAttachableImpl();
    }
    
    /**
     * Initializes {@link WmAsyncAppender}. 
     */
    protected synchronized void initAsyncAppender() {
        // The queue type and capacity are fixed here. Changing syncOnQueueFull or queueSize later
        // does not affect an existing queue.
        if (isSyncOnQueueFull()) {
            this.q = new WmLinkedBlockingQueue<LoggingEvent>(queueSize);
        } else {
            this.q = new WmLinkedReturningQueue<LoggingEvent>(queueSize);
        }
        setupWorker();
        isInitialized = true;
    }
    
    // main method to setup the Daemon worker thread and start it
    private final void setupWorker() {
        // As a daemon, the worker does not keep the JVM alive if close is never called.
        consumer = new DequeueWorker();
        // Set the consumer object to be a daemon thread
        consumer.setDaemon( true );
        consumer.start();
    }
    
    /**
     * Insert an event in the queue.
     * 
     * @param event is the LoggingEvent to be queued up
     */
    protected void append( LoggingEvent event ) {
        if ( !isInitialized ) {
            initAsyncAppender();
        }
        
        try {
            if ( event != null ) {
                // The caller's NDC, thread name, MDC, message and throwable are fixed before the
                // worker thread renders the event.
                event.getNDC();
                event.getThreadName();
                event.getMDCCopy();
                event.getRenderedMessage();
                event.getThrowableStrRep();
                q.insert(event);
            } else {
                LocalizedMessage lm = new LocalizedMessage( "WmAsyncAppender.NullEvent",
                                                            null,
                                                            BUNDLE_NAME, LOADER );
                // A null event is reported, not queued.
                error( null, new NullEventException( lm.getMessage() ) );
            }
        } catch ( Exception e ) {
            // Only a timeout is reported. Any other Exception from the insert is discarded, so no
            // Exception ever escapes append.
            if ( e instanceof TimeoutException ) {
                LocalizedMessage lm = new LocalizedMessage( "WmAsyncAppender.QueueTimeout",
                                                            null,
                                                            BUNDLE_NAME, LOADER );
                error( lm.getMessage(), e );
            }
        }
    }
    
    /**
     * Stops the consumer thread and clears the queue.
     */
    public void close() {
        // closed comes from AppenderSkeleton. Checking and setting it under the lock makes close
        // run once; later calls return at once.
        synchronized ( this ) {
            if ( closed ) {
                return;
            }
            closed = true; 
        }
        
        if (this.consumer != null) {
            // The worker is stopped before the queue is cleared. The clear only discards what the
            // worker did not drain within wait_millis.
            shutdownWorker();
        }
        
        if ( q != null && !q.isEmpty() ) {
            q.clear();
        }
    }
    
    private void shutdownWorker() {
        // Set the exit variable to true & interrupt it.
        consumer.exit();
        try {
            // An interrupt of the closing thread ends the wait early; its interrupt status is kept.
            consumer.join( wait_millis );
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Forward asychronous logging requests to the attached appenders.
     */
    public void addAppender( Appender newAppender ) {
        synchronized ( aai ) {
            aai.addAppender( newAppender );
        }
    }
    public Enumeration getAllAppenders() {
        Enumeration allAppenders;
        synchronized ( aai ) {
            allAppenders = aai.getAllAppenders();
        }
        return allAppenders;
    }
    /**
     * Forward asychronous logging requests to the attached appenders.
     */
    public Appender getAppender( String name ) {
        Appender appender;
        synchronized ( aai ) {
            appender = aai.getAppender( name );
        }
        return appender;
    }
    /**
     * Forward asychronous logging requests to the attached appenders.
     */
    public boolean isAttached( Appender appender ) {
        return aai.isAttached( appender );
    }
    /**
     * Forward asychronous logging requests to the attached appenders.
     */
    public void removeAllAppenders() {
        synchronized ( aai ) {
            aai.removeAllAppenders();
        }
    }
    /**
     * Forward asychronous logging requests to the attached appenders.
     */
    public void removeAppender( Appender appender ) {
        synchronized ( aai ) {
            aai.removeAppender( appender );
        }
    }
    /**
     * Forward asychronous logging requests to the attached appenders.
     */
    public void removeAppender( String name ) {
        synchronized ( aai ) {
            aai.removeAppender( name );
        }
    }
    
    /**
     * Get the queue size.
     * 
     * @return int is the size of the queue
     */
    public int getQueueSize() {
        return queueSize;
    }
    
    /**
     * Set the queue size.
     * 
     * @param qSize is the integer size of the desired queue size for this instance
     */
    public void setQueueSize( int qSize ) {
        // Only positive sizes are accepted. Zero or a negative value keeps the current size and
        // logs it.
        if ( Integer.signum( qSize ) > 0 ) {
            queueSize = qSize;
        } else {
            LocalizedMessage lm = new LocalizedMessage( "WmAsyncAppender.InvalidQueueSize",
                                                        new Object[]{ Integer.valueOf( getQueueSize() ) },
                                                        BUNDLE_NAME, LOADER );
            error( lm.getMessage(), null );
        }
    }
    
    /**
     * Gets the syncOnQueueFull setting.
     */
    public boolean isSyncOnQueueFull() {
        return syncOnQueueFull;
    }
    
    /**
     * Sets the syncOnQueueFull setting.
     */
    public void setSyncOnQueueFull( boolean syncOnQueueFull ) {
        this.syncOnQueueFull =  syncOnQueueFull;
    }
    
    /**
     * Forwards errors to the log4j console.
     */
    private static void error( final String inMsg, final Throwable inEx ) {
        if ( inEx != null ) {
            LogLog.error( inMsg, inEx );
        } else {
            LogLog.error( inMsg );
        }
    }
    
    /**
     * Asynchronous logging logic gets implemented by a consumer thread waiting on a queue
     */
    private class DequeueWorker extends Thread {
        
        // flag can be set by a thread that Wants to shut down
        protected boolean exit = false;
        
        public DequeueWorker() {
        }
        
        /**
         * FIFO behavior consumer thread.
         */
        public void run() {
            // exit() interrupts a blocked take; the InterruptedException is swallowed and the loop
            // then sees the flag.
            while( !exit ) {
                try {
                    // A null enumeration means no appender is attached. The worker reports this
                    // once and stops; the drain below then takes queued events with no appender to
                    // receive them.
                    if ( aai.getAllAppenders() != null ) {
                        processLoggingEvent();
                    } else {
                        LocalizedMessage lm = new LocalizedMessage( "WmAsyncAppender.NoTargets",
                                                                    new Object[]{ WmAsyncAppender.this.name },
                                                                    BUNDLE_NAME, LOADER );
                        error( lm.getMessage(), null );
                        exit = true;
                    }
                } catch ( Throwable ignored ) {
                    // Any other Throwable is logged and the loop continues, so one failing event
                    // does not stop the worker.
                    if ( !( ignored instanceof InterruptedException ) ) {
                        LocalizedMessage lm = new LocalizedMessage( "WmAsyncAppender.DequeueWorker.RunException",
                                                                    null, BUNDLE_NAME, LOADER );
                        error( lm.getMessage(), ignored );
                    }
                }
            }
            LogLog.debug( "Draining the consumer thread" );
            // After exit, remaining events are still delivered before the appenders are removed.
            while ( !q.isEmpty() ) {
                try {
                    processLoggingEvent();
                } catch ( InterruptedException e ) {
                    // no-op
                }
            }
            aai.removeAllAppenders();
        }
        
        /**
         * Call from calling thread
         */
        public void exit() {
            exit = true;
            LogLog.debug( "Exit called, about to interrupt" );
            // another approach would be to wake the thread with a special element & then the worker can break out of itself
            interrupt();
        }
        
        /**
         * Blocks until an event is available and forwards it to the attached appenders.
         */
        protected void processLoggingEvent() throws InterruptedException {
            // Blocks until an event is available. An interrupt surfaces here as
            // InterruptedException.
            LoggingEvent event = q.take();
            if ( aai != null && event != null ) {
                aai.appendLoopOnAppenders( event );
            }
        }
    }
    
    /**
     * @see org.apache.log4j.Appender#requiresLayout()
     */
    public boolean requiresLayout() {
        // Formatting is left to the attached appenders.
        return false;
    }
}
