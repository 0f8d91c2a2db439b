/*
 * Registers the JAX-RS application, placing its resource paths beneath /rest/banconnector/v1_1.
 */
package ar.com.brarono.banconnector.samplebank;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/rest/banconnector/v1_1")
public class SampleBankApplication extends Application {
}
