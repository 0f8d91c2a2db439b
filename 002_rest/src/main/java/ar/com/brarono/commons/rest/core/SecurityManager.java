/*
 * Turns a JAX-RS WebTarget into a request builder with headers added, or throws
 * RestConnectorException.
 */
package ar.com.brarono.commons.rest.core;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;

public interface SecurityManager {
  Invocation.Builder requestWithHeaders(WebTarget target) throws RestConnectorException;
}
