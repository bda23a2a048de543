/*
 * Process-wide registry of canvas event listeners, held in one static list; broadcast passes an
 * event to each registered listener in the order they were added.
 */
package com.talrero.sc.event;

import java.util.ArrayList;
import java.util.Iterator;

public class CanvasEventNotifier
{

   /**
    * Duplicates are kept, so a listener added twice receives each event twice, and removeListener
    * drops only its first copy.
    */
   private static final ArrayList listeners = new ArrayList();

   private CanvasEventNotifier()
   {
      // Private no argument CanvasEventNotifier.
      super();
   }

   public static void addListener(CanvasEventListener inListener)
   {
      listeners.add(inListener);
   }

   public static void removeListener(CanvasEventListener inListener)
   {
      listeners.remove(inListener);
   }

   /**
    * Broadcast event to the listeners.
    *
    * @param inEvent the event to broadcast
    */
   public static void broadcast(CanvasEvent inEvent)
   {
      Iterator iter = listeners.iterator();

      while (iter.hasNext())
      {
         CanvasEventListener element = (CanvasEventListener) iter.next();
         element.receiveEvent(inEvent);
      }
   }
}
