package ar.com.brarono.commons.rest.core;

/**
 * Datos de conexion que usa {@link RestConnector}: la URL base y, opcionalmente, el keystore y el
 * truststore (JKS) para HTTPS.
 */
public class RestConnectorEnvironment {

	public String baseUrl;
	public String keyStorePath;
	public String keyStorePassword;
	public String trustStorePath;
	public String trustStorePassword;

	public RestConnectorEnvironment(String baseUrl) {
		this.baseUrl = baseUrl;
	}

}
