/*
 * Drives TxBatchProcessorHelper against a stub UserTransaction reached through a stub JNDI
 * factory, counting commits and rollbacks from the start of each test because the stub is one
 * static object shared by all tests. An appender on the root logger collects logged messages, so
 * misuse of the begin and end calls is checked by its log text. After each test the appender is
 * removed and the stub must report that no transaction is open.
 */
package ar.com.brarono.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.stubs.jndi.StubInitialContextFactory;
import ar.com.brarono.stubs.jndi.StubUserTransaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TxBatchProcessorHelperTest {

	/**
	 * The stub's counters keep growing across tests, so each test compares against values taken
	 * beforehand.
	 */
	private final StubUserTransaction tx = StubInitialContextFactory.USER_TRANSACTION;
	private int commitsBefore;
	private int rollbacksBefore;
	private final List<String> errors = new CopyOnWriteArrayList<>();
	/**
	 * Keeps only the formatted text of each message; the name "errors" is what removeAppender uses
	 * later.
	 */
	private final AbstractAppender appender = new AbstractAppender("errors", null, null, true, Property.EMPTY_ARRAY) {
		@Override
		public void append(LogEvent event) {
			errors.add(event.getMessage().getFormattedMessage());
		}
	};

	@BeforeEach
	void countFromHere() {
		commitsBefore = tx.getCommits();
		rollbacksBefore = tx.getRollbacks();
		// The appender must be started before it can receive events; it is added with no level or
		// filter, so every message reaches it.
		appender.start();
		((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().addAppender(appender, null, null);
	}

	@AfterEach
	void leaveNoTransaction() {
		((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().removeAppender("errors");
		// Each test must finish with the stub in STATUS_NO_TRANSACTION.
		assertEquals(Status.STATUS_NO_TRANSACTION, tx.getStatus());
	}

	private int commits() {
		return tx.getCommits() - commitsBefore;
	}

	private int rollbacks() {
		return tx.getRollbacks() - rollbacksBefore;
	}

	@Test
	void commitsEveryBatchAndTheRestAtTheEnd() throws TxBatchProcessorException {
		TxBatchProcessor batch = new TxBatchProcessorHelper();

		for (int i = 1; i <= 250; i++) {
			batch.beginTxBatchIteration();
			// Begin opens a transaction whenever none is active.
			assertEquals(Status.STATUS_ACTIVE, tx.getStatus());
			batch.setItemsOk(true);
			// With the default batch of 100, only iterations 100 and 200 commit and return true,
			// so commits equal i / 100.
			assertEquals(i % 100 == 0, batch.endTxBatchIteration());
			assertEquals(i / 100, commits());
		}
		// The last 50 iterations are committed here, giving 3 commits in all.
		batch.endTxBatchProcess();

		assertEquals(3, commits());
		assertEquals(0, rollbacks());
		assertTrue(errors.isEmpty(), errors.toString());
	}

	@Test
	void aFailedIterationRollsBackAndTheNextBeginsAgain() throws TxBatchProcessorException {
		TxBatchProcessor batch = new TxBatchProcessorHelper(10);

		batch.beginTxBatchIteration();
		// The first iteration succeeds below the batch size of 10, so nothing is committed yet.
		batch.endTxBatchIteration();
		batch.beginTxBatchIteration();
		batch.setItemsOk(false);
		// A failed iteration rolls back the open transaction, including the earlier successful
		// iteration, returns true and leaves no transaction.
		assertTrue(batch.endTxBatchIteration());
		assertEquals(1, rollbacks());
		assertEquals(Status.STATUS_NO_TRANSACTION, tx.getStatus());

		batch.beginTxBatchIteration();
		// Each begin resets the flag to true.
		assertTrue(batch.getItemsOk());
		// Passing true forces a commit before the batch is full.
		assertTrue(batch.endTxBatchIteration(true));
		assertEquals(1, commits());
		// Nothing is pending, so ending the process adds no commit.
		batch.endTxBatchProcess();
		assertEquals(1, commits());
	}

	@Test
	void brokenBeginEndPatternIsLoggedAndTheBatchGoesOn() throws TxBatchProcessorException {
		TxBatchProcessor batch = new TxBatchProcessorHelper(10);

		batch.beginTxBatchIteration();
		// A second begin without an end logs an error and then a second message naming the calling
		// test method; the batch carries on.
		batch.beginTxBatchIteration();
		assertTrue(errors.get(0).startsWith("beginTxBatchIteration llamado sin llamar al endTxBatchIteration"), errors.toString());
		assertTrue(errors.get(1).contains("TxBatchProcessorHelperTest.brokenBeginEndPatternIsLoggedAndTheBatchGoesOn"), errors.get(1));

		// The first end returns false because no commit was due; the second has no matching begin
		// and logs an error.
		assertFalse(batch.endTxBatchIteration());
		assertFalse(batch.endTxBatchIteration());
		assertTrue(errors.get(2).startsWith("endTxBatchIteration llamado sin su correspondiente beginTxBatchIteration"), errors.toString());
		// With no iteration open, the IfNeeded variant does nothing and returns false.
		assertFalse(batch.endTxBatchIterationIfNeeded());

		batch.beginTxBatchIteration();
		assertTrue(batch.endTxBatchIterationIfNeeded());
		batch.beginTxBatchIteration();
		// Ending the process with an iteration still open logs an error as the second-to-last
		// message; across the whole test one commit and no rollback happen.
		batch.endTxBatchProcess();
		assertTrue(errors.get(errors.size() - 2).startsWith("endTxBatchProcess llamado sin llamar"), errors.toString());
		assertEquals(1, commits());
		assertEquals(0, rollbacks());
	}

	@Test
	void tellsWhetherATransactionIsActive() throws Exception {
		assertFalse(TxBatchProcessorHelper.checkIfAlreadyInsideAnActiveTransaction());

		TxBatchProcessor batch = new TxBatchProcessorHelper();
		batch.beginTxBatchIteration();
		assertTrue(TxBatchProcessorHelper.checkIfAlreadyInsideAnActiveTransaction());
		// exceptionalCommit commits the open transaction at once, leaving none active.
		batch.exceptionalCommit();
		assertFalse(TxBatchProcessorHelper.checkIfAlreadyInsideAnActiveTransaction());
		batch.endTxBatchProcess();
		assertEquals(1, commits());
	}

	@Test
	void dummyProcessorTouchesNoTransaction() throws TxBatchProcessorException {
		TxBatchProcessor dummy = new TxBatchProcessorDummy();

		dummy.beginTxBatchIteration();
		dummy.setItemsOk(false);
		// The dummy returns true whatever the flag, and getItemsOk stays true after
		// setItemsOk(false).
		assertTrue(dummy.endTxBatchIteration());
		dummy.endTxBatchProcess();

		assertTrue(dummy.getItemsOk());
		assertEquals(0, commits() + rollbacks());
		assertEquals(Status.STATUS_NO_TRANSACTION, tx.getStatus());
	}
}
