package com.talrero.sc.logging.log4j;

import java.util.concurrent.BlockingQueue;

/**
 * Blocking queue whose insert may block or throw.
 */
public interface WmLinkedQueue<E> extends BlockingQueue<E>
{
   
   /**
    * Adds an element to the end of the queue.
    * 
    * @param o  Element to stick onto the end of the list
    */
   public void insert(E o)
      throws Exception;

}
