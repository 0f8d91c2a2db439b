/*
 * Builds a RestConnector from the no-argument SimpleRestConnectorEnvironment and a
 * SimpleRestSecurityManager, so it can be created without arguments.
 */
package ar.com.brarono.commons.rest.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleRestConnector extends RestConnector {

	private static final Logger log = LogManager.getLogger(SimpleRestConnector.class);

	public SimpleRestConnector() {
		super(new SimpleRestConnectorEnvironment(), new SimpleRestSecurityManager());
	}

}
