package ar.com.brarono.commons.util.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.util.ValidationFailException;
import ar.com.brarono.commons.util.audit.Auditable;
import ar.com.brarono.commons.util.converter.DateToTimestampConverter;
import ar.com.brarono.commons.util.converter.ObjectToAuditableConverter;
import ar.com.brarono.commons.util.converter.StringToIdConverter;
import ar.com.brarono.commons.util.lineparser.LineParserException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class IdsAndConvertersTest {

	/** A key class as a caller of the library writes it. */
	static class AccountPK extends IdPK {
		private static final long serialVersionUID = 1L;
		private Long id;

		AccountPK(BigDecimal id) {
			super(id);
		}

		AccountPK(Id id) {
			super(id);
		}

		@Override
		public Long getLongId() {
			return id;
		}

		@Override
		public void setLongId(long id) {
			this.id = id;
		}

		@Override
		public void setLongId(Long id) {
			this.id = id;
		}
	}

	@Test
	void idsParseCompareAndOrder() {
		assertEquals(new NumberId(15L), new NumberId("15"));
		assertNotEquals(new NumberId(15), new NumberId(16));
		assertThrows(IllegalArgumentException.class, () -> new NumberId("12a"));
		assertThrows(IllegalArgumentException.class, () -> new NumberId((String) null));
		assertThrows(IllegalArgumentException.class, () -> new Id((Long) null));

		List<Id> ids = new ArrayList<>(List.of(new Id(10), new Id("9"), new Id(100L)));
		Collections.sort(ids);
		assertEquals("[9, 10, 100]", ids.toString());

		AccountPK pk = new AccountPK(new BigDecimal("12.9"));
		assertEquals(12L, pk.getLong());
		assertEquals(new Id(12), pk.getId());
		assertEquals(pk, new AccountPK(new Id(12)));
		assertEquals(new BigDecimal(12), pk.getBigDecimal());
		assertThrows(IllegalArgumentException.class, () -> new AccountPK((Id) null));
	}

	@Test
	void convertersGoBothWays() {
		assertEquals(new NumberId(42), StringToIdConverter.convertTo("42"));
		assertEquals("42", StringToIdConverter.convertFrom(new NumberId(42)));
		assertNull(StringToIdConverter.convertTo(null));

		Auditable auditable = ObjectToAuditableConverter.convertTo(new NumberId(7));
		assertEquals("7", auditable.getAuditFieldValue(3));
		assertEquals(new NumberId(7), ObjectToAuditableConverter.convertFrom(auditable));

		Date now = new Date();
		Timestamp timestamp = DateToTimestampConverter.convertTo(now);
		assertEquals(now.getTime(), timestamp.getTime());
		Date back = DateToTimestampConverter.convertFrom(timestamp);
		assertEquals(now, back);
		assertFalse(back instanceof Timestamp);
		assertNull(DateToTimestampConverter.convertFrom(null));
	}

	@Test
	void exceptionMessagesTakeTheirParameters() {
		assertEquals("Linea 5: campo monto", new LineParserException("Linea {0}: campo {1}", 5, "monto").getMessage());
		assertEquals("Falta cuenta", new LineParserException("Falta {0}", "cuenta").getMessage());
		assertEquals("Cuenta 0015 invalida", new ValidationFailException("Cuenta {0} invalida", "0015").getMessage());
		assertEquals("a y b", new ValidationFailException("{0} y {1}", "a", "b").getMessage());
		assertTrue(new ValidationFailException("sin parametros {0}").getMessage().contains("{0}"));
	}
}
