package com.talrero.sc.event;

/**
 * StoreManagerChangedEvent
 *
 */
public class StoreManagerChangedEvent
   extends CanvasEvent
{
}
