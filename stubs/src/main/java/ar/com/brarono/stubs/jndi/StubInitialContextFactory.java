package ar.com.brarono.stubs.jndi;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the JNDI of the application server (JBoss) that hosts TxBatchProcessorHelper. Its
 * context answers lookup("java:/jboss/UserTransaction") with the one {@link StubUserTransaction};
 * any other name is not found, and any other member of the context is not supported.
 */
public class StubInitialContextFactory implements InitialContextFactory {

	public static final String USER_TRANSACTION_JNDI = "java:/jboss/UserTransaction";

	public static final StubUserTransaction USER_TRANSACTION = new StubUserTransaction();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "lookup":
				if (USER_TRANSACTION_JNDI.equals(String.valueOf(args[0]))) {
					return USER_TRANSACTION;
				}
				throw new NameNotFoundException(String.valueOf(args[0]));
			case "close":
				return null;
			case "toString":
				return "StubInitialContext";
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

}
