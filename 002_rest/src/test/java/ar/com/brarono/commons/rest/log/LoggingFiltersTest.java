/*
 * Tests the REST connector's client and server logging filters against an in-process TestServer.
 * Each test checks the log lines the server captures and the per-call files written under a JUnit
 * temporary directory. setUp points the log directory property at that directory and makes both
 * file filters write each holder immediately, so the files exist by the time a call returns. The
 * three resources share one set of endpoints and differ only in their server logging annotations,
 * which lets a single server show both logged and unlogged calls.
 */
package ar.com.brarono.commons.rest.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.rest.TestServer;
import ar.com.brarono.commons.rest.core.RestConnector;
import ar.com.brarono.commons.rest.core.RestConnectorEnvironment;
import ar.com.brarono.commons.rest.core.SimpleRestConnector;
import ar.com.brarono.commons.rest.util.RestConnectorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingFiltersTest {

	/**
	 * Endpoints used by every test: echo sets an explicit Content-Length, latin returns raw
	 * ISO-8859-1 bytes, and chunked sets no length.
	 */
	@javax.ws.rs.Path("/plain")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.TEXT_PLAIN)
	public static class PlainResource {
		@POST
		public Response echo(String body) {
			String answer = "echo " + body;
			// The test bodies are ASCII, so the character count used as Content-Length equals the
			// byte count.
			return Response.ok(answer).header("Content-Length", answer.length()).build();
		}

		@GET
		@javax.ws.rs.Path("/latin")
		public Response latin() {
			// Each of the three characters is one byte in ISO-8859-1, hence Content-Length 3; the
			// client must decode with the declared charset to get "año" back.
			return Response.ok("año".getBytes(StandardCharsets.ISO_8859_1), "text/plain;charset=ISO-8859-1").header("Content-Length", 3).build();
		}

		/** Without a length the JDK server sends the answer chunked. */
		@GET
		public String chunked() {
			return "plain";
		}
	}

	/**
	 * Inherits PlainResource's methods, so only the class annotation separates it from the
	 * unlogged paths.
	 */
	@javax.ws.rs.Path("/logged")
	@ServerLogged
	public static class LoggedResource extends PlainResource {
	}

	@javax.ws.rs.Path("/filed")
	@ServerFileLogged
	public static class FiledResource extends PlainResource {
	}

	/**
	 * JUnit creates a new directory for each test, so files from one test cannot reach another.
	 */
	@TempDir
	Path logDir;

	@BeforeEach
	void setUp() {
		// The file filters write under this directory, in the io subfolder that logFiles reads.
		System.setProperty("jboss.server.log.dir", logDir.toString());
		// The caller's queue; here each holder is written at once.
		ClientFileLoggingFilter.setQueuedLogWriterInstance(QueueLogHolder::log);
		// The holder's log method is passed in place of a queue, so each file is written during
		// the call.
		ServerFileLoggingFilter.setQueuedLogWriterInstance(QueueLogHolder::log);
	}

	private List<String> logFiles(String kind) throws IOException {
		// The folder name is the first 11 characters of the formatted current date, under io.
		Path hourDir = logDir.resolve("io").resolve(RestConnectorUtil.getFormattedDate(new Date()).substring(0, 11));
		// No folder means no file was written, so tests can assert emptiness without a
		// missing-path error.
		if (!Files.isDirectory(hourDir)) {
			return List.of();
		}
		try (Stream<Path> files = Files.list(hourDir)) {
			// An empty kind matches every restconnector file; each entry is "name=content", sorted
			// so the assertions can index req before res.
			return files.filter(file -> file.getFileName().toString().startsWith("restconnector_" + kind)).map(file -> {
				try {
					// ISO-8859-1 maps every byte to one char, so reading never fails on the logged
					// bytes.
					return file.getFileName() + "=" + Files.readString(file, StandardCharsets.ISO_8859_1);
				} catch (IOException e) {
					// The lambda inside map cannot throw the checked IOException, so it is
					// wrapped.
					throw new IllegalStateException(e);
				}
			}).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void clientLoggerLogsRequestAndAtMostMaxEntitySizeOfTheAnswer() throws Exception {
		// 100 characters over MAX_ENTITY_SIZE, so any cut in the logged answer is visible.
		String big = "x".repeat(RestConnectorUtil.MAX_ENTITY_SIZE + 100);
		try (TestServer server = new TestServer(PlainResource.class)) {
			// With false as the third argument, the test expects log lines only and no files.
			RestConnector connector = new RestConnector(new RestConnectorEnvironment(server.url()), null, false);

			String answer = connector.genericPost(big, String.class, "/plain", MediaType.TEXT_PLAIN, MediaType.TEXT_PLAIN);

			assertEquals("echo " + big, answer);
			assertEquals(1, server.count("clireq - Method [POST], Headers [Accept:text/plain|Content-Type:text/plain], URI [" + server.url() + "/plain], Body [" + big + "]"));
			String response = server.logged.stream().filter(line -> line.contains("[RestConnector.res][POST],S=[200]")).findFirst().orElseThrow();
			// The answer line keeps only the first MAX_ENTITY_SIZE characters of "echo " + big,
			// while the request line above holds the whole body.
			assertTrue(response.endsWith(", Body [" + ("echo " + big).substring(0, RestConnectorUtil.MAX_ENTITY_SIZE) + "]"), response);
			assertTrue(logFiles("").isEmpty());
		}
	}

	@Test
	void clientFileFilterWritesRequestAndResponseFiles() throws Exception {
		try (TestServer server = new TestServer(PlainResource.class)) {
			// With true, each call writes one req file and one res file.
			RestConnector connector = new RestConnector(new RestConnectorEnvironment(server.url()), null, true);

			assertEquals("echo hola", connector.genericPost("hola", String.class, "/plain", MediaType.TEXT_PLAIN, MediaType.TEXT_PLAIN));

			List<String> files = logFiles("cli_");
			assertEquals(2, files.size(), files.toString());
			// The name carries the direction, the POS method tag, the client-side host 127_0_0_1
			// with the port digits, and the path; the content is the raw body.
			assertTrue(files.get(0).matches("restconnector_cli_.*_req_.*_POS_127_0_0_1\\d+_plain\\.log=hola"), files.get(0));
			assertTrue(files.get(1).matches("restconnector_cli_.*_res_.*_POS_127_0_0_1\\d+_plain\\.log=echo hola"), files.get(1));
			// The res line shows the answer's headers: its Date was never sent.
			String response = server.logged.stream().filter(line -> line.contains("[RestConnector.res][POST]")).findFirst().orElseThrow();
			assertTrue(response.contains("Date:"), response);

			// The answer reaches the caller in its own charset, not re-encoded as UTF-8.
			assertEquals("año", connector.genericGet(null, String.class, null, "/plain/latin", null, MediaType.TEXT_PLAIN, MediaType.TEXT_PLAIN));

			assertEquals("plain", connector.simpleGet("/plain"));
			files = logFiles("cli_");
			assertEquals(4, files.size(), files.toString());
			// The chunked answer has no length, so its res file holds "(chunked)" rather than the
			// body.
			assertTrue(files.stream().anyMatch(file -> file.matches("restconnector_cli_.*_res_.*_GET_127_0_0_1\\d+_plain\\.log=\\(chunked\\)")), files.toString());
		}
	}

	@Test
	void simpleRestConnectorCallsAFullUrl() throws Exception {
		try (TestServer server = new TestServer(PlainResource.class)) {
			// SimpleRestConnector gets the full URL, with no environment base.
			assertEquals("plain", new SimpleRestConnector().simpleGet(server.url() + "/plain"));
		}
	}

	@Test
	void serverFiltersLogOnlyTheAnnotatedResources() throws Exception {
		// The two server filters are registered with the resources, but they act only on the
		// annotated classes.
		try (TestServer server = new TestServer(PlainResource.class, LoggedResource.class, FiledResource.class,
				ServerLoggerLoggingFilter.class, ServerFileLoggingFilter.class)) {
			RestConnector connector = new RestConnector(new RestConnectorEnvironment(server.url()), null, false);

			assertEquals("echo a", connector.genericPost("a", String.class, "/plain", MediaType.TEXT_PLAIN, MediaType.TEXT_PLAIN));
			// "srvre" matches both srvreq and srvres, so the unannotated path produced neither.
			assertEquals(0, server.count("srvre"));
			assertTrue(logFiles("").isEmpty());

			assertEquals("echo b", connector.genericPost("b", String.class, "/logged", MediaType.TEXT_PLAIN, MediaType.TEXT_PLAIN));
			// Waits for both lines, because the client can return before the server logs its
			// response line.
			TestServer.await(() -> server.count("ServerLoggerLoggingFilter") == 2);
			assertEquals(1, server.count("ServerLoggerLoggingFilter: [RestConnector] srvreq - Method [POST], Headers ["));
			// Content-Length 6 is the length of "echo b".
			assertEquals(1, server.count("ServerLoggerLoggingFilter: [RestConnector.srvres][POST],S=[200], H=[Content-Length:6|Content-Type:text/plain"));
			assertEquals(2, server.count("ServerLoggerLoggingFilter"));
			// The request headers appear with the names and casing the server received.
			assertEquals(1, server.count("srvreq - Method [POST], Headers [Accept:text/plain|Connection:Keep-Alive|Content-length:1|Content-type:text/plain|"));
			assertTrue(server.logged.stream().anyMatch(line -> line.contains("srvreq") && line.endsWith("/logged], Body [b]")));
			assertTrue(server.logged.stream().anyMatch(line -> line.contains("srvres") && line.endsWith("/logged], Body [echo b]")));
			// The logger annotation alone writes no files.
			assertTrue(logFiles("").isEmpty());

			assertEquals("echo c", connector.genericPost("c", String.class, "/filed", MediaType.TEXT_PLAIN, MediaType.TEXT_PLAIN));
			// The response file is queued only after the answer is written, so the client may see it first.
			TestServer.await(() -> {
				// Exactly one folder under io, holding the req and res files.
				String[] written = logDir.resolve("io").toFile().list();
				return written != null && written.length == 1 && logDir.resolve("io").resolve(written[0]).toFile().list().length == 2;
			});
			List<String> files = logFiles("srv_");
			assertEquals(2, files.size(), files.toString());
			// On the server side the host part is localhost, not 127_0_0_1.
			assertTrue(files.get(0).matches("restconnector_srv_.*_req_.*_POS_localhost\\d+_filed\\.log=c"), files.get(0));
			assertTrue(files.get(1).matches("restconnector_srv_.*_res_.*_POS_localhost\\d+_filed\\.log=echo c"), files.get(1));
			// Still two lines, so the call to /filed added no logger output.
			assertEquals(2, server.count("ServerLoggerLoggingFilter"));
		}
	}

	@Test
	void queuedHolderReportsAWriteFailureInsteadOfThrowing() {
		// The "missing" parent does not exist, so the write fails; log() must return normally and
		// create nothing.
		File notADir = logDir.resolve("missing").resolve("file.log").toFile();
		new QueueLogHolderByteArray("x".getBytes(), notADir.getPath(), "line", "id1").log();
		assertTrue(!notADir.exists());
	}
}
