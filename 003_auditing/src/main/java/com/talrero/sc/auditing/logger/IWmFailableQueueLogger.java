package com.talrero.sc.auditing.logger;

import com.talrero.sc.auditing.api.logger.IWmAuditLogger;

/** This is a helper interface to standardize fail-fast properties of queue
  * loggers.  Because the queue setting is separate from the fail-fast setting of the underlying
  * target destination, this interface distinguishes the two with either the "Destination" or
  * "Queue" suffix. 
  * <p>See also {@link IWmFailableDestinationLogger}.
  */
public interface IWmFailableQueueLogger extends IWmAuditLogger {

  /** Enables or disables this logger's queue fail-fast status.
    * @param queueFailFast <em>True</em> indicates that the queue fail-fast status should be enabled.
    * <em>False</em> says it should be disabled.
    */
  public void setQueueFailFast( boolean queueFailFast );
  
  /** Indicates whether or not this logger's queue is currently in a fail-fast state.
    * @return <em>True</em> if the queue is currently in fail-fast status; false otherwise.
    * @see #setQueueFailFast(boolean)
    */
  public boolean isInQueueFailFast(); 

  
}
