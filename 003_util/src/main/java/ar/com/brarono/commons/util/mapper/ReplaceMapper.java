package ar.com.brarono.commons.util.mapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mapea el valor a traves de una serie de regular expressions
 *
 */
public class ReplaceMapper extends ValueMapper {

	private LinkedHashMap<Pattern, String> replacePairs = new LinkedHashMap<Pattern, String>();
	private boolean replaceFirstMatching = false;
	
	public static final String ESCAPE_PIPE = "_ESCPIPE_";
	public static final String ESCAPE_SEMICOLON = "_ESCPYC_";
	
	/**
	 * First-match spec that returns the input unchanged and counts as a match, for input without
	 * line breaks.
	 */
	public static final String ECHO = "=^(.*)$|$1";

	/**
	 * Aqui se reciben todas las expresiones separadas por ";", de la forma <expresion regular a buscar>|<reemplazo>
	 * @param replaceSpec
	 */
	public ReplaceMapper(String replaceSpec) {
		// A leading "=" selects first-match mode: stop at the first pattern that matched, and
		// return null if none did.
		replaceFirstMatching = replaceSpec.startsWith("=");
		if (replaceFirstMatching){
			replaceSpec = replaceSpec.substring(1);
		}
		String[] specs = replaceSpec.split(";");
		for (int i = 0; i < specs.length; i++){
			// Escapes are restored only after each split, so escaped separators survive it. Parts
			// after a second "|" are ignored.
			specs[i]  = specs[i].replace(ESCAPE_SEMICOLON, ";");
			String[] spec = specs[i].split("[|]");
			spec[0] = spec[0].replace(ESCAPE_PIPE, "|");
			// agrega a la lista 
			if (spec.length == 1){
				// reemplaza por "" ! valido de todas formas
				replacePairs.put(Pattern.compile(spec[0]), null);
			}else{
				spec[1] = spec[1].replace(ESCAPE_PIPE, "|");
				replacePairs.put(Pattern.compile(spec[0]), spec[1]);
			}

		}
	}

	@Override
	public String map(String source) {
		if (source == null){
			return null;
		}
		boolean didReplacement = false;
		// Patterns run in spec order, each on the output of the previous one.
		for (Map.Entry<Pattern, String> spec : replacePairs.entrySet()){
			Matcher matcher = spec.getKey().matcher(source);
			try {
				String replacement = spec.getValue();
				if (replacement == null){
					replacement = "";
				}
				String oldSource = source;
				source = matcher.replaceAll(replacement);
				if (!source.equals(oldSource)){
					didReplacement = true;
				}else{
					// en algunos casos el replace no alcanza para techear que
					// hubo replacement 
					matcher.reset();
					if (matcher.find()){
						didReplacement = true;
					}
				}
			}catch(RuntimeException ex){
				// la expresion de reemplazo no es valida
				// simplemente sigue con la siguiente
			}
			if (didReplacement && replaceFirstMatching){
				break;
			}
		}
		// si quiere el primer reemplazo y no lo hubo no devuelve nada
		return !replaceFirstMatching || didReplacement ? source : null;
	}

	/**
	 * Compiles every pattern again on each call.
	 */
	public static String map(String decode, String source){
		ReplaceMapper map = new ReplaceMapper(decode);
		return map.map(source);
	}

}
