/*
 * Bounded blocking queue that satisfies WmLinkedQueue by mapping insert onto LinkedBlockingQueue's
 * put.
 */
package com.talrero.sc.logging.log4j;

import java.util.concurrent.LinkedBlockingQueue;

public class WmLinkedBlockingQueue<E>
   extends LinkedBlockingQueue<E>
   implements WmLinkedQueue<E>
{
   
   /**
    * Capacity must be positive, or LinkedBlockingQueue throws IllegalArgumentException.
    */
   public WmLinkedBlockingQueue (int inCapacity)
   {
      super(inCapacity);
   }
   
   
   /**
    * Blocks while the queue is full; interruption while waiting surfaces as InterruptedException.
    */
   @Override public void insert(E o) throws InterruptedException { this.put(o); }

}
