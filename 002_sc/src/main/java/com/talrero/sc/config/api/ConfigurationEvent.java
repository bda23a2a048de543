package com.talrero.sc.config.api;

/**
 * Indicates a configuration event.  Includes <ul> <li>Path</li>
 * <li>Event type (CREATED, UPDATED, DELETED)</li> <li>Event data: the
 * configuration item data</li> <li>Error, if one occurred</li>
 * <li>Source: whether the event originated locally or remotely</li>
 * </ul>
 */

public class ConfigurationEvent
{
  private String _path;
  private ConfigurationListener.EventType _type;
  private byte[] _data;
  /**
   * Null when the event carries no error.
   */
  private Exception _error;
  private boolean _local;

  /**
   * Create a configuration event.
   */
  public ConfigurationEvent(
    String                          path,
    ConfigurationListener.EventType type,
    byte[]                          data,
    Exception                       error,
    boolean                         local)
  {
    _path = path;
    _type = type;
    // Copied so later changes to the caller's array do not alter the event.
    _data = copyData(data);
    _error = error;
    _local = local;
  }

  /**
   * Get the path for the current event.
   *
   * @return Path of the event
   */
  public String getPath()
  {
    return _path;
  }

  /**
   * Get the event type.
   *
   * @return Event Type
   */
  public ConfigurationListener.EventType getType()
  {
    return _type;
  }

  /**
   * Get a copy of the configuration data associated with the event.
   *
   * @return Configuration data byte array
   */
  public byte[] getData()
  {
      // Each call returns a fresh copy, so callers cannot change the stored data; a null payload
      // stays null.
      byte[] returnArray = null;
      if (_data != null)
      {
          returnArray = new byte[_data.length];
          System.arraycopy(_data, 0, returnArray, 0, _data.length);
      }
      return (returnArray);
  }

  /**
   * Retrieve an error if one occurred.
   *
   * @return the error if one occurred.  Null if not.
   */
  public Exception getError()
  {
    return _error;
  }

  /**
   * Returns true if this event originated from the current address
   * space or not.
   *
   * @return true if this event originated from the current address
   * space or not.
   */
  public boolean isLocal()
  {
    return _local;
  }

  /**
   * Null in gives null out; an empty array gives a new empty array.
   */
  private byte[] copyData(byte[] inArray)
  {
    byte[] returnArray = null;
    if (inArray != null)
    {
      returnArray = new byte[inArray.length];
      System.arraycopy(inArray, 0, returnArray, 0, inArray.length);
    }
    return (returnArray);
  }
  
}
