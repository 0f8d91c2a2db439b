package ar.com.brarono.commons.rest.log;

/**
 * Interfaz para pasar al RESTFilter el encolador de logs en background.
 */
public interface QueuedLogWriter {

	/**
	 * Agrega al final de la cola el Queuable a loguear.
	 * @param queueable elemento a loguear
	 */
	void add(QueueLogHolder queueable);
	
}
