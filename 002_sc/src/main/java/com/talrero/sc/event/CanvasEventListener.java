package com.talrero.sc.event;

import java.util.EventListener;

/**
 * CanvasEventListener
 */
public interface CanvasEventListener
      extends EventListener
{
   /**
    * receiveEvent
    *
    * @param inEvent the event received
    */
   void receiveEvent(CanvasEvent inEvent);
}
