/*
 * Exercises RestConnector against a local TestServer running ItemResource. The tests cover typed
 * bodies for each HTTP method, error answers, a refused connection, unauthorized answers, and
 * headers added by a security manager. Each test gets a new server and a connector with
 * SimpleRestSecurityManager. The static unauthorized counter is reset before each test because it
 * outlives the resource instances.
 */
package ar.com.brarono.commons.rest.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.rest.TestServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestConnectorTest {

	/**
	 * Item is public, with public fields and a no-arg constructor, so the JSON provider can read
	 * and write it.
	 */
	public static class Item {
		public String id;
		public String name;

		public Item() {
		}

		Item(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class ErrorBody {
		public String code;
	}

	@Path("/c")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public static class ItemResource {
		/**
		 * The counter is static because a new resource instance may handle each request; it counts
		 * calls to /secured across all of them.
		 */
		static final AtomicInteger unauthorizedCalls = new AtomicInteger();

		@GET
		@Path("/{id}")
		public Response get(@PathParam("id") String id, @HeaderParam("X-Token") String token) {
			// Echoes the X-Token header into the name, so a test can see what the security manager
			// added; a call without the header gets "token null".
			return Response.ok(new Item(id, "token " + token)).header("X-Total", "1").build();
		}

		@POST
		public Item post(Item item, @HeaderParam("X-Sign") String sign) {
			// The sign suffix appears only when X-Sign arrived, which shows whether the
			// body-signing form of addHeaders was used.
			return new Item("new", item.name + (sign != null ? " signed " + sign : ""));
		}

		@PUT
		@Path("/{id}")
		public Item put(@PathParam("id") String id, Item item) {
			return new Item(id, item.name);
		}

		@DELETE
		@Path("/{id}")
		@Produces(MediaType.TEXT_PLAIN)
		public String delete(@PathParam("id") String id) {
			return "deleted " + id;
		}

		@GET
		@Path("/text")
		@Produces(MediaType.TEXT_PLAIN)
		public String text() {
			return "plain text";
		}

		@GET
		@Path("/bad/{body}")
		public Response bad(@PathParam("body") String body) {
			// The path segment is sent back as a JSON-typed 400 body, so a test can choose valid
			// or invalid JSON.
			return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(body).build();
		}

		@GET
		@Path("/secured")
		public Response secured() {
			// Only the first call after a reset gets 401; every later call succeeds.
			if (unauthorizedCalls.incrementAndGet() == 1) {
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}
			return Response.ok(new Item("s", "again")).build();
		}
	}

	static class TokenSecurityManager implements RestSignSecurityManager {
		final boolean retry;
		String signedBody;

		TokenSecurityManager(boolean retry) {
			this.retry = retry;
		}

		@Override
		public Invocation.Builder addHeaders(Invocation.Builder invocationBuilder) {
			return invocationBuilder.header("X-Token", "abc");
		}

		@Override
		public Invocation.Builder addHeaders(Invocation.Builder invocationBuilder, String bodyStr) {
			signedBody = bodyStr;
			// The header value is the body length. {"id":null,"name":"ana"} has 24 characters,
			// which gives X-Sign 24.
			return invocationBuilder.header("X-Sign", bodyStr.length());
		}

		@Override
		public boolean retryOnUnauthorized() {
			return retry;
		}

		@Override
		public boolean getDisableHTTPSErrors() {
			return false;
		}
	}

	private TestServer server;
	private RestConnector connector;

	@BeforeEach
	void start() throws Exception {
		server = new TestServer(ItemResource.class);
		connector = new RestConnector(new RestConnectorEnvironment(server.url()), new SimpleRestSecurityManager(), false);
		ItemResource.unauthorizedCalls.set(0);
	}

	@AfterEach
	void stop() {
		server.close();
	}

	@Test
	void everyMethodSendsAndReadsTypedBodies() throws Exception {
		// The trailing name and value fill the {id} template, here with "7".
		Item got = connector.genericGet(null, Item.class, "/c/{id}", "id", "7");
		assertEquals("7", got.id);

		Item posted = connector.genericPost(new Item(null, "pepe"), Item.class, "/c");
		assertEquals("new", posted.id);
		assertEquals("pepe", posted.name);

		Item put = connector.genericPut(new Item(null, "juan"), Item.class, ErrorBody.class, "/c/9", MediaType.APPLICATION_JSON,
				MediaType.APPLICATION_JSON, null);
		assertEquals("9", put.id);
		assertEquals("juan", put.name);

		assertEquals("deleted 3", connector.genericDelete(null, String.class, "/c/{id}", Map.of("id", "3")));
		// The resource ignores a DELETE body, so the answer depends only on the id.
		assertEquals("deleted 4", connector.genericDelete(new Item(null, "baja"), String.class, "/c/{id}", Map.of("id", "4")));
		assertEquals("plain text", connector.simpleGet("/c/text"));

		// The pair holds the typed body and the response headers, here including the X-Total
		// header set by get.
		Pair<Item, MultivaluedMap<String, Object>> withHeaders = connector.genericGetWithResponseHeader(null, Item.class, ErrorBody.class, "/c/5");
		assertEquals("5", withHeaders.getKey().id);
		assertEquals("1", withHeaders.getValue().getFirst("X-Total"));
	}

	@Test
	void errorAnswerCarriesStatusAndBodyAsErrorTypeOrText() {
		RestConnectorException typed = assertThrows(RestConnectorException.class,
				() -> connector.genericGet(null, Item.class, ErrorBody.class, "/c/bad/{body}", "body", "{\"code\":\"E1\"}"));
		// The JSON error body parses as ErrorBody, so getEntity returns an instance of that type.
		assertEquals(400, typed.getStatus());
		assertEquals("E1", ((ErrorBody) typed.getEntity()).code);

		RestConnectorException text = assertThrows(RestConnectorException.class,
				() -> connector.genericGet(null, Item.class, ErrorBody.class, "/c/bad/{body}", "body", "not json"));
		assertEquals(400, text.getStatus());
		// "not json" cannot be parsed as ErrorBody, so the entity falls back to the plain text.
		assertEquals("not json", text.getEntity());
	}

	@Test
	void refusedConnectionIsRetriedOnceThenReported() throws Exception {
		String url = server.url();
		// The server is closed first, so nothing listens on its port. This also happens before the
		// new TestServer attaches its own "test" appender, because close removes the appender by
		// that name.
		server.close();
		// This server has no classes and is used only to capture the client's log lines.
		TestServer log = new TestServer();
		try {
			RestConnector refused = new RestConnector(new RestConnectorEnvironment(url), null, false);
			RestConnectorException e = assertThrows(RestConnectorException.class, () -> refused.simpleGet("/c/text"));
			assertEquals("Error de comunicaciones", e.getMessage());
			// A status of 0 means no HTTP answer ever came back.
			assertEquals(0, e.getStatus());
			// Two logged GET request lines mean the connector sent the request once more after the
			// refusal before giving up.
			assertEquals(2, log.count("clireq - Method [GET]"));
		} finally {
			log.close();
		}
	}

	@Test
	void unauthorizedIsSentAgainOnlyWhenTheSecurityManagerAsks() throws Exception {
		// SimpleRestSecurityManager does not retry, so the 401 reaches the caller after a single
		// call.
		RestConnectorException e = assertThrows(RestConnectorException.class, () -> connector.genericGet(null, Item.class, "/c/secured"));
		assertEquals(401, e.getStatus());
		assertEquals(1, ItemResource.unauthorizedCalls.get());

		ItemResource.unauthorizedCalls.set(0);
		RestConnector retrying = new RestConnector(new RestConnectorEnvironment(server.url()), new TokenSecurityManager(true), false);
		// The first call gets 401; retryOnUnauthorized returns true, and the second call returns
		// "again". The counter confirms both calls.
		assertEquals("again", retrying.genericGet(null, Item.class, "/c/secured").name);
		assertEquals(2, ItemResource.unauthorizedCalls.get());
	}

	@Test
	void securityManagerHeadersAndSignedBodyReachTheServer() throws Exception {
		TokenSecurityManager security = new TokenSecurityManager(false);
		RestConnector secured = new RestConnector(new RestConnectorEnvironment(server.url()), security, false);

		assertEquals("token abc", secured.genericGet(null, Item.class, "/c/1").name);

		Item posted = secured.genericPost(new Item(null, "ana"), Item.class, "/c");
		// The body handed to the security manager is the JSON string that was actually sent, with
		// the null id included.
		assertEquals("{\"id\":null,\"name\":\"ana\"}", security.signedBody);
		// The server received X-Sign equal to that length, 24, so the name is "ana signed 24".
		assertEquals("ana signed " + security.signedBody.length(), posted.name);
	}
}
