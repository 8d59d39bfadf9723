/*
 * Callbacks handed the IConnection involved when it connects, changes, or closes.
 */
package org.belvatro.xdman.proxy;

public abstract interface IConnectionListener
{
  public abstract void update(IConnection connection);
  
  public abstract void connected(IConnection connection);
  
  public abstract void closed(IConnection connection);
}
