/*
 * Describes one connection through getters that return every value, sizes and counts included, as
 * a String, plus stop() to end it.
 */
package org.belvatro.xdman.proxy;

public abstract interface IConnection
{
  public abstract String getURL();
  
  public abstract String getRequest();
  
  public abstract String getResponse();
  
  public abstract String getContentLength();
  
  public abstract String getDownloaded();
  
  public abstract String getApplication();
  
  public abstract String getContentType();
  
  public abstract String getHost();
  
  public abstract String getHTTPTYPE();
  
  public abstract void stop();
}
