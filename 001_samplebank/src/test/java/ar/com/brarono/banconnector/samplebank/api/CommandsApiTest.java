/*
 * Posts JSON bodies to /commands through an in-memory RESTEasy dispatcher and checks both the HTTP
 * status and the line the resource logs, as captured by an appender on the root logger. setUp
 * starts the appender and attaches it before it registers the resource. tearDown detaches the
 * appender by its name "test", so each test sees only the lines logged during its own run.
 */
package ar.com.brarono.banconnector.samplebank.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.Dispatcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsApiTest {

    /**
     * A CopyOnWriteArrayList is used because log4j calls append from whichever thread logs the
     * line.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            logged.add(event.getMessage().getFormattedMessage());
        }
    };
    private Dispatcher dispatcher;

    @BeforeEach
    void setUp() {
        appender.start();
        ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().addAppender(appender, null, null);
        dispatcher = MockDispatcherFactory.createDispatcher();
        // With a per-request registration, a new CommandsApi instance is built for each call.
        dispatcher.getRegistry().addPerRequestResource(CommandsApi.class);
    }

    @AfterEach
    void tearDown() {
        ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().removeAppender("test");
    }

    private MockHttpResponse post(String body) throws Exception {
        MockHttpRequest request = MockHttpRequest.post("/commands").contentType(MediaType.APPLICATION_JSON_TYPE);
        // A null body sends no content at all, which is how the second test reaches the resource
        // with no command.
        if (body != null) {
            request.content(body.getBytes(StandardCharsets.UTF_8));
        }
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }

    @Test
    void postedCommandIsLoggedWithItsPropertiesInOrder() throws Exception {
        MockHttpResponse response = post("{\"type\":\"PAY\",\"amount\":12.5,\"to\":{\"cbu\":\"0170\"}}");

        assertEquals(200, response.getStatus());
        // The expected line keeps the LinkedHashMap order of type, amount and to as they were
        // sent, with the nested object kept as a map. If the assertion fails, assertTrue prints
        // all captured lines.
        assertTrue(logged.contains("[COMMANDS-API]Command {type=PAY, amount=12.5, to={cbu=0170}}"), logged.toString());
    }

    @Test
    void postWithoutBodyStillAnswersOkAndLogsNull() throws Exception {
        MockHttpResponse response = post(null);

        assertEquals(200, response.getStatus());
        // With no body the resource receives a null command, and string concatenation renders it
        // as "null".
        assertTrue(logged.contains("[COMMANDS-API]null"), logged.toString());
    }
}
