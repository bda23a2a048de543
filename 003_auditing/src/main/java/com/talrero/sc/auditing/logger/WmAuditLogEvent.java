package com.talrero.sc.auditing.logger;

import com.talrero.sc.auditing.WmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.logger.WmAuditLoggerException;

import java.io.Serializable;
import java.util.UUID;
import java.util.Vector;

/**
 * One or more audit records, with a creation timestamp and the root, parent and current context
 * taken from the context stack.
 */
public class WmAuditLogEvent implements Serializable {

   /**
    * Changing this makes previously serialized instances unreadable.
    */
   private static final long serialVersionUID = 1010732L;

   /** Records */
   private Vector<IWmAuditRecord> _recs = new Vector<IWmAuditRecord>();

   /** Timestamp for the event.
     * This value is set in the constructors
     * and can be manually set in {@link #setTimestamp(long)}.
     */
   private long _timestamp;

   /** Top of context stack */
   private UUID _rootContext;
   
   /** Immediate parent context, if any */
   private UUID _parentContext;
   
   /** Leaf context */
   private UUID _currentContext;

   
   /** Constructor for a single record.
     * @param rec  <strong>Required</strong>.  If null the method throws
     * an exception.
     * @param contextStk The context stack; its first element is the root
     * context and its last element the current context.
     * @param beStrict If true, a null or empty context stack causes an exception.
     * @throws WmAuditLoggerException
     */
  WmAuditLogEvent( IWmAuditRecord rec, 
                   UUID[] contextStk,
                   boolean beStrict )
                throws WmAuditLoggerException {
    
    //-- convert param object (singleton) to array format and pass that to
    //-- array form of this method
    setRecords( (rec == null)  ?  (IWmAuditRecord[]) null  :
                                  new IWmAuditRecord[]{ rec } );
    // The timestamp is the creation time; it is set again only through setTimestamp.
    setTimestamp();
    setContext( contextStk, beStrict );
  }
  
  public WmAuditLogEvent( IWmAuditRecord[] recs,
                          UUID[] contextStk,
                          boolean beStrict )
                       throws WmAuditLoggerException {
    setRecords( recs );
    setTimestamp();
    setContext( contextStk, beStrict );
  }
  
  public IWmAuditRecord[] getAuditRecords() {
     // Returns a new array each call, so changes to it do not affect the event.
     return _recs.toArray( new IWmAuditRecord[0] );
  }

  public UUID getRootContext() {
    return _rootContext;
  }
 
  
  public void setTimestamp() {
    _timestamp = System.currentTimeMillis();
  }

  /** Manually sets the event's timestamp value to the long passed in.
    * The value passed in is ignored if it is zero or negative.
    * @param ts Manually set the timestamp to this value.
    */
  public void setTimestamp( long ts ) {
    // Zero or negative values leave the previous timestamp in place.
    if( ts > 0 ) {
      _timestamp = ts;
    }
  }

  public long getTimestamp() {
     return _timestamp;
  }


  public UUID getParentContext() {
    return _parentContext;
  }
  
  
  public UUID getCurrentContext() {
    return _currentContext;
  }
  
  
  /** Returns the message ID of the record at index 0.
    * @return Message ID of this log event's record entry at index 0 -- "unknown" if
    * there is no such record.
    */
  public String firstRecId() {
    IWmAuditRecord[] recs = getAuditRecords();
    // Records of any other IWmAuditRecord implementation make this cast throw ClassCastException.
    WmAuditRecord firstRec = ( (recs == null)  ||  (recs.length == 0 ) ) ? null : (WmAuditRecord) (recs[0]);
    return (firstRec == null) ? "unknown" : firstRec.getMessageId();
  }
  
   
  /** Replaces the event's records with the ones passed in.
    * Makes no other changes to the object's state.
    * @param recs Group of records (or a single one packed into array form)
    * @throws WmAuditLoggerException If no records are passed in
    */
  public void setRecords( IWmAuditRecord[] recs) throws WmAuditLoggerException {
    //-- Sanity checks first!
    //-- At least one element must be present -- otherwise throw an exception
    if( ( recs == null )  ||  
        ( recs.length < 1 ) ) {
      // Checked before clearing, so a rejected call leaves the existing records untouched.
      throw new WmAuditLoggerException( "3301", this.getClass() );
    }
    
    //-- If here, things've passed the sanity check
    _recs.removeAllElements();
    for( IWmAuditRecord rec : recs ) {
      // Null elements are accepted and stored as is.
      _recs.add( rec );
    }
  }    

     /**
      * Saves off the current context, the parent context and the root context.
      *
      * @param contextStk The context stack to set.
      * @param beStrict If true, a null or empty stack is an error.
      *
      * @throws WmAuditLoggerException Thrown if strict and the context stack has less
      *         than 1 element.
      */
     private void setContext( final UUID[] contextStk, final boolean beStrict ) 
        throws WmAuditLoggerException {
        
        if( ( contextStk == null ) || ( contextStk.length < 1 ) ) {
          // When not strict, the context fields keep their previous values, which are null on a
          // new event.
          if( beStrict ) {
             throw new WmAuditLoggerException( "3302", this.getClass() );
          }
          //-- else, when not strict, a null context stack is not treated
          //-- as an exception -- simply leave the context values set to null
        }
        else { 
           final int len = contextStk.length;
           // Example: stack [A, B, C] gives root A, parent B, current C. Stack [A] gives root and
           // current A, with parent null.
           _rootContext = contextStk[0];
           _currentContext = contextStk[len-1];
           _parentContext = (len > 1) ? contextStk[len-2] : null;
        }
     }
}
