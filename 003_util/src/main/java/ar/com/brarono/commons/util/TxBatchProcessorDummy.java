/*
 * Implements TxBatchProcessor with no transaction work, so every batch call is a no-op. Setters
 * keep nothing, and getters return fixed values: batch size 0, items always OK, exceptions not
 * handled. The end methods report true.
 */
package ar.com.brarono.commons.util;

public class TxBatchProcessorDummy implements TxBatchProcessor {

	@Override
	public long getBatchSize() {
		return 0;
	}

	@Override
	public void setBatchSize(long batchSize) {
		// Nothing
	}

	@Override
	public boolean getItemsOk() {
		return true;
	}

	@Override
	public void setItemsOk(boolean itemOk) {
		// Nada por hacer
	}

	@Override
	public boolean getHandleExceptions() {
		return false;
	}

	@Override
	public void setHandleExceptions(boolean handleExceptions) {
		// Nothing
	}

	@Override
	public boolean endTxBatchIterationIfNeeded() throws TxBatchProcessorException {
		// Reports true even though no iteration was ever open.
		return true; // nada por hacer...
	}

	@Override
	public void beginTxBatchIteration() throws TxBatchProcessorException {
		// Nothing
	}

	@Override
	public boolean endTxBatchIteration() throws TxBatchProcessorException {
		return true; // nada por hacer...
	}

	@Override
	public boolean endTxBatchIteration(boolean forceCommitOnOk) throws TxBatchProcessorException {
		return true;
	}

	@Override
	public void endTxBatchProcess() throws TxBatchProcessorException {
		// Nothing
	}

	@Override
	public void exceptionalCommit() throws TxBatchProcessorException {
		// Nothing
	}

}
