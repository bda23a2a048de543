package com.talrero.sc.logging.log4j;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

/**
 * This subclass of {@link java.util.concurrent.LinkedBlockingQueue LinkedBlockingQueue}
 * implements the {@link WmLinkedQueue WmLinkedQueue} interface (specifically the 
 * {@link WmLinkedQueue#insert(Object) insert()} method).
 *
 * @param <E> Type of queued object
 */
public class WmLinkedReturningQueue<E> extends LinkedBlockingQueue<E> implements WmLinkedQueue<E> 
{
	private static final Class MY_CLASS  = WmLinkedReturningQueue.class;
	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);
	private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);

  /**
   * Externally-visible constructor specifies capacity of the queue
   *
   * @param capacity Size limit of queue
   */
  public WmLinkedReturningQueue(int capacity) 
  {
  	super(capacity);
  }
  
  /**
   * Adds specified object to queue, returning upon success.
   * If operation cannot be performed, a <tt>TimeoutException</tt> is thrown.
   * This implementation throws an exception if an attempt to add an object
   * is made and the queue is full.
   * 
   *  @param elem Object to be queued
   *  @throws TimeoutException if queue is full and no action was taken
   */
  @Override
  public void insert(E elem) throws TimeoutException 
  {
  	// offer() never blocks. At capacity it returns false at once, so insert fails fast instead of
  	// making the logging thread wait for space. A null element makes offer throw
  	// NullPointerException.
  	if (offer(elem)) return;
   	
    // Couldn't insert
    LocalizedMessage lm = 
      new LocalizedMessage("WmLinkedReturningQueue.QueueFull", 
          new Object[] {Integer.valueOf(size())}, BUNDLE_NAME, LOADER);
   	// The message reports size() as read after the failed offer, so it can be below capacity if a
   	// consumer drained entries in between.
   	throw new TimeoutException(lm.getMessage());
  }
  
}
