/*
 * Hook given a request alone, or a request with its response.
 */
package org.belvatro.xdman.proxy;

public abstract interface RequestIntercepter
{
  public abstract void intercept(Object request, Object response);
  
  public abstract void intercept(Object request);
}
