package com.talrero.sc.event;

/**
 * ResourceChangedEvent
 */
public class ResourceChangedEvent
      extends CanvasEvent
{
   /** Constructor
    * 
    * @param inSource the source of the event
    */
   public ResourceChangedEvent(Object inSource)
   {
      super(inSource);
   }
}
