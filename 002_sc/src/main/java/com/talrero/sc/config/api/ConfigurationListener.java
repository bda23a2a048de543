package com.talrero.sc.config.api;

/**
 * ConfigurationListener
 *
 */

public interface ConfigurationListener
{
  /**
   * Configuration event handler supporting creation, update and
   * deletion events.
   *
   * @param event the event that occurred
   * @return null if the update was successful or a byte array holding
   * the rejection feedback.
   */
  public byte[] handleConfigurationEvent(
    ConfigurationEvent event);
  
  /**
   * The kinds of change a ConfigurationEvent reports; separate from updateType used by the remote
   * update API.
   */
  public static enum EventType
  {
    CREATED,
    UPDATED,
    DELETED
    }
}
