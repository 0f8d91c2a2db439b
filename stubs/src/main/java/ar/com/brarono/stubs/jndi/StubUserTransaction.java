package ar.com.brarono.stubs.jndi;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Stand-in for the application server's UserTransaction. It keeps a real status (begin gives
 * ACTIVE, commit and rollback give NO_TRANSACTION) and counts commits and rollbacks so that a test
 * can read them. It holds no resources, so nothing is really committed.
 */
public class StubUserTransaction implements UserTransaction {

	private int status = Status.STATUS_NO_TRANSACTION;
	private int commits;
	private int rollbacks;

	@Override
	public synchronized void begin() throws NotSupportedException {
		if (status != Status.STATUS_NO_TRANSACTION) {
			throw new NotSupportedException("Ya hay una transaccion en curso");
		}
		status = Status.STATUS_ACTIVE;
	}

	@Override
	public synchronized void commit() {
		end();
		commits++;
	}

	@Override
	public synchronized void rollback() {
		end();
		rollbacks++;
	}

	private void end() {
		if (status == Status.STATUS_NO_TRANSACTION) {
			throw new IllegalStateException("No hay una transaccion en curso");
		}
		status = Status.STATUS_NO_TRANSACTION;
	}

	@Override
	public synchronized int getStatus() {
		return status;
	}

	public synchronized int getCommits() {
		return commits;
	}

	public synchronized int getRollbacks() {
		return rollbacks;
	}

	@Override
	public void setRollbackOnly() {
		throw new UnsupportedOperationException("setRollbackOnly");
	}

	@Override
	public void setTransactionTimeout(int seconds) {
		throw new UnsupportedOperationException("setTransactionTimeout");
	}

}
