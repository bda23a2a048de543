package com.talrero.sc.event;

/**
 * CanvasEvent
 *
 */
public class CanvasEvent
{
  /**
   *  Set in the constructor
   */
  protected Object source;

  /**
   * Constructor
   *
   * @param inSource the source of the event
   */
  public CanvasEvent(Object inSource)
  {
    this();
    // The source may be null; the no-argument constructor leaves it null.
    this.source = inSource;
  }

  /**
   * Constructor without a source.
   */
  public CanvasEvent()
  {
    super();
  }

  /**
   * Get the source
   *
   * @return Object
   */
  public Object getSource()
  {
     return source;
  }

}
