package ar.com.brarono.commons.util;

/**
 * Raised by TxBatchProcessor implementations when beginning, committing or rolling back a
 * transaction fails. The Throwable constructors keep the cause.
 */
public class TxBatchProcessorException extends AbstractException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor: sets a message
	 * 
	 * @param msg the message
	 */
	public TxBatchProcessorException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a TxBatchProcessorException from another exception
	 * 
	 * @param detail
	 *            The original exception
	 */
	public TxBatchProcessorException(Throwable detail) {
		super(detail);
	}

	/**
	 * Constructs a TxBatchProcessorException from another exception
	 * 
	 * @param msg the message
	 * @param detail The original exception
	 */
	public TxBatchProcessorException(String msg, Throwable detail) {
		super(msg, detail);
	}

}
