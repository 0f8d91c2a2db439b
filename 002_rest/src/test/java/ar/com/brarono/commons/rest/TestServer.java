/*
 * Starts a JAX-RS server for the tests and records every log4j line written while it runs, each
 * prefixed with its logger name. The constructor starts and attaches the capture appender first,
 * then deploys the given classes, binds the context and starts the server. close detaches the
 * appender by its name, stops the server and cleans up the deployment.
 */
package ar.com.brarono.commons.rest;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.jboss.resteasy.plugins.server.sun.http.HttpContextBuilder;

import com.sun.net.httpserver.HttpServer;

/**
 * A JAX-RS server of the tests on 127.0.0.1 and a free port, and the log4j lines written meanwhile.
 */
public final class TestServer implements AutoCloseable {

	public final List<String> logged = new CopyOnWriteArrayList<>();
	private final AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
		@Override
		public void append(LogEvent event) {
			logged.add(event.getLoggerName() + ": " + event.getMessage().getFormattedMessage());
		}
	};
	private final HttpServer server;
	private final HttpContextBuilder context = new HttpContextBuilder();

	public TestServer(Class<?>... resourcesAndProviders) throws Exception {
		// Port 0 lets the system pick a free port; url() reads the port that was actually bound.
		this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), resourcesAndProviders);
	}

	public TestServer(HttpServer server, Class<?>... resourcesAndProviders) {
		appender.start();
		((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().addAppender(appender, null, null);
		this.server = server;
		for (Class<?> type : resourcesAndProviders) {
			// Classes annotated with @Path are deployed as resources, and every other class as a
			// provider, such as a filter.
			if (type.isAnnotationPresent(javax.ws.rs.Path.class)) {
				context.getDeployment().getActualResourceClasses().add(type);
			} else {
				context.getDeployment().getActualProviderClasses().add(type);
			}
		}
		context.bind(server);
		server.start();
	}

	public String url() {
		// HttpsServer is a subclass of HttpServer, so the scheme follows the kind of server that
		// was passed in.
		return (server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	public long count(String text) {
		return logged.stream().filter(line -> line.contains(text)).count();
	}

	/** The server may log an answer just after the client has read it. */
	public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times with 20 ms pauses, about 2 seconds at most, and returns quietly
		// even if the condition never became true.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	@Override
	public void close() {
		((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().removeAppender("test");
		// Stops with no delay, closing any open exchanges at once.
		server.stop(0);
		context.cleanup();
	}
}
