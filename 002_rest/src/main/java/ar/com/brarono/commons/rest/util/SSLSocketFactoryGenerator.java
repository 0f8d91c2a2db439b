package ar.com.brarono.commons.rest.util;

public class SSLSocketFactoryGenerator {

	/**
	 * Protocolo del SSLContext que usa RestConnector cuando se ignoran los errores de HTTPS.
	 */
	public static final String defaultProtocol = "TLSv1.2";

}
