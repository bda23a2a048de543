package com.talrero.sc.auditing.logger;

import com.talrero.sc.auditing.api.logger.IWmAuditLogger;

/** This is a helper interface to standardize fail-fast properties of destination
  * loggers.  Because the queue setting is separate from the fail-fast setting of the underlying
  * target destination, this interface distinguishes the two with either the "Destination" or
  * "Queue" suffix. 
  * <p>See also {@link IWmFailableQueueLogger}.
  */
public interface IWmFailableDestinationLogger extends IWmAuditLogger {

  /** Enables or disables the logging destination's fail-fast status.
    * @param status <em>True</em> indicates that the destination should enter fail-fast mode.
    * <em>False</em> says it should not or should leave that mode.
    */
  public void setFailFast( boolean status );
  
  
  /** Indicates whether or not the logging destination is currently in a fail-fast state.
    * @return <em>True</em> if the destination is currently in fail-fast status; false
    * otherwise.
    * @see #setFailFast(boolean)
    */
  public boolean isInFailFast(); 


}
