package ar.com.brarono.commons.util;

/**
 * Expected call order is beginTxBatchIteration and endTxBatchIteration in pairs, then
 * endTxBatchProcess once at the end. The end methods return true when the transaction was closed
 * by commit or rollback. endTxBatchIterationIfNeeded returns whether an iteration was open.
 * setItemsOk(false) before ending an iteration makes it roll back. With handleExceptions set,
 * commit and rollback failures are logged instead of thrown.
 */
public interface TxBatchProcessor {

	/**
	 * Regresa el valor actual del tamanho del "batch" de procesamiento
	 */
	public abstract long getBatchSize();

	/**
	 * Establace el tmanho del batch
	 * 
	 * @param batchSize
	 *            valor del batchSize, deberia ser mayor a cero para que tenga alguna
	 *            utilidad
	 */
	public abstract void setBatchSize(long batchSize);

	/**
	 * Regresa el valor de OK del ultimo elemento procesado. Util para tomar
	 * decisiones dentro del loop de procesamiento en el ciclo iterartivo.
	 * 
	 * @return regresa <code>true</code> si el ultimo item esta en OK.
	 */
	public abstract boolean getItemsOk();

	/**
	 * Establece si el ultimo item se proceso en OK o no. Tipicamente en el metodo
	 * de procesamiento.
	 * 
	 * @param itemOk
	 */
	public abstract void setItemsOk(boolean itemOk);

	/**
	 * Regresa el estado actual de la marca de manejar las excepciones dentro del
	 * objeto <code>TxBatchProcessor</code> actual. El seteo de esta entiqueta
	 * indica que el pasaje de excepciones capturadas dentro del proceso no deben
	 * interrumpir la ejecucion del "batch", evitando excepciones en invocaciones
	 * subsecuentes, por ejemplo, el proceso de comiteo de la transaccion, el
	 * rollback de la transaccion o la obtencion de informacion de estado de la
	 * transaccion.
	 */
	public abstract boolean getHandleExceptions();

	/**
	 * Activa o desactiva el mecanismo de manejo automatico de excepciones dentro
	 * del objeto <code>TxBatchProcessor</code> actual. <br>
	 * Si el parametro <code>handleExceptions</code> es <code>true</code> el proceso
	 * de commit o rollback de la transaccion, no lanzara ninguna excepcion,
	 * bloqueando cualquier condicion de excepcion (logueando dichas excepciones). <br>
	 * Es responsabilidad del codigo invocador de este objeto el indicar si se debe
	 * hacer rollback o no de la transaccion que los elementos procesados dentro del
	 * batch, a traves del llamado a <code>setItemsOk()</code>.
	 * 
	 * @param handleExceptions
	 *            Si <code>true</code> marca al objeto actual para aplicar la
	 *            bandera de ignorar las excepciones sucedidas durante el proceso de
	 *            <code>TxBatchProcessor</code>
	 */
	public abstract void setHandleExceptions(boolean handleExceptions);

	/**
	 * Funcion de usar antes del procesamiento de los valores. La misma cierra la
	 * iteracion de ser necesario
	 */
	public abstract boolean endTxBatchIterationIfNeeded() throws TxBatchProcessorException; // ENSURES Result ==
																								// ESTABA_EN_ITERACION

	public abstract void beginTxBatchIteration() throws TxBatchProcessorException;

	/**
	 * Decide si se debe comitear o no, dependiendo del campo ITEMS_OK
	 * 
	 * @return SE_COMITEO.
	 */
	public abstract boolean endTxBatchIteration() throws TxBatchProcessorException; // ENSURES SE_COMITEO

	/**
	 * Decide si se debe comitear o no, dependiendo del campo ITEMS_OK
	 * 
	 * @return SE_COMITEO.
	 */
	public abstract boolean endTxBatchIteration(boolean forceCommitOnOk) throws TxBatchProcessorException; // ENSURES SE_COMITEO

	/**
	 * De ser necesario comitea la transaccion
	 */
	public abstract void endTxBatchProcess() throws TxBatchProcessorException;

	/**
	 * Invocar este metodo si se quiere forzar la implementacion de un commit de la
	 * transaccion de forma excepcional.
	 */
	public abstract void exceptionalCommit() throws TxBatchProcessorException;

}
