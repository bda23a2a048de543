/*
 * Carries one change to a configuration item: its update type, a URI, the content bytes and
 * password entries, and IRemoteConfiguration.update takes an array of these. Both arrays are
 * copied on the way in and on the way out, but the PasswordEntry objects inside them are shared.
 */
package com.talrero.sc.config.ws;

public class ConfigurationUpdate
{
  private updateType type;
  private String uri;
  private byte[] bytes;
  private PasswordEntry[] passwords;

  /**
   * The no-argument constructor leaves every field null until the setters are called.
   */
  public ConfigurationUpdate() {}
  public ConfigurationUpdate(updateType inType, String inURI, byte[] inBytes, PasswordEntry[] inPws)
  {
    setType(inType);
    setURI(inURI);
    setBytes(inBytes);
    setPasswords(inPws);
  }

  public updateType getType()
  {
    return (type);
  }
  
  public String getURI()
  {
    return (uri);
  }
  
  public byte[] getBytes()
  {
    byte[] returnArray = null;
    if (bytes != null)
    {
      returnArray = new byte[bytes.length];
      System.arraycopy(bytes, 0, returnArray, 0, bytes.length);
    }
    return (returnArray);
  }
  
  public PasswordEntry[] getPasswords()
  {
    PasswordEntry[] returnArray = null;
    // Only the array is copied, so calling setValue on a returned entry also changes the entry
    // held by this update.
    if (passwords != null)
    {
      returnArray = new PasswordEntry[passwords.length];
      System.arraycopy(passwords, 0, returnArray, 0, passwords.length);
    }
    return (returnArray);
  }
  
  public void setType(updateType inType)
  {
    type = inType;
  }
  
  public void setURI(String inURI)
  {
    uri = inURI;
  }
  
  public void setBytes(byte[] inBytes)
  {
    // The field is cleared first so that a null argument leaves it null rather than keeping the
    // previous bytes.
    bytes = null;
    if (inBytes != null)
    {
      bytes = new byte[inBytes.length];
      System.arraycopy(inBytes, 0, bytes, 0, inBytes.length);
    }
  }
  
  public void setPasswords(PasswordEntry[] inPws)
  {
    passwords = null;
    if (inPws != null)
    {
      passwords = new PasswordEntry[inPws.length];
      System.arraycopy(inPws, 0, passwords, 0, inPws.length);
    }
  }
}
