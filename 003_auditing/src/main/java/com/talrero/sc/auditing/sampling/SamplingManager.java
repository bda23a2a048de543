package com.talrero.sc.auditing.sampling;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.logger.IWmAuditLoggerAdmin;
import com.talrero.sc.auditing.logger.WmBaseAuditLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Tracks which loggers are sampled and passes each reported result to every registered listener.
 */
public class SamplingManager
{

    /* Message logger */
    protected static PackageJournalLogger _pjl = new PackageJournalLogger();
    
    /**
     * The administrator granting access to 
     * logger configurations.
     */
    private IWmAuditingAdministrator _admin;
    
    /**
     * The list of listeners registered to 
     * receive the new sampling result data
     */
    private List<IWmAuditSampleListener> _registeredListeners;
    
    /**
     * The list of logger IDs currently
     * being sampled.
     */
    private List<String> _sampledLoggers;
    
    /**
     * Basic constructor.
     * @param inAdmin The administrator
     */
    public SamplingManager(IWmAuditingAdministrator inAdmin)
    {
        _admin = inAdmin;
        _sampledLoggers = new ArrayList<String>();
        _registeredListeners = new CopyOnWriteArrayList<IWmAuditSampleListener>();
       }
    
    
    /**
     * Adds the name to the list of sampled loggers.
     * @param inLoggerName   The logger to sample
     * @param inOnLength     Period of collecting samples (seconds)
     * @param inOffLength    Period of ignoring samples (seconds)
     * @return true if sampling was started for the logger
     */
    public boolean startSampling(String inLoggerName, int inOnLength, int inOffLength)
    {
        boolean rc = false;
        
        // A logger is sampled at most once; a repeated request only warns and returns false.
        if (_sampledLoggers.contains(inLoggerName))
        {
            _pjl.getLogger().warn("6204", inLoggerName);
        } else
        {
            // The admin must be a WmBaseAuditLogger for the cast below. Both lengths are always
            // passed as seconds.
            IWmAuditLoggerAdmin lAdmin =  _admin.getAuditLoggerAdmin(inLoggerName);
            if (lAdmin == null)
            {
                _pjl.getLogger().warn("6206", inLoggerName);

            } else
            {
                /*
                 * Set the sampling manager
                 */
                ((WmBaseAuditLogger)lAdmin).startSampling(this, inOnLength, TimeUnit.SECONDS, inOffLength, TimeUnit.SECONDS);
                
                _pjl.getLogger().debug("6210", inLoggerName);
                
                // The name is recorded only after the logger accepted the start. If the cast or
                // start fails, the name stays unrecorded and a retry is allowed.
                _sampledLoggers.add(inLoggerName);
                rc = true;
            }
        }
        
        return rc;
    }
      
    /**
     * Registers a new sampling listener
     * @param inListener
     */
    public void registerListener(IWmAuditSampleListener inListener)
    {
        // Duplicates are judged by equals, so each listener is notified once per result.
        if (_registeredListeners.contains(inListener))
        {
            _pjl.getLogger().warn("6207", inListener);
        } else
        {
            _registeredListeners.add(inListener);
        }
    }
    
    /**
     * Unregisters an existing sampling listener
     * @param inListener
     */
    public void unregisterListener(IWmAuditSampleListener inListener)
    {
        if (_registeredListeners.contains(inListener))
        {
            _registeredListeners.remove(inListener);
        } else
        {
            _pjl.getLogger().warn("6208", inListener);
        }
    }

    /**
     * Removes the name from the list of sampled loggers. 
     * @param inLoggerName
     * @return true if sampling was stopped on the logger
     */
    public boolean stopSampling(String inLoggerName)
    {
        boolean rc = false;
        
        if (!_sampledLoggers.contains(inLoggerName))
        {
            _pjl.getLogger().warn("6205", inLoggerName);
        } else
        {
            // The name is dropped even when the logger admin is gone, so no stale name remains.
            rc  = stopLoggerSampling(inLoggerName);
            
            /*
             * Remove from the list regardless
             */
            _sampledLoggers.remove(inLoggerName);
        }
        
        return rc;
    }
     
    /**
     * Iterates over all the sampled loggers,
     * disabling them, and empties the list.
     */
    public void stopAllSampling()
    {
        // stopLoggerSampling never changes _sampledLoggers, so iterating here cannot hit
        // ConcurrentModificationException.
        for (String nextName : _sampledLoggers)
        {
            stopLoggerSampling(nextName);
        }
        
        _sampledLoggers.clear();
        
        /*
         * All listeners are removed as well.
         */
        _registeredListeners.clear();
    }
    
    /*
     * Checks on the logger and stops any
     * sampling it may perform.
     */
    private boolean stopLoggerSampling(final String inLoggerName)
    {
        // Returns false only when the administrator no longer knows the logger.
        boolean rc = false;
        IWmAuditLoggerAdmin lAdmin =  _admin.getAuditLoggerAdmin(inLoggerName);
        if (lAdmin == null)
        {
            _pjl.getLogger().warn("6206", inLoggerName);
        } else
        {
            ((WmBaseAuditLogger)lAdmin).stopSampling();
            _pjl.getLogger().debug("6211", inLoggerName);
            
            rc = true;
        }
        
        return rc;
    }
    
    
    /**
     * Handles receiving an inbound result
     * @param inResult The (new) sampling result
     */
    public void add(SamplingDataResult inResult)
    {
        // Called from the sampling thread. Each result is logged at warn with the same ten
        // parameters formatResult uses, then sent to listeners.
        if (inResult != null)
        {
            Object[] params = collectMessageParams(inResult);
            _pjl.getLogger().warn("6201", params);
            notifyListeners(inResult);
        } else
        {
            _pjl.getLogger().warn("6202");
        }
    }
    
    private void notifyListeners(SamplingDataResult inResult)
    {
        if (_registeredListeners != null)
        {
            if (_registeredListeners.size() > 0)
            {
                /* Log when in debug */
                if (_pjl.getLogger().isDebugEnabled())
                {
                    _pjl.getLogger().debug("6209", new Object[] {inResult, _registeredListeners.size()});
                }
                
                // Listeners run synchronously in registration order. An exception from one skips
                // the rest and propagates to the caller.
                for (IWmAuditSampleListener nextListener : _registeredListeners)
                {
                    nextListener.posted(inResult);
                }
            }
        } // if not-null, then notify

    }
    
    /**
     * The formatted message representing the logged result.
     * @param inResult
     * @return The result formatted as a localized message
     */
    public String formatResult(SamplingDataResult inResult)
    {
        Object[] params = collectMessageParams(inResult);
        LocalizedMessage msg = _pjl.newMessage("6201", params);        
        return msg.getMessage();
    }
    
    /**
     * The order of these ten values must match the placeholders of message "6201", used both for
     * logging and in formatResult.
     */
    private Object[] collectMessageParams(SamplingDataResult inResult)
    {
        Object[] returnArray = new Object[10];
        int ndx = 0;
        
        String loggerId = inResult.getId();
        IWmLoggerConfig loggerConfig = lookupLoggerConfiguration(loggerId);
        
        returnArray[ndx++] = loggerId;
        returnArray[ndx++] = extractQueueName(loggerConfig);
        returnArray[ndx++] = extractDestinationName(loggerConfig);
        returnArray[ndx++] = String.valueOf(inResult.getStartMs());
        returnArray[ndx++] = String.valueOf(inResult.getEndMs());
        returnArray[ndx++] = inResult.getEventsCount();
        returnArray[ndx++] = inResult.getMinimumEventsSize();
        returnArray[ndx++] = inResult.getMaximumEventsSize();
        returnArray[ndx++] = inResult.getAverageEventsSize();
        returnArray[ndx++] = inResult.getTotalEventsSize();
        
        return returnArray;
    }
    
    /**
     * Returns null when there is no administrator or the logger is unknown; the extract helpers
     * then report "Unknown".
     */
    private IWmLoggerConfig lookupLoggerConfiguration(String inLoggerName)
    {
        IWmLoggerConfig returnCfg= null;
        IWmAuditLoggerAdmin lAdmin;
        
        if (_admin != null)
        {
            lAdmin = _admin.getAuditLoggerAdmin(inLoggerName);
            if (lAdmin != null)
            {
                returnCfg = lAdmin.getConfiguration();
            }
        }
        
        return returnCfg;
    }
    
    private String extractQueueName(IWmLoggerConfig inCfg)
    {
        String returnName = "Unknown";
        if (inCfg != null)
        {
            returnName = inCfg.getQueue();
        }
        return returnName;
    }
    
    private String extractDestinationName(IWmLoggerConfig inCfg)
    {
        String returnName = "Unknown";
        if (inCfg != null)
        {
            returnName = inCfg.getDestination();
        }
        return returnName;
    }
    
}
