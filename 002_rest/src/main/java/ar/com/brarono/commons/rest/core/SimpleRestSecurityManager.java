package ar.com.brarono.commons.rest.core;

import javax.ws.rs.client.Invocation;

/**
 * Seguridad minima: no agrega encabezados, no reintenta ante un no autorizado y mantiene los
 * controles de HTTPS.
 */
public class SimpleRestSecurityManager implements RestSecurityManager {

	@Override
	public Invocation.Builder addHeaders(Invocation.Builder invocationBuilder) {
		return invocationBuilder;
	}

	@Override
	public boolean retryOnUnauthorized() {
		return false;
	}

	@Override
	public boolean getDisableHTTPSErrors() {
		return false;
	}

}
