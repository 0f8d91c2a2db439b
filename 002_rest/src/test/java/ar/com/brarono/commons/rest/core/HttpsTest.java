/*
 * Checks RestConnector over HTTPS against a single server started for the whole class with a
 * freshly generated self-signed key. The same JKS file serves as the server's key store and as the
 * client's trust store, so trust rests on the certificate it holds. A security manager that
 * disables HTTPS checks is accepted, and a default one without a trust store is refused.
 */
package ar.com.brarono.commons.rest.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.rest.TestServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class HttpsTest {

	@TempDir
	static Path dir;
	static String keyStore;
	static TestServer server;

	/** Ignores HTTPS errors and adds nothing else. */
	static class TrustAllSecurityManager extends SimpleRestSecurityManager {
		@Override
		public boolean getDisableHTTPSErrors() {
			return true;
		}
	}

	@BeforeAll
	static void startHttpsServer() throws Exception {
		keyStore = dir.resolve("server.jks").toString();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "JKS", "-keystore", keyStore, "-storepass", "secreto", "-keypass", "secreto")
				.inheritIO().start();
		// Checking for exit code 0 ensures the key store file exists before it is loaded.
		assertEquals(0, keytool.waitFor());

		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, "secreto".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secreto".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The trust managers are null because the server only presents its key and does not check
		// client certificates.
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Reuses ItemResource, so /c/text answers "plain text" just as in the plain HTTP tests.
		server = new TestServer(https, RestConnectorTest.ItemResource.class);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void trustStoreHoldingTheServerKeyIsTrusted() throws Exception {
		RestConnectorEnvironment environment = new RestConnectorEnvironment(server.url());
		environment.trustStorePath = keyStore;
		environment.trustStorePassword = "secreto";

		// No security manager is given, so trust comes from the trust store alone.
		assertEquals("plain text", new RestConnector(environment, null, false).simpleGet("/c/text"));
	}

	@Test
	void disabledHttpsErrorsTrustAnyServer() throws Exception {
		RestConnector connector = new RestConnector(new RestConnectorEnvironment(server.url()), new TrustAllSecurityManager(), false);

		assertEquals("plain text", connector.simpleGet("/c/text"));
	}

	@Test
	void unknownServerIsRefused() {
		RestConnector connector = new RestConnector(new RestConnectorEnvironment(server.url()), new SimpleRestSecurityManager(), false);

		RestConnectorException e = assertThrows(RestConnectorException.class, () -> connector.simpleGet("/c/text"));
		assertEquals("Error de comunicaciones", e.getMessage());
		// The handshake failure is wrapped, so the SSLException only has to appear somewhere in
		// the cause chain.
		assertTrue(ExceptionUtils.indexOfType(e, SSLException.class) >= 0);
	}
}
