/*
 * Pairs a handle with a password value for a ConfigurationUpdate. The fields are public, so the
 * accessors are not the only way to change them.
 */
package com.talrero.sc.config.ws;

public class PasswordEntry
{
  public String handle;
  public String value;

  public PasswordEntry() {}
  public PasswordEntry(String inHandle, String inValue)
  {
    setHandle(inHandle);
    setValue(inValue);
  }

  public void setHandle(String inHandle)
  {
    handle = inHandle;
  }
  
  public String getHandle()
  {
    return (handle);
  }
  
  public void setValue(String inValue)
  {
    value = inValue;
  }
  
  public String getValue()
  {
    return (value);
  }
}
