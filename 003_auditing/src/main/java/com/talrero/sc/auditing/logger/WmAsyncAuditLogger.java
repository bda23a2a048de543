package com.talrero.sc.auditing.logger;

import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.logger.IWmAsyncAuditLogger;
import com.talrero.sc.auditing.api.logger.WmAuditLoggerException;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.talrero.sc.auditing.api.queue.WmAuditQueueException;
import com.talrero.sc.auditing.queue.IWmAuditQueue;

/**
 * Asynchronous logger that queues events to a primary queue, falls back to a local queue, and can
 * also copy events to the alternate output.
 */
public class WmAsyncAuditLogger extends WmBaseAuditLogger 
                                implements IWmAsyncAuditLogger{

  //----------------------------------------
  //-- Member attributes:
  //----------------------------------------
  private IWmAuditQueue _primaryQueue;
  private IWmAuditQueueAdmin _primaryQueueAdmin;
  private IWmAuditQueue _localQueue;
  private IWmAuditQueueAdmin _localQueueAdmin;
  
  /** This logger's destination fail-fast setting, as last passed to {@link #setFailFast(boolean)}.
    */
  private boolean _destFailFast = false;
  
  /** This logger's queue fail-fast setting, as last passed to {@link #setQueueFailFast(boolean)}.
    * When true, events are written directly to the local queue.
    */
  private boolean _queueFailFast = false;
  
  
  public WmAsyncAuditLogger( IWmLoggerConfig cfg)
                           throws WmAuditLoggerException {
    // All setup happens in configure; any failure there throws out of the constructor.
    configure( cfg );
  }
 
  
  @Override
  public void configure( IWmLoggerConfig cfg)
                       throws WmAuditLoggerException{
    // Runs first; the lines below read _cfg and _mgr.
    super.configure(cfg);
    //-- Asynchronous loggers *must* have _cfg.isAsynchronous() == true,
    //-- or else this object makes no sense
    if( !cfg.isAsynchronous() ) {
      throw new WmAuditLoggerException( "3101", this.getClass() );
    }
    else {
      // First look up the queue that we plan to use.
      String qName = _cfg.getQueue();
      // _mgr must be a WmAuditingImpl, or this cast throws ClassCastException.
      _primaryQueue = ((WmAuditingImpl)_mgr).getAuditQueue( qName );
      _primaryQueueAdmin = _mgr.getAuditQueueAdmin( qName );
      if( _primaryQueue == null || _primaryQueueAdmin == null ){
        // Err -- bad queue name
        throw new WmAuditLoggerException( "3102", _cfg.getName(), this.getClass() );
      }
      else {
        //-- Look up the configured local queue for this logger's queue, if 
        //-- it's configured to use one
        initLocalQueue( cfg );
      }
    }
  }
  
  /**
   * The local queue object comes from the primary queue, but its admin is found through the
   * provider's configured local queue name. The two are looked up independently.
   */
  private void initLocalQueue( IWmLoggerConfig cfg )
                         throws WmAuditLoggerException {
    //-- 1: get the queue that corresponds to this logger's "local" queue
    _localQueue = _primaryQueue.getLocalQueue();
    
    //-- 2: the local queue (if any) is configured in the queue's
    //-- provider, so get that Provider;
    //-- this tells us the configured name of the local queue (if any)
    
    String localQueueName = _primaryQueueAdmin.getConfiguration().
       getProvider().getLocalQueueName();
    if( localQueueName != null ) {
      _localQueueAdmin = _mgr.getAuditQueueAdmin( localQueueName );
    }
    //-- else- no local queue for this logger or its queue
  }
  
  @Override
  public void startLogger()
      throws WmAuditLoggerException {
    super.startLogger();

    // Queues start only if the logger is not already fully available.
    if( !isStarted() ) {
      //-- start up our queues here
      startPrimaryQueue();
      // If the primary queue fails to start, this is never reached.
      startLocalQueue();
    }
  }

  /**
   * Starts this logger's primary queue.
   */
  private void startPrimaryQueue() throws WmAuditLoggerException {
    _pjl.getLogger().debug( "3107", new Object[] { _cfg.getName(),
                            _primaryQueueAdmin.getConfiguration().getName() } );
    
    try {
      _primaryQueueAdmin.start();
    } catch (WmAuditQueueException e) {
      throw new WmAuditLoggerException("3103",
          new Object[] { _cfg.getName(), _cfg.getQueue() },
          e, this.getClass());
    }
    
    _pjl.getLogger().debug( "3105", new Object[]
               { _cfg.getName(), _primaryQueueAdmin.getConfiguration().getName() } );
  }

  /**
   * Starts this logger's local queue.
   */
  private void startLocalQueue() throws WmAuditLoggerException {
    // An already-available local queue is left as is.
    if(_localQueueAdmin != null && !_localQueueAdmin.isAvailable() ) {
      _pjl.getLogger().debug( "3107", new Object[] { _cfg.getName(),
                              _localQueueAdmin.getConfiguration().getName() } );
      
      try {
        _localQueueAdmin.start();
      } catch (WmAuditQueueException e) {
        throw new WmAuditLoggerException("3103",
            new Object[] { _cfg.getName(), 
              _localQueueAdmin.getConfiguration().getName() },
            e, this.getClass());
      }
      
      _pjl.getLogger().debug( "3105", new Object[]
                  { _cfg.getName(), _localQueueAdmin.getConfiguration().getName() } );
    }
  }
  
  @Override
  public void stopLogger()
      throws WmAuditLoggerException {
    if (isStarted()) {
      _pjl.getLogger().debug( "3108", _cfg.getName() );
      // The finally block stops the local queue even if the primary queue's stop throws. If both
      // throw, the local queue's exception is the one that propagates.
      try {
        stopPrimaryQueue();
      }
      finally {
        //-- also shut down the local queue on exiting (whether the primary
        //-- queue's shutdown finished ok or not)
        stopLocalQueue();
      }

      _pjl.getLogger().debug( "3106", _cfg.getName() );
    }
    
    // Skipped if stopping either queue threw.
    super.stopLogger();
  }

  /**
   * Stops this logger's primary queue.
   */
  private void stopPrimaryQueue() throws WmAuditLoggerException {
    try {
      _primaryQueueAdmin.stop();
    } catch (WmAuditQueueException e) {
      throw new WmAuditLoggerException("3104", 
          new Object[] { _cfg.getName(), 
            _primaryQueueAdmin.getConfiguration().getName() },
          e, this.getClass());
    }
  }

  /**
   * Stops this logger's local queue.
   */
  private void stopLocalQueue() throws WmAuditLoggerException {
    if( _localQueueAdmin != null ) {
      try {
        _localQueueAdmin.stop();
      } catch (WmAuditQueueException e) {
        throw new WmAuditLoggerException("3104",
            new Object[] { _cfg.getName(), 
              _localQueueAdmin.getConfiguration().getName() },
            e, this.getClass());
      }
    }
  }
  
  /**
   * Determines if the logger is started and ready to process events.
   *
   * @return <code>true</code> if the logger is started.
   *         Returns <code>false</code> otherwise.
   */
  @Override
  public boolean isStarted(){
    //-- primary queue *must* be up for the logger to count as "up" --
    //-- else we have no defined facility to log with (!) --
    boolean primaryReady = ( _primaryQueueAdmin != null &&
                             _primaryQueueAdmin.isAvailable() );

    //-- if a local queue exists, it must be available too
    boolean localReady = true;
    if( _localQueue != null ) {
      // A local queue with no admin counts as not ready, so the logger then never reports started.
      localReady = (_localQueueAdmin != null  &&  _localQueueAdmin.isAvailable() );
    }

    return ( primaryReady && localReady );
  }
  
  
  @Override
  public void logRecord( IWmAuditRecord[] recs )
                       throws WmAuditException{
    // An empty array is not caught here; the WmAuditLogEvent constructor rejects it with 3301.
    if( recs == null ) {
      throw new WmAuditLoggerException( "3009", this.getClass() );
    }
    else {
      // Strict mode means a null or empty context stack throws.
      WmAuditLogEvent evt = new WmAuditLogEvent( recs, getContextStack(), true );
      
      if( _doValidation &&  !_primaryQueue.validateEvent( evt ) ) {
        throw new WmAuditLoggerException( "3010", this.getClass() );
      }
      
      // Alternate output and the regular destination are not exclusive. The alternate copy is
      // written first, so it happens even if queueing then throws.
      if( shouldLogToAlt() ) {
        //-- send events directly to the alternate output (if configured to do so)
        logToAlt( evt );
      }
      
      if( shouldLogToRegularDest() ) {
        //-- queue the record
        if( _queueFailFast && _localQueue != null ) {
          //-- write directly to the local queue
          putOntoLocalQueue( evt );
        }
        else {
          //-- write out to the configured queue
          putOntoPrimaryQueue( evt );
        }
      }
    
      // Reached only if neither the alternate output nor queueing threw.
      sampleEvent( evt );
    } 
  }

  /** Puts the event onto the local queue as a direct action
    * taken by this logger.
    * @param inEvt Log this record to the local queue as an event
    * @throws WmAuditException If the local queue could not be written
    */
  private void putOntoLocalQueue( WmAuditLogEvent inEvt )
        throws WmAuditException {
    try {
      _localQueue.insertAndCommit( inEvt );
    }
    catch( WmAuditQueueException aqe ) {
      String recId = inEvt.firstRecId();
      _pjl.getLogger().error( "3112", new Object[] {_cfg.getName(), 
                                                    recId, 
                                                    aqe.getMessage() }, aqe );
      // Rethrown after logging so the caller sees the failure, including when this is the primary
      // queue's fallback.
      throw aqe;
    }
  }
  
  /** Puts the event onto the logger's primary queue.  In the event of failure,
    * falls back to the local queue, if there is one.
    * @param inEvt Put this event into the primary queue (or local if queue fails)
    * @throws WmAuditException Thrown if the queue fails <em>and</em> no local queue exists, or the local queue also fails.
    */
  private void putOntoPrimaryQueue( WmAuditLogEvent inEvt) throws WmAuditException {
    try {
      _primaryQueue.insertAndCommit( inEvt );
    }
    catch( WmAuditQueueException aqe ) {
      String recId = inEvt.firstRecId();
      // Logged even when the local-queue fallback below succeeds.
      _pjl.getLogger().error( "3109", new Object[] {_cfg.getName(), 
                                                    recId, 
                                                    aqe.getMessage() }, aqe );
      //-- if there's a local queue, write to it instead
      if( _localQueue == null ) {
        //-- cannot log this event anywhere, so throw the exception out to the caller
        throw aqe;
      }
      else
      {
        putOntoLocalQueue( inEvt );
      }
    }
  }
  
  
  /** Sets the destination fail-fast status and passes it on to the primary
    * queue and, if present, the local queue.
    * @param status The new fail-fast status.
    */
  @Override
  public void setFailFast( boolean status ) {
    // The flag is stored before the queue calls, so isInFailFast reflects it even if those calls
    // throw.
    _destFailFast = status;
    _primaryQueue.setFailFast( status );
    if( _localQueue != null )
    {
      _localQueue.setFailFast( status );
    }
  }
  
  /** @return True if the destination fail-fast status was last set to true; false otherwise
    * @see #setFailFast(boolean)
    */
  @Override
  public boolean isInFailFast() {
    return _destFailFast;
  }
  
  /** Sets the queue fail-fast status and passes it on to the primary queue. */
  @Override
  public void setQueueFailFast( boolean status ) {
    _queueFailFast = status;
    // Forwarded to the primary queue only. Routing in logRecord is driven by _queueFailFast.
    _primaryQueue.setQueueFailFast( status );
  }
  
  /** @return True if the queue fail-fast status was last set to true; false otherwise
    * @see #setQueueFailFast(boolean)
    */
  @Override
  public boolean isInQueueFailFast() {
    return _queueFailFast;
  }
  
}
