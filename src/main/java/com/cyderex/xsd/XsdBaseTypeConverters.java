package com.cyderex.xsd;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeFactory;

/**
 * Converts XML Schema lexical values to Java values.
 */
public final class XsdBaseTypeConverters {

	private XsdBaseTypeConverters() {
	}

	/**
	 * Booleans, numbers and dates become their Java types; every other type keeps its text.
	 * @throws Exception when the text is not a value of the type
	 */
	public static Object toJavaValue(XsdBaseType baseType, String text) throws Exception {
		// Without a base type the text is returned untrimmed.
		if (baseType == null) {
			return text;
		}
		String value = text.trim();
		switch (baseType) {
			case BOOLEAN:
				// Only lowercase words or the digits 1 and 0 are accepted, so "TRUE" throws.
				if ("true".equals(value) || "1".equals(value)) {
					return Boolean.TRUE;
				}
				if ("false".equals(value) || "0".equals(value)) {
					return Boolean.FALSE;
				}
				throw new IllegalArgumentException("Invalid boolean '" + text + "'");
			case INT:
			case SHORT:
			case BYTE:
			case UNSIGNEDSHORT:
			case UNSIGNEDBYTE:
				// These ranges fit an int. unsignedShort reaches only 65535.
				return Integer.valueOf(value);
			case LONG:
			case UNSIGNEDINT:
				// unsignedInt reaches 4294967295, past Integer.MAX_VALUE, so it needs a Long.
				return Long.valueOf(value);
			case INTEGER:
			case NONPOSITIVEINTEGER:
			case NEGATIVEINTEGER:
			case NONNEGATIVEINTEGER:
			case POSITIVEINTEGER:
			case UNSIGNEDLONG:
				// Unbounded integers and unsignedLong can exceed a long. The sign limits of these
				// types are not checked here.
				return new BigInteger(value);
			case DECIMAL:
				return new BigDecimal(value);
			case FLOAT:
				return Float.valueOf(value);
			case DOUBLE:
				return Double.valueOf(value);
			case DATETIME:
			case DATE:
			case TIME:
				return DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar();
			default:
				return text;
		}
	}
}
