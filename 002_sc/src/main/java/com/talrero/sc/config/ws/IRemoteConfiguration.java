/*
 * Remote interface for sending a batch of configuration updates and reading an item by URI.
 */
package com.talrero.sc.config.ws;

public interface IRemoteConfiguration
{
  public void update(ConfigurationUpdate[] updates)
                    throws RemoteConfigurationException;
  public byte[] read(String uri)
                    throws RemoteConfigurationException;
}
