/*
 * Declares no methods; an empty interface type.
 */
package org.zendezo.aria;

public interface AriaServer {
}
