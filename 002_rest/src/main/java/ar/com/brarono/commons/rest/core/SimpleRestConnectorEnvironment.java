/*
 * Passes the given base URL to RestConnectorEnvironment; the no-argument constructor passes an
 * empty string instead.
 */
package ar.com.brarono.commons.rest.core;

public class SimpleRestConnectorEnvironment extends RestConnectorEnvironment {

	public SimpleRestConnectorEnvironment() {
		super("");
	}

	public SimpleRestConnectorEnvironment(String baseUrl) {
		super(baseUrl);
	}

}
