package ar.com.brarono.commons.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper para realizar el procesamiento de una colecci&oacute;n dividido en
 * varias transacciones.<br>
 * <br>
 * Para evitar que se produzca una excepci&oacute;n de tiempo<br>
 * de ejecuci&oacute;n cuando se procesen bloques muy grandes de
 * informaci&oacute;n se divide<br>
 * el procesamiento en varias transacciones, comiteando cada
 * <code>batchSize</code> items procesados.<br>
 * <br>
 * Recomendaci&oacute;n de uso:<br>
 * <br>
 * <code>
 * TxBatchProcessor batch = new TxBatchProcessorHelper();
 * batch.setItemsOk(true);
 * while(items != null && !items.isEmpty()){
 *      batch.beginTxBatchIteration();
 *      for(T item: items){
 *          ...
 *          if(unResultado){
 *              batch.setItemsOk(true);
 *          }else{
 *              batch.setItemsOk(false);
 *          }
 *      batch.endTxBatchIteration();
 *      //recargar la colecci&oacute;n
 * }
 * <br> batch.endTxBatchProcess();
 * </code>
 * <ul>
 * <li>El flag itemOk indica si hubo un error, de ser asi, se realizar&aacute;
 * un rollback a la transacci&oacute;n.
 * <li>La idea es agrupar un numero de elementos y por cada grupo completo se
 * comitea
 * <li>Invocar a endTxBatchProcess al final de todas las iteraciones
 * </ul>
 * Tambien se tienen una interface que implementa utilidades para ejecutar el
 * batch en presencia de excepciones:
 * <ul>
 * <li><code>getHandleExceptions</code>: Regresa si el codigo invocas desea
 * manejar las excepciones arrojadas por el procesamiento del
 * <code>TxBatchProcessor</code> al final de la batch por s&iacute; mismo.
 * <li><code>setHandleExceptions</code>: Indica que al codigo invocador, del
 * batch, se encargara de implementar el manejo de las manejo de excepciones de
 * fin del proceso.
 * <li><code>exceptionalCommit</code>: fuerza el commit de la
 * transacci&oacute;n sin importar las condiciones del batch actual.
 * </ul>
 */
public class TxBatchProcessorHelper implements TxBatchProcessor {

	public static final long DEFAULT_BATCH_SIZE = 100;

	// atributos de estado
	private UserTransaction tx; // parte transaccional del batch

	private static final Logger log = LogManager.getLogger(TxBatchProcessorHelper.class);

	private long batchSize; // tamaño del batch
	/**
	 * Counts endTxBatchIteration calls since the last commit or rollback, not items handled inside
	 * each iteration.
	 */
	private long processedItems = 0; // lleva la cuenta de los items procesados
	private boolean itemsOk = true; // si el ultimo item se proceso correctamente

	// marcar si se esta ejecutando en una transaccion o no
	private boolean inTransaction = false;
	private boolean inIteration = false; // si es un "batch" esta en una iteracion

	// si se va a manejar las excepciones manualmente o no
	private boolean handleExceptions = false;

	// parametros de configuracion de la transaccion
	public static final String USER_TRANSACTION_JNDI = "java:/jboss/UserTransaction";

	public TxBatchProcessorHelper() {
		this.batchSize = DEFAULT_BATCH_SIZE;
	}

	public TxBatchProcessorHelper(long batchSize) {
		// batchSize must not be zero, because shouldCommitTransaction divides by it.
		this.batchSize = batchSize;
	}

	@Override
	public long getBatchSize() {
		return batchSize;
	}

	@Override
	public void setBatchSize(long batchSize) {
		this.batchSize = batchSize;
	}

	@Override
	public boolean getItemsOk() {
		return itemsOk;
	}

	@Override
	public void setItemsOk(boolean itemOk) {
		this.itemsOk = itemOk;
	}

	@Override
	public boolean getHandleExceptions() {
		return handleExceptions;
	}

	@Override
	public void setHandleExceptions(boolean handleExceptions) {
		this.handleExceptions = handleExceptions;
	}

	@Override
	public boolean endTxBatchIterationIfNeeded() throws TxBatchProcessorException {
		// esta en una iteracion...el caso normal
		if (!inIteration)
			return false;
		endTxBatchIteration();
		return true;
	}

	@Override
	public void beginTxBatchIteration() throws TxBatchProcessorException {
		// CASO ERRONEO: no uso el endTxBatchIteration...

		// CASO CORRECTO: iniciar la transaccion
		if (inIteration)
			reportTxBatchPatternViolation(
					"beginTxBatchIteration llamado sin llamar al endTxBatchIteration de la iteracion anterior");
		try {
			// Later iterations reuse the open transaction. Only the first iteration after a commit
			// or rollback looks it up and begins it.
			if (!this.inTransaction) { // si no esta en transaccion arranco una
				InitialContext ctx = getInitialContext();
				// If getInitialContext returned null this throws NullPointerException, which the
				// catch below wraps.
				tx = (UserTransaction) ctx.lookup(USER_TRANSACTION_JNDI);
				ctx.close();
				tx.getStatus();
				tx.begin();
				this.inTransaction = true;
				this.itemsOk = true; // al iniciar una iteracion, el estado de los items es OK por defecto porque
										// el estado anterior, sea la naturaleza que sea, tiene que haber finalizado en
										// OK
			}

			inIteration = true;
		} catch (Throwable ex) { // en caso que atrape y redefina algun error importante
			log.error("problemas al arrancar la Transaccion", ex);
			throw new TxBatchProcessorException(ex);
		}
	}

	@Override
	public boolean endTxBatchIteration() throws TxBatchProcessorException {
		return endTxBatchIteration(false);
	}

	@Override
	public boolean endTxBatchIteration(boolean forceCommitOnOk) throws TxBatchProcessorException {

		// CASO ERRONEO: no invoco al beginTxBatchIteration
		boolean necesitoReatachear = false; // si se cerro la transaccion (commit o rollback)
		// A pattern violation is only logged; the iteration is still counted and ended.
		if (!inIteration) // no llame al begin !
			reportTxBatchPatternViolation("endTxBatchIteration llamado sin su correspondiente beginTxBatchIteration");
		// incremento la cuenta de items procesados
		processedItems++;
		try {
			if (itemsOk) { // si la cosa termino OK
				// CASO CORRECTO: si se completo el batch (o se fuerza) comiteo
				if (forceCommitOnOk || shouldCommitTransaction()) {
					// With batchSize 100, a commit happens on the 100th, 200th, … iteration, or on
					// any iteration when forced.
					commitTransaction();
					necesitoReatachear = true;
				}
			} else { // hubo algun tipo de problema con el item
				// Discards every change since the last commit, including up to batchSize - 1
				// earlier successful iterations, not only the failing one.
				rollbackTransaction(); // rollback porque fallo el item de la iteracion actual
				necesitoReatachear = true;
			}
		} finally {
			// Cleared even if commit or rollback throws, so the next begin is not reported as a
			// violation.
			inIteration = false;
		}
		return necesitoReatachear;
	}

	@Override
	public void endTxBatchProcess() throws TxBatchProcessorException {
		// CASO ERRONEO: acabo de terminar una iteracion y no cierro la iteracion en
		// forma estandard
		if (inIteration) {
			reportTxBatchPatternViolation(
					"endTxBatchProcess llamado sin llamar al endTxBatchIteration de la iteracion anterior");
			// Closes the pending iteration first, which may commit or roll back depending on
			// itemsOk.
			endTxBatchIteration();
		}
		// CASO CORRECTO(1): Tengo una transsaccion abierta
		// ==> comiteo los cambios incondicionalmente ...
		if (inActiveTransaction()) {
			// Iterations left over after the last full batch are committed here whatever itemsOk
			// says.
			commitTransaction(); // comiteo los cambios..
		}
		// CASO CORRECTO(2): los cambios hechos en la ejecucion del proceso se
		// comitearon en las iteraciones...
		// no hago nada
	}

	/** Realizar el commit de la transaccion, si esta activa */
	private void commitTransaction() throws TxBatchProcessorException {
		try {
			if (inActiveTransaction()) {
				tx.commit();
			}
		} catch (Exception ex) {
			log.error("Problemas al comitear la transaccion", ex);
			// If this rollback also fails and exceptions are not handled, its exception is thrown
			// instead of the commit failure.
			rollbackTransaction();
			if (!this.handleExceptions) {
				throw new TxBatchProcessorException("Problemas al realizar el commit de la transaccion", ex);
			}
		} finally {
			// State is reset even on failure, so the next iteration begins a new transaction.
			this.processedItems = 0;
			this.inTransaction = false;
			this.inIteration = false;
			this.itemsOk = true;
		}
	}

	/** Realizar el commit de la transaccion de forma excepcional, sin resetear el estado del batch */
	@Override
	public void exceptionalCommit() throws TxBatchProcessorException {
		log.debug("EJECUTANDO COMMIT EN FORMA EXCEPCIONAL");
		try {
			// Unlike commitTransaction, this leaves inTransaction, processedItems and itemsOk
			// unchanged.
			if (inActiveTransaction()) {
				tx.commit();
			}
		} catch (Exception ex) {
			log.error("Problemas al comitear la transaccion", ex);
			rollbackTransaction();
			if (!this.handleExceptions) {
				throw new TxBatchProcessorException("Problemas al realizar el commit de la transaccion", ex);
			}
		}
	}

	/** Realizar el rollback de la transaccion en forma forzada */
	private void rollbackTransaction() throws TxBatchProcessorException {
		try {
			if (inActiveTransaction()) {
				tx.rollback();
			}
			// Logged at error level on every rollback. processedItems is the number of iterations
			// since the last commit, including the failing one.
			log.error("Se hizo rollback de la transaccion, podrian no haberse procesado " + processedItems
					+ " elementos. El batchSize es de: " + batchSize + " elementos");
		} catch (Exception ex) {
			log.error("Problemas al hacer rollback de la transaccion, podrian no haberse procesado " + processedItems
					+ " elementos. El batchSize es de: " + batchSize + " elementos", ex);
			if (!this.handleExceptions) {
				// si no se puede hacer rollback de la transaccion se informa mensaje detallado ...
				throw new TxBatchProcessorException("Problemas al realizar el rollback de la transaccion", ex);
			}
		} finally {
			this.processedItems = 0;
			this.inTransaction = false;
			this.inIteration = false;
			this.itemsOk = true;
		}
	}

	/** En caso de violacion del patron de iteracion */
	private void reportTxBatchPatternViolation(String mensaje) {
		log.error(mensaje);
		// Logs the current stack so the caller breaking the pattern can be found.
		log.error(ExceptionUtil.dumpStackTace());
	}

	/** Regresa null si no se pudo obtener el contexto JNDI */
	private InitialContext getInitialContext() {
		// On failure null is returned, and the caller's lookup then fails.
		InitialContext ctx = null;
		try {
			ctx = new InitialContext();
		} catch (NamingException ex) {
			log.error("Problemas al obtener el contexto JNDI", ex);
		}

		return ctx;
	}

	private boolean shouldCommitTransaction() {
		// Throws ArithmeticException when batchSize is 0.
		return (processedItems % batchSize) == 0;
	}

	private boolean inActiveTransaction() throws TxBatchProcessorException {
		try {
			// The inTransaction flag alone is not enough; the container must also report a
			// transaction.
			return inTransaction && (tx != null) && (tx.getStatus() != Status.STATUS_NO_TRANSACTION);
		} catch (SystemException e) {
			throw new TxBatchProcessorException(e);
		}
	}

	/**
	 * Funcion simple que verifica si en el contexto actual se esta ejecutando dentro una transaccion o no
	 * 
	 * @return <code>true</code> si hay una transaccion en curso dentro del contexto actual.
	 */
	public static boolean checkIfAlreadyInsideAnActiveTransaction() {
		boolean alreadyInActiveTransaction = false;
		try {
			InitialContext ctx = new InitialContext();
			UserTransaction actualTransaction = (UserTransaction) ctx.lookup(TxBatchProcessorHelper.USER_TRANSACTION_JNDI);
			// Only STATUS_ACTIVE counts, so a transaction marked for rollback gives false. Any
			// lookup or status failure also gives false.
			alreadyInActiveTransaction = (actualTransaction != null) && (actualTransaction.getStatus() == Status.STATUS_ACTIVE);
		} catch (Exception e) {
			// si explota, entonces no hay transaccion
		}
		return alreadyInActiveTransaction;
	}
}
