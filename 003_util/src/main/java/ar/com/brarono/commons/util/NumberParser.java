package ar.com.brarono.commons.util;

/**
 * Un numero redondeado a 1/factor: con factor 100 guarda centesimos, asi 1.001 es igual a 1.0 y
 * 1.01 no lo es.
 */
public class NumberParser {

	private final long scaledValue;
	private final int factor;

	public NumberParser(double value, int factor) {
		// Redondea la mitad alejandose del cero, como HALF_UP.
		this.scaledValue = value < 0 ? -Math.round(-value * factor) : Math.round(value * factor);
		this.factor = factor;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NumberParser)) {
			return false;
		}
		NumberParser other = (NumberParser) o;
		return scaledValue == other.scaledValue && factor == other.factor;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(scaledValue) * 31 + factor;
	}

}
