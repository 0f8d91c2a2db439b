package ar.com.brarono.commons.rest.log;

/**
 * Para encolar un log a persistir.
 * Se pasa al RESTFilter y se encola. Otro hilo lo persiste.
 */
public interface QueueLogHolder {

	/**
	 * El encolador te llama a este método cuando te toca loguear.
	 * Aquí hacés lo que necesitas hacer con la info que tengas como instancia de la clase.
	 */
	void log();

}
