package ar.com.brarono.commons.util.mapper;

/**
 * Transforma un valor de un cierto formato en otro a partir de un 
 * tipo especifico de transformacion definido en las subclases.
 *
 */
public abstract class ValueMapper {

	/**
	 * Valor adicional contenido en el cual el mapper aplica la transformacion.
	 */
	protected String argumentValue;
	
	/**
	 * Realiza el mapeo de un valor de acuerdo al decode
	 * de las subclases en particular
	 * @param value valor de entrada
	 * @return valor mapeado
	 */
	public abstract String map(String value);

	/**
	 * Define valor a mapear
	 * @param argumentValue valor string, puede variar el parseo segun la clase
	 */
	public void setArgumentValue(String argumentValue) {
		// Stored as given, including null; any parsing happens in the subclass that reads it.
		this.argumentValue = argumentValue;
	}
	
	/**
	 * Returns the last value set, or null if none was set.
	 */
	public String getArgumentValue() {
		return argumentValue;
	}
	
}
