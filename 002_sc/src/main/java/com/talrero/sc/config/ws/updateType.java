/*
 * Defines the kinds of update (CREATE, UPDATE, DELETE) as a class rather than an enum. fromString
 * maps the exact names back to the shared constants, and equality depends only on the type string.
 */
package com.talrero.sc.config.ws;

import java.io.Serializable;

public class updateType implements Serializable
{

  private static final long serialVersionUID = 1L;

  public static final String _CREATE = "CREATE";
  public static final updateType CREATE = new updateType(_CREATE);
  public static final String _UPDATE = "UPDATE";
  public static final updateType UPDATE = new updateType(_UPDATE);
  public static final String _DELETE = "DELETE";
  public static final updateType DELETE = new updateType(_DELETE);

  public static final String _DEFAULT_TYPE = _CREATE;

  private String myType;

  /**
   * An instance built this way has the CREATE type; it is a separate object from CREATE but equal
   * to it.
   */
  public updateType()
  {
    myType = _DEFAULT_TYPE;
  }

  protected updateType(String inType)
  {
    myType = inType;
  }

  public String getType()
  {
    return (myType);
  }

  public String toString()
  {
    return (myType);
  }

  public boolean equals(Object inObj)
  {
    boolean rc = false;
    // The classes must match exactly, so a subclass instance is never equal to one of these, even
    // with the same type string.
    if ((inObj != null) && (inObj.getClass() == getClass()))
    {
      rc = ((updateType)inObj).getType().equals(myType);
    }

    return (rc);
  }

  public int hashCode()
  {
    // Hashes the type string, which keeps hashCode consistent with equals.
    return (this.toString().hashCode());
  }

  public static updateType fromValue(String inStr)
  {
    return (fromString(inStr));
  }

  /**
   * Matching is exact and case-sensitive: "create" or null throws IllegalArgumentException instead
   * of returning null.
   */
  public static updateType fromString(String inStr)
  {
    updateType returnType = null;
    if (_CREATE.equals(inStr))
    {
      returnType = CREATE;
    }
    else if (_UPDATE.equals(inStr))
    {
      returnType = UPDATE;
    }
    else if (_DELETE.equals(inStr))
    {
      returnType = DELETE;
    }
    else
    {
      throw (new IllegalArgumentException("Unknown update type: " + inStr));
    }
    return (returnType);
  }
 
}
