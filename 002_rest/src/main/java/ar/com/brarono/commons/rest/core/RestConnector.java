/*
 * Sends HTTP GET, POST, PUT and DELETE requests to environment.baseUrl plus a path through a
 * JAX-RS client and turns each response into a caller-chosen type. The public overloads fill in
 * default error type, templates, retry settings and media types, then all funnel into
 * internalGenericRequest. That method repeats the call once on a 401 when the security manager
 * allows it; internalGenericRequestNoTryOnAuth builds a fresh client via buildRequest, adds
 * security headers, retries on communication failures, checks the status and converts the body
 * with processResponse. Key and trust stores are loaded once in the constructor and reused by
 * every buildRequest call, while the timeout fields are read anew each time a request is built.
 */
package ar.com.brarono.commons.rest.core;

import ar.com.brarono.commons.rest.log.ClientFileLoggingFilter;
import ar.com.brarono.commons.rest.log.ClientLoggerLoggingFilter;
import ar.com.brarono.commons.rest.log.ClientLoggingFilter;
import ar.com.brarono.commons.rest.util.SSLSocketFactoryGenerator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.resteasy.client.jaxrs.internal.ClientInvocationBuilder;

/**
 * After construction the only mutable state is the two timeout fields, and buildRequest reads them
 * at each call, so changing them affects only requests built afterwards.
 */
public class RestConnector {

	private static final Logger log = LogManager.getLogger(RestConnector.class);

	/**
	 * DEFAULT_RETRY counts extra attempts after the first: the send loop runs while the counter is
	 * >= 0, so 1 gives two attempts, with DEFAULT_RETRY_MILLIS (10 ms) of sleep after each failed
	 * one.
	 */
	private static final int DEFAULT_RETRY = 1;
	private static final int DEFAULT_RETRY_MILLIS = 10;

	private final RestConnectorEnvironment environment;
	private final RestSecurityManager securityManager;
	/**
	 * Stays null when no path is configured or loading failed; buildRequest then adds no client
	 * key material.
	 */
	private KeyStore keyStore;
	private KeyStore trustStore;
	private boolean useKeyStoreWithEmbeddedTrustStore;
	private final ClientLoggingFilter clientLoggingFilter;
	/**
	 * Null leaves the client implementation's default untouched; the reset methods store 0, which
	 * is passed to the builder, where JAX-RS reads 0 as no timeout.
	 */
	private Long connectTimeoutInSeconds;
	private Long readTimeoutInSeconds;

	public RestConnector(RestConnectorEnvironment environment, RestSecurityManager securityManager) {
		// Defaults to file logging and to a trust store separate from the key store.
		this(environment, securityManager, true);
	}

	public RestConnector(RestConnectorEnvironment environment, RestSecurityManager securityManager, boolean logClientToFile) {
		this(environment, securityManager, logClientToFile, false);
	}

	public RestConnector(RestConnectorEnvironment environment, RestSecurityManager securityManager, boolean logClientToFile, boolean useKeyStoreWithEmbeddedTrustStore) {
		this.environment = environment;
		this.securityManager = securityManager;


		// A failed load is only logged: the store stays null and the connector is still built, so
		// requests go out without that material.
		if (!StringUtils.isEmpty(environment.keyStorePath)) {
			try {
				keyStore = loadStore(environment.keyStorePath, environment.keyStorePassword);
			} catch (Exception e) {
				log.error("No se pudo cargar el keystore de [{}]", environment.keyStorePath, e);
			}
		}

		if (!StringUtils.isEmpty(environment.trustStorePath)) {
			try {
				trustStore = loadStore(environment.trustStorePath, environment.trustStorePassword);
			} catch (Exception e) {
				log.error("No se pudo cargar el trustStore de [{}]", environment.trustStorePath, e);
			}
		}

		// Overwrites any trust store loaded above, with null if the key store was absent or failed
		// to load.
		if (useKeyStoreWithEmbeddedTrustStore) {
			log.debug("Usando el keyStore [{}] como trustStore", environment.keyStorePath);
			trustStore = keyStore;
		}

		// A single filter instance is created here and registered on the target of every request
		// this connector builds.
		if (logClientToFile) {
			clientLoggingFilter = new ClientFileLoggingFilter();
		} else {
			clientLoggingFilter = new ClientLoggerLoggingFilter();
		}

	}

	/**
	 * En segundos
	 */
	public void setReadTimeoutInSeconds(Long readTimeoutInSeconds) {
		// Takes effect for requests built after this call, since buildRequest reads the field each
		// time.
		this.readTimeoutInSeconds = readTimeoutInSeconds;
	}

	/**
	 * En segundos
	 */
	public void setConnectTimeoutInSeconds(Long connectTimeoutInSeconds) {
		this.connectTimeoutInSeconds = connectTimeoutInSeconds;
	}

	public void resetReadTimeout() {
		// Sets 0 rather than null, so the builder still receives an explicit timeout value instead
		// of keeping its own default.
		this.readTimeoutInSeconds = 0L;
	}

	public void resetConnectTimeout() {
		this.connectTimeoutInSeconds = 0L;
	}

	// region GET

	public <Res, Req> Res genericGet(Req requestBody, Class<Res> responseType, String path) throws RestConnectorException {
		// With a null error type, a non-2xx body is read as a plain String. GET sends no body, so
		// requestBody only feeds the signing headers and the trace log.
		return this.internalGenericRequest("GET", requestBody, responseType, null, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericGet(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path) throws RestConnectorException {
		return this.internalGenericRequest("GET", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req> Res genericGet(Req requestBody, Class<Res> responseType, String path, String templateKey, String templateValue) throws RestConnectorException {
		// Wraps the single template pair in a map, e.g. path "/item/{id}" with key "id" and value
		// "7" resolves to "/item/7".
		final Map<String, Object> templateParameters = new HashMap<>();
		templateParameters.put(templateKey, templateValue);

		return this.internalGenericRequest("GET", requestBody, responseType, null, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericGet(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String templateKey, String templateValue) throws RestConnectorException {
		final Map<String, Object> templateParameters = new HashMap<>();
		templateParameters.put(templateKey, templateValue);

		return this.internalGenericRequest("GET", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericGet(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path,
			Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("GET", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericGet(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, Map<String, Object> templateParameters, String acceptMediaType, String postMediaType)
			throws RestConnectorException {
		return this.internalGenericRequest("GET", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType).getKey();
	}

	/**
	 * The WithResponseHeader variants return the full Pair: converted body as key, response
	 * headers as value.
	 */
	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericGetWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path) throws RestConnectorException {
		return this.internalGenericRequest("GET", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON);
	}

	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericGetWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path,
			Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("GET", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON);
	}

	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericGetWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path,
			Map<String, Object> templateParameters, int retryCount, long retryWaitMillis) throws RestConnectorException {
		// Caller-set retries: e.g. retryCount 3 and retryWaitMillis 500 allow up to four attempts
		// on communication errors, sleeping 500 ms after each failed one.
		return this.internalGenericRequest("GET", requestBody, responseType, errorType, path, templateParameters, retryCount, retryWaitMillis, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON);
	}

	public <Req, Err> String genericGetTextResponse(Req requestBody, Class<Err> errorType, String path, Map<String, Object> templateParameters) throws RestConnectorException {
		// Accepts text/plain and reads the body as a String, whatever the server's content.
		return this.internalGenericRequest("GET", requestBody, String.class, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON).getKey();
	}

	public String simpleGet(String path) throws RestConnectorException {
		// No body, no templates and no error type: the raw text body, or null when there is none.
		return this.internalGenericRequest("GET", null, String.class, null, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON).getKey();
	}

	// endregion

	// region POST

	public <Res, Req> Res genericPost(Req requestBody, Class<Res> responseType, String path) throws RestConnectorException {
		// POST overloads wrap the body in an Entity of postMediaType, JSON unless the caller
		// passes other media types.
		return this.internalGenericRequest("POST", requestBody, responseType, null, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req> Res genericPost(Req requestBody, Class<Res> responseType, String path, Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, null, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, String path) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, null, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON);
	}

	public <Res, Req> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, String path, Map<String, Object> templateParameters) throws RestConnectorException {
		// Delegates to the media-type overload; note its argument order puts the two media types
		// before the template map.
		return genericPostWithResponseHeader(requestBody, responseType, path, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON, templateParameters);
	}

	public <Res, Req> Res genericPost(Req requestBody, Class<Res> responseType, String path, String acceptMediaType, String postMediaType) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, null, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType).getKey();
	}

	public <Res, Req> Res genericPost(Req requestBody, Class<Res> responseType, String path, String acceptMediaType, String postMediaType, Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, null, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType).getKey();
	}

	public <Res, Req> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, String path, String acceptMediaType, String postMediaType) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, null, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType);
	}

	public <Res, Req> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, String path, String acceptMediaType, String postMediaType,
			Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, null, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType);
	}

	public <Res, Req, Err> Res genericPost(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericPost(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON);
	}

	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path,
			Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON);
	}

	public <Res, Req, Err> Res genericPost(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String acceptMediaType, String postMediaType) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType).getKey();
	}

	public <Res, Req, Err> Res genericPost(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String acceptMediaType, String postMediaType,
			Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType).getKey();
	}

	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String acceptMediaType,
			String postMediaType) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType);
	}

	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String acceptMediaType,
			String postMediaType, Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType);
	}

	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericPostWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String acceptMediaType,
			String postMediaType, int retryCount, long retryWaitMillis) throws RestConnectorException {
		return this.internalGenericRequest("POST", requestBody, responseType, errorType, path, null, retryCount, retryWaitMillis, acceptMediaType, postMediaType);
	}

	public String simplePost(String path, String body) throws RestConnectorException {
		// The String body is sent as application/json while text/plain is requested back.
		return this.internalGenericRequest("POST", body, String.class, null, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON).getKey();
	}

	// endregion

	// region PUT

	public <Res, Req> Res genericPut(Req requestBody, Class<Res> responseType, String path) throws RestConnectorException {
		// PUT overloads mirror POST: the body is sent as an Entity of postMediaType.
		return this.internalGenericRequest("PUT", requestBody, responseType, null, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericPut(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path) throws RestConnectorException {
		return this.internalGenericRequest("PUT", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, MediaType.APPLICATION_JSON, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericPut(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String acceptMediaType, String postMediaType) throws RestConnectorException {
		return this.internalGenericRequest("PUT", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType).getKey();
	}

	public <Res, Req, Err> Res genericPut(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String acceptMediaType, String postMediaType,
			Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("PUT", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType).getKey();
	}

	public <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> genericPutWithResponseHeader(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, String acceptMediaType, String postMediaType,
			Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("PUT", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, acceptMediaType, postMediaType);
	}

	// endregion

	// region Delete

	public <Res, Req> Res genericDelete(Req requestBody, Class<Res> responseType, String path, Map<String, Object> templateParameters) throws RestConnectorException {
		// DELETE passes a null accept type, and delete() sends no body, so requestBody only
		// matters for signing and logs.
		return this.internalGenericRequest("DELETE", requestBody, responseType, null, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, null, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericDelete(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path) throws RestConnectorException {
		return this.internalGenericRequest("DELETE", requestBody, responseType, errorType, path, null, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, null, MediaType.APPLICATION_JSON).getKey();
	}

	public <Res, Req, Err> Res genericDelete(Req requestBody, Class<Res> responseType, Class<Err> errorType, String path, Map<String, Object> templateParameters) throws RestConnectorException {
		return this.internalGenericRequest("DELETE", requestBody, responseType, errorType, path, templateParameters, DEFAULT_RETRY, DEFAULT_RETRY_MILLIS, null, MediaType.APPLICATION_JSON).getKey();
	}

	// endregion

	// region internal

	private <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> internalGenericRequest(String method, Req requestBody, Class<Res> responseType, Class<Err> errorType, String path,
			Map<String, Object> templateParameters, int retryCount, long retryWaitMillis, String acceptMediaType, String postMediaType) throws RestConnectorException {
		try {
			// First pass; any RestConnectorException is inspected below before it reaches the
			// caller.
			return this.internalGenericRequestNoTryOnAuth(method, requestBody, responseType, errorType, path, templateParameters, retryCount, retryWaitMillis, acceptMediaType, postMediaType);
		} catch (RestConnectorException e) {
			// Only a 401 triggers the repeat, and only when a security manager exists and agrees;
			// any other status or failure is rethrown as is.
			if (e.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode() && securityManager != null && securityManager.retryOnUnauthorized()) {
				log.error("Retry por autorizacion al hacer GET para request [{}] con path [{}]. Se reconsulta", requestBody, path);

				// The repeat is a full new pass: a new client is built and addHeaders is called
				// again, so the manager can supply fresh headers. Its own communication retries
				// apply again, and a second 401 goes to the caller.
				return this.internalGenericRequestNoTryOnAuth(method, requestBody, responseType, errorType, path, templateParameters, retryCount, retryWaitMillis, acceptMediaType, postMediaType);
			}
			throw e;
		}
	}

	private <Res, Req, Err> Pair<Res, MultivaluedMap<String, Object>> internalGenericRequestNoTryOnAuth(String method, Req requestBody, Class<Res> responseType, Class<Err> errorType, String path,
			Map<String, Object> templateParameters, int retryCount, long retryWaitMillis, String acceptMediaType, String postMediaType) throws RestConnectorException {
		log.trace("[RestConnector] {} client request [{}}]", method, requestBody);

		RestConnectorException lastException = null;
		Invocation.Builder buildRequest = buildRequest(environment.baseUrl + path, templateParameters);
		// Each request builds its own client, closed once the request is done.
		final Client client = ((ClientInvocationBuilder) buildRequest).getClientInvocation().getClient();
		// Stays null when there is no body; GET and DELETE never send it anyway.
		Entity entity;
		String stringRequest;
		if (requestBody != null) {
			entity = Entity.entity(requestBody, postMediaType);
		} else {
			entity = null;
		}

		if (securityManager != null) {
			// For signing managers the body is serialized once and that same text is both signed
			// and sent, so the signature matches the exact bytes on the wire.
			if (securityManager instanceof RestSignSecurityManager) {
				if (requestBody != null) {
					// Exact string match: a body with postMediaType "application/json;
					// charset=UTF-8" takes the toString path instead of Jackson. postMediaType
					// must be non-null whenever a body is present.
					if (postMediaType.equals(MediaType.APPLICATION_JSON)) {
						final ObjectMapper objectMapper = new ObjectMapper();
						try {
							stringRequest = objectMapper.writeValueAsString(requestBody);
						} catch (JsonProcessingException e) {
							stringRequest = requestBody.toString();
						}
					} else {
						stringRequest = requestBody.toString();
					}
					buildRequest = ((RestSignSecurityManager) securityManager).addHeaders(buildRequest, stringRequest);
					entity = Entity.entity(stringRequest, postMediaType);
				} else {
					buildRequest = securityManager.addHeaders(buildRequest);
				}
			} else {
				buildRequest = securityManager.addHeaders(buildRequest);
			}
		}

		// The same builder and entity are reused for every attempt of the loop below.
		final Invocation.Builder buildResponse = buildRequest.accept(acceptMediaType);

		try {
			// Runs retryCount + 1 times at most: with 1, attempts run at counters 1 and 0. A
			// negative count skips the loop, leaving lastException null when it is thrown.
			while (retryCount >= 0) {
				Response response = null;
				try {
					// Only these four uppercase names are accepted; any other throws a
					// RestConnectorException, which is not retried and leaves through the outer
					// finally.
					switch (method) {
						case "GET":
							response = buildResponse.get();
							break;
						case "POST":
							response = buildResponse.post(entity);
							break;
						case "PUT":
							response = buildResponse.put(entity);
							break;
						case "DELETE":
							response = buildResponse.delete();
							break;
						default:
							throw new RestConnectorException("Invalid method:" + method);
					}
					log.trace("[RestConnector] {} client response [{}/{}]", method, response.getStatus(), response.getStatusInfo());

					// Non-2xx statuses throw a RestConnectorException that this loop does not
					// catch, so they are never retried here; only the 401 path in
					// internalGenericRequest repeats them.
					checkSuccessfulOrException(response, errorType);

					// Body and headers are taken before the finally block closes the response.
					return Pair.of(processResponse(response, responseType), response.getHeaders());
				} catch (ProcessingException e) {
					// Only ProcessingException (connection failures, timeouts, read errors) counts
					// as retryable; the newest one is kept for the final throw.
					lastException = new RestConnectorException("Error de comunicaciones", e);
				} finally {
					// Closes each attempt's response, whether it succeeded, failed or threw.
					if (response != null) {
						response.close();
					}
				}
				// Espero el tiempo que se paso por parameter
				retryCount--;
				// The wait also happens after the last failed attempt. An interrupt records the
				// error, restores the thread's interrupt flag and stops retrying.
				try {
					Thread.sleep(retryWaitMillis);
				} catch (InterruptedException e) {
					lastException = new RestConnectorException("Error en wait", e);
					Thread.currentThread().interrupt();
					break;
				}
			}

			// SI NO PUDO IR A CONSULTAR EL MOTIVO ES ESTE Y SE TIRA LA ULTIMA EXCEPCION
			throw lastException;
		} finally {
			// Closes the per-request client on every exit, including success, error status and
			// exhausted retries.
			client.close();
		}
	}

	/**
	 * Returns quietly for 2xx responses; otherwise throws with the status, its reason and the
	 * error body, typed as errorType when it parses and as a String otherwise.
	 */
	private <Err> void checkSuccessfulOrException(Response response, Class<Err> errorType) throws RestConnectorException {
		if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
			Object entityResponseError;
			if (errorType != null) {
				try {
					// Buffering lets the String fallback below reread a body the typed read
					// already consumed.
					response.bufferEntity();
					entityResponseError = response.readEntity(errorType);

					log.trace("[RestConnector] Entity responseError [{}]", entityResponseError);
				} catch (Exception e) {
					// Any failure of the typed read falls back to the raw text, so the exception
					// still carries the server's message.
					entityResponseError = response.readEntity(String.class);

					log.debug("La consulta no tiene tipo[{}]", errorType.getCanonicalName());
				}
			} else {
				entityResponseError = response.readEntity(String.class);
			}

			// The status code passed here is what internalGenericRequest checks for 401.
			throw new RestConnectorException("La consulta no devolvio OK. Status: [" + response.getStatus() + "/" + response.getStatusInfo() + "]", response.getStatus(), response.getStatusInfo(), entityResponseError);
		}

	}

	/**
	 * Converts a successful response body to responseType, returning null for an empty body or
	 * Void, and throwing a RestConnectorException with the raw text when conversion fails.
	 */
	private <Res> Res processResponse(Response response, Class<Res> responseType) throws RestConnectorException {
		Res entityResponse;
		// All three must hold to read the body; Void.class callers get null even when the server
		// sent content.
		if (response.getEntity() != null && response.hasEntity() && responseType != Void.class) {
			try {
				// Buffered so the fallbacks below can read the body again as a stream or a String.
				response.bufferEntity();
				entityResponse = response.readEntity(responseType);

				log.trace("[RestConnector] Entity response [{}]", entityResponse);
			} catch (ProcessingException e) {
				// Walks to the innermost cause for the warning, stopping at a null cause or one
				// that points to itself.
				Throwable exception = e;
				// Obtener la causa raíz tipo Throwable
				while (exception.getCause() != null && exception.getCause() != exception) {
					exception = exception.getCause();
				}
				log.warn("[RestConnector] Problema al leer la respuesta como [{}]: {}. Intentando con UTF-8.", responseType.getCanonicalName(), exception.getMessage());

				try {
					// Reads the buffered body again as raw bytes, so it can be decoded as UTF-8
					// regardless of the declared charset.
					final InputStream inputStream = response.readEntity(InputStream.class);

					// Convertir la respuesta en UTF-8
					final String stringResponse = convertStreamToUTF8String(inputStream);

					log.trace("[RestConnector] Raw response as UTF-8 String [{}]", stringResponse);

					// Mapear el String UTF-8 al responseType
					final ObjectMapper objectMapper = new ObjectMapper();
					// This fallback parses with Jackson, so it can only succeed for JSON bodies.
					entityResponse = objectMapper.readValue(stringResponse, responseType);

					log.trace("[RestConnector] Entity response despues de forzar UTF-8 [{}]", entityResponse);
				} catch (Exception utf8Exception) {
					// This exception is thrown from inside a catch clause, so the sibling catch
					// (Exception) below does not intercept it.
					final String stringResponse = response.readEntity(String.class);

					throw new RestConnectorException("Error al procesar respuesta como [" + responseType.getCanonicalName() + "]. Resultado: [" + stringResponse + "]", utf8Exception);
				}
			} catch (Exception e) {
				// Other exceptions from the first read also end here, with the raw body text added
				// to the message.
				final String stringResponse = response.readEntity(String.class);

				throw new RestConnectorException("La consulta no tiene tipo[" + responseType.getCanonicalName() + "]. Resultado: [" + stringResponse + "]", e);
			}
		} else {
			// Empty body or Void target: null is returned instead of an exception.
			entityResponse = null;

			log.trace("[RestConnector] Entity response [vacio]");
		}
		return entityResponse;
	}

	private String convertStreamToUTF8String(InputStream inputStream) throws IOException {
		// readLine drops line terminators and a newline is appended after every line, so "a\r\nb"
		// becomes "a\nb\n"; the stream is closed on exit.
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			final StringBuilder stringBuilder = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}

			return stringBuilder.toString();
		}
	}

	/**
	 * Builds a new client on each call with the current timeouts, stores and TLS settings; callers
	 * own it and must close it, as internalGenericRequestNoTryOnAuth does through the cast client.
	 */
	public Invocation.Builder buildRequest(String url, Map<String, Object> templateParameters) {
		ClientBuilder builder = ClientBuilder.newBuilder();

		// Null timeouts are skipped so the client keeps its own defaults.
		if (connectTimeoutInSeconds != null) {
			builder = builder.connectTimeout(connectTimeoutInSeconds, TimeUnit.SECONDS);
		}

		if (readTimeoutInSeconds != null) {
			builder = builder.readTimeout(readTimeoutInSeconds, TimeUnit.SECONDS);
		}

		// The store password is used both to open the store and to unlock its keys.
		if (keyStore != null) {
			builder.keyStore(keyStore, environment.keyStorePassword);
		}
		if (trustStore != null) {
			builder.trustStore(trustStore);
		}

		// When the security manager asks to ignore HTTPS errors, a custom SSL context replaces the
		// store-based setup.
		if (securityManager != null && securityManager.getDisableHTTPSErrors()) {
			SSLContext sslContext = null;

			// Its check methods never throw, so every certificate chain is accepted.
			final TrustManager[] trustAllCerts = new X509TrustManager[] { new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
				}

				@Override
				public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
				}
			} };

			try {
				sslContext = SSLContext.getInstance(SSLSocketFactoryGenerator.defaultProtocol);
				// Key managers are rebuilt from keyStore because a JAX-RS sslContext resets the
				// key and trust stores set above; this keeps the client certificate.
				final String alg = KeyManagerFactory.getDefaultAlgorithm();
				final KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);
				kmFact.init(keyStore, environment.keyStorePassword != null ? environment.keyStorePassword.toCharArray() : null);
				final KeyManager[] kms = kmFact.getKeyManagers();

				sslContext.init(kms, trustAllCerts, new SecureRandom());
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
			} catch (UnrecoverableKeyException | KeyStoreException e) {
				// Key-store problems become unchecked, so buildRequest declares no checked
				// exceptions.
				throw new RuntimeException(e);
			}

			builder.sslContext(sslContext);

			// Accepts every host name, so a mismatch between the certificate and the URL host does
			// not fail the handshake.
			builder.hostnameVerifier((hostName, session) -> true);
		}

		// The client built here is the one later reached through the cast and closed after the
		// request.
		WebTarget resource = builder.build().target(url);

		// Registered per target, so every request built here is logged by the filter chosen in the
		// constructor.
		resource.register(this.clientLoggingFilter);

		if (templateParameters != null) {
			// Fills {name} placeholders in the URL from the map; null means the URL is used as
			// given.
			resource = resource.resolveTemplates(templateParameters);
		}

		// Returns the builder the send code later casts to ClientInvocationBuilder to reach its
		// client, which depends on RESTEasy being the JAX-RS implementation.
		return resource.request();
	}

	// region load store

	private KeyStore loadStore(String storePath, String storePassword) throws Exception {
		// Both stores are expected in JKS format; a file in another format fails here and the
		// constructor only logs it.
		final KeyStore store = KeyStore.getInstance("JKS");
		try (final FileInputStream storeStream = new FileInputStream(storePath)) {
			// A null password loads the store without the integrity check, as KeyStore.load
			// allows.
			store.load(storeStream, storePassword != null ? storePassword.toCharArray() : null);
		}

		return store;
	}

}
