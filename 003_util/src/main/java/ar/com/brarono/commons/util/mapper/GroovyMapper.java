package ar.com.brarono.commons.util.mapper;

import ar.com.brarono.commons.util.StringUtil;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Esta clase transforma un valor con un mapper implementado en un script groovy. <br>
 * El formato es:<br>
 * variable1=parser;variable2=otro parser; ....;expresion= expresion con las variables definidas
 * anteriormente<br>
 * La primera letra del nombre de cada variable determina el tipo: d : double, l : long, i : integer, s : string.
 * Los parsers tienen que ser compatibles con la clase StringUtil <br>
 * El token cuyo nombre empieza con "exp" es la expresion a evaluar.<br>
 * Ejemplo:<br>
 * i1=<0>,$;d1=<1>;l1=<2>;s1=<3>,@,$;expresion= (i1*d1+l1)%3==0?s1+" ok":s1+" mal"<br>
 * <b>Nota:</b> hay que tener en cuenta que el ";" es separador de expresiones, por lo cual no se puede usar en la
 * expresion.
 * 
 *
 */
public class GroovyMapper extends ValueMapper {
	private static Logger log = LogManager.getLogger(GroovyMapper.class);
	private Map<String, String> variables;
	private String expression;
	private Script compiledScript;

	public GroovyMapper(String decode) {
		this.variables = new HashMap<String, String>();
		this.expression = "";
		this.compiledScript = null;
		try {
			// Splitting on ";" is why the expression cannot contain one. A token without "=" makes
			// substring throw, which lands in the catch below.
			String[] tokens = decode.split(";");
			if (tokens.length > 0) {
				for (String token : tokens) {
					String name = token.substring(0, token.indexOf('='));
					String value = token.substring(name.length() + 1);
					// Any name starting with "exp" is the expression; if several appear, the last
					// one wins.
					if (name.startsWith("exp")) {
						this.expression = value;
					} else {
						this.variables.put(name, value);
					}
				}

				if (this.expression != null && !this.expression.equals("")) {
					// Compiled once here; each map call only rebinds the variables and runs it.
					GroovyShell groovyShell = new GroovyShell();
					this.compiledScript = groovyShell.parse(this.expression);

				}
			}
		} catch (Exception e) {
			// Errors are only logged: the mapper is still built, and with no compiled script map
			// returns null.
			log.error("Error interpretando el decode:" + decode, e);
		}

	}

	@Override
	public String map(String source) {
		String result = null;
		if (this.compiledScript != null) {
			Binding binding = new Binding();
			String value;
			for (String varField : this.variables.keySet()) {
				value = StringUtil.fromToParser(source, this.variables.get(varField));
				switch (varField.charAt(0)) {
				case 'd':
					// signo negativo al final del valor: se pasa al principio
					if ((value.indexOf('-') > 0) && (value.charAt(0) != '-')) {
						value = value.trim();
						value = "-" + value.substring(0, value.length() - 1).trim();
					}
					binding.setVariable(varField, Double.parseDouble(StringUtil.nonEmpty(value, "0")));
					break;
				case 'i':
					binding.setVariable(varField, Integer.parseInt(StringUtil.nonEmpty(value, "0")));
					break;
				case 'l':
					binding.setVariable(varField, Long.parseLong(StringUtil.nonEmpty(value, "0")));
					break;
				case 's':
					binding.setVariable(varField, value);
					break;
				default:
					log.error("Indicador de tipo invalido [" + varField.charAt(0) + "] para " + varField + "/" + value);
					break;
				}

			}
			// The binding is set on the shared script, so one instance must not run map
			// concurrently.
			this.compiledScript.setBinding(binding);
			Object resultadoObject = this.compiledScript.run();
			// A null script result comes back as the text "null".
			result = String.valueOf(resultadoObject);
		}
		return result;
	}

}
