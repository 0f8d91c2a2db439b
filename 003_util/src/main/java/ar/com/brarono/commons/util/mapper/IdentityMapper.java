package ar.com.brarono.commons.util.mapper;

/**
 * Mapper identidad: devuelve exactamente lo mismo que recibe.
 *
 */
public class IdentityMapper extends ValueMapper {

	@Override
	public String map(String source) {
		// Returns the same reference; null stays null.
		return source;
	}

}
