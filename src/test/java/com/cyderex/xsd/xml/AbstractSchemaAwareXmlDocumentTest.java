/*
 * Tests the schema-aware XML helpers on the GetQuote type from the shared WSDL. It covers text
 * conversion between XSD base types and Java values in both directions, reordering children into
 * the declared sequence, locating or creating indexed child elements, and whether a schema item
 * needs a namespace qualifier.
 */
package com.cyderex.xsd.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.ws.wsdl.WsdlDefinitionTest;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.FakeXmlSchemaElement;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.junit.Test;

public class AbstractSchemaAwareXmlDocumentTest {

	private final XmlSchemaCollection schemas;
	private final AbstractSchemaAwareXmlDocument document;
	private final XmlSchemaComplexType getQuoteType;
	private final List<XmlSchemaElement> getQuoteChildren;

	public AbstractSchemaAwareXmlDocumentTest() throws Exception {
		schemas = WsdlDefinitionTest.read().getSchemas();
		// The empty anonymous subclass only makes the abstract class instantiable.
		document = new AbstractSchemaAwareXmlDocument(schemas) {
		};
		getQuoteType = (XmlSchemaComplexType) schemas.getElementByQName(new javax.xml.namespace.QName("urn:quote", "GetQuote")).getSchemaType();
		// The child elements in declared order; the tests index into this list, so 0 is symbol, 3
		// is line and 4 is note.
		getQuoteChildren = XsdHelper.getChildElements(getQuoteType, schemas);
	}

	private XmlSchemaSimpleType type(String namespaceUri, String name) {
		return (XmlSchemaSimpleType) schemas.getTypeByQName(new javax.xml.namespace.QName(namespaceUri, name));
	}

	private static List<String> names(Element element) {
		List<String> names = new ArrayList<>();
		for (Element child : element.elements()) {
			names.add(child.getName());
		}
		return names;
	}

	@Test
	public void convertsTextBothWays() throws Exception {
		// Boolean accepts the lexical 0 but rejects yes with IllegalArgumentException.
		assertEquals(Boolean.FALSE, XsdBaseTypeConverters.toJavaValue(XsdBaseType.BOOLEAN, "0"));
		try {
			XsdBaseTypeConverters.toJavaValue(XsdBaseType.BOOLEAN, "yes");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// unsignedInt maps to a Long so that its maximum fits, integer maps to BigInteger after
		// surrounding spaces are trimmed, and token is returned untouched with its spaces.
		assertEquals(4294967295L, XsdBaseTypeConverters.toJavaValue(XsdBaseType.UNSIGNEDINT, "4294967295"));
		assertEquals(new BigInteger("123456789012345678901"), XsdBaseTypeConverters.toJavaValue(XsdBaseType.INTEGER, " 123456789012345678901 "));
		assertEquals(" a b ", XsdBaseTypeConverters.toJavaValue(XsdBaseType.TOKEN, " a b "));

		Element element = DocumentHelper.createElement("value");
		Object date = XsdBaseTypeConverters.toJavaValue(XsdBaseType.DATE, "2024-05-01");
		// A date read in is written back in the same lexical form.
		document.setText(element, date, null, type(XsdBaseType.NAMESPACE_URI, "date"));
		assertEquals("2024-05-01", element.getText());
		// Decimals are written in plain notation, so 1E+3 becomes 1000.
		document.setText(element, new BigDecimal("1E+3"), null, type(XsdBaseType.NAMESPACE_URI, "decimal"));
		assertEquals("1000", element.getText());
		// Lower-case hex is accepted on the way in and is written in upper case.
		byte[] bytes = Binaries.getBytes("0aff", XsdBaseType.HEXBINARY);
		document.setText(element, new ByteArrayBinaryObject("value", bytes), null, type("urn:common", "Hex"));
		assertEquals("0AFF", element.getText());
		// A null value returns false and leaves the existing text as it was.
		assertFalse(document.setText(element, null, null, type("urn:common", "Hex")));
		assertEquals("0AFF", element.getText());
	}

	@Test
	public void fixBranchRestoresDeclaredOrder() {
		Element getQuote = DocumentHelper.createElement(QName.get("GetQuote", "urn:quote"));
		getQuote.addElement(QName.get("limit", "urn:quote"));
		Element line = getQuote.addElement(QName.get("line", "urn:quote"));
		line.addElement(QName.get("qty", "urn:quote"));
		line.addElement(QName.get("item", "urn:quote"));
		getQuote.addElement(QName.get("symbol", "urn:quote"));
		// Children are sorted into the type's sequence recursively, so the nested line is
		// reordered too.
		document.fixBranch(getQuote, getQuoteType);
		assertEquals(Arrays.asList("symbol", "line", "limit"), names(getQuote));
		assertEquals(Arrays.asList("item", "qty"), names(line));
	}

	@Test
	public void locatesElementByIndex() {
		Element getQuote = DocumentHelper.createElement(QName.get("GetQuote", "urn:quote"));
		XmlSchemaElement line = getQuoteChildren.get(3);
		// Asking for index 2 under an empty parent creates the missing line elements up to that
		// index, three in all; without an index the first one is returned.
		Element third = document.locateElement(getQuote, line, 2);
		assertEquals(Arrays.asList("line", "line", "line"), names(getQuote));
		assertSame(third, getQuote.elements().get(2));
		assertSame(getQuote.elements().get(0), document.locateElement(getQuote, line));
	}

	@Test
	public void qualifiesGlobalReferencedAndQualifiedLocalItems() {
		// symbol and the referenced note need a qualifier, while GetQuote's first attribute and a
		// fake element built from nulls do not.
		assertTrue(XsdHelper.isQualifierRequired(getQuoteChildren.get(0)));
		assertTrue(XsdHelper.isQualifierRequired(getQuoteChildren.get(4)));
		assertFalse(XsdHelper.isQualifierRequired(XsdHelper.getAttributes(getQuoteType, schemas).get(0)));
		assertFalse(XsdHelper.isQualifierRequired(new FakeXmlSchemaElement(null, "part", null, null)));
	}
}
