package com.tallarix.phoenix.gdpdatasupport;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks the XML of objects that XMLEncoder saved before XMLDecoder reads it.
 * XMLDecoder builds every class a file names and calls every method, field and
 * property it names; a file passes only if it holds what XMLEncoder writes for
 * the given types: their objects with their bean properties set, strings,
 * primitives and arrays of them, and no DOCTYPE (which could give the decoder
 * other content than the check).
 */
public final class SavedObjectXML {

	/** The elements XMLEncoder writes and the attributes it gives them ("id" goes on any) */
	private static final Map<String, List<String>> ATTRIBUTES = Map.ofEntries(
			Map.entry("java", List.of("version", "class")),
			Map.entry("object", List.of("class", "idref")),
			Map.entry("array", List.of("class", "length")),
			Map.entry("void", List.of("property", "index", "idref")),
			Map.entry("char", List.of("code")),
			Map.entry("null", List.of()), Map.entry("string", List.of()), Map.entry("boolean", List.of()),
			Map.entry("byte", List.of()), Map.entry("short", List.of()), Map.entry("int", List.of()),
			Map.entry("long", List.of()), Map.entry("float", List.of()), Map.entry("double", List.of()));

	private SavedObjectXML() {
	}

	/**
	 * Reads the stream to its end, closes it and checks its XML.
	 * 
	 * @param in the XML of saved objects
	 * @param types the classes the objects may be of (an array type for arrays of its component)
	 * @return the same XML, for XMLDecoder
	 * @throws IOException if the stream cannot be read, or its XML is not of saved objects of the types
	 */
	public static InputStream checked(InputStream in, Class<?>... types) throws IOException {
		// Starts with String and the primitive names, because XMLEncoder names these in "class"
		// attributes too, as in an array of int.
		final Set<String> classes = new HashSet<String>(Arrays.asList("java.lang.String", "boolean", "byte", "short",
				"char", "int", "long", "float", "double"));
		final Set<String> properties = new HashSet<String>();
		for (Class<?> type : types) {
			// XMLEncoder writes an array as <array class="..."> naming the component class, so an
			// array type adds its component.
			Class<?> c = type.isArray() ? type.getComponentType() : type;
			classes.add(c.getName());
			try {
				// Object.class as the stop class leaves out getClass, so "class" never passes as a
				// property name.
				for (PropertyDescriptor p : Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors()) {
					properties.add(p.getName());
				}
			} catch (IntrospectionException e) {
				throw new IOException(e);
			}
		}
		byte[] xml;
		// The caller's stream is closed here even if reading fails; the bytes are kept so the
		// decoder gets exactly what was checked.
		try (in) {
			xml = in.readAllBytes();
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With this feature the parser fails on any DOCTYPE, so no entity or external content
			// can make the decoder's view differ from this check.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					List<String> allowed = ATTRIBUTES.get(qName);
					if (allowed == null) {
						throw new SAXException("Not a saved object: <" + qName + ">");
					}
					for (int i = 0; i < attributes.getLength(); i++) {
						String name = attributes.getQName(i);
						String value = attributes.getValue(i);
						// && binds tighter than ||, so these are three tests: an unknown
						// attribute; a class outside the set, except the root <java
						// class="java.beans.XMLDecoder"> that XMLEncoder writes; or a property of
						// none of the types.
						if (!allowed.contains(name) && !name.equals("id")
								|| name.equals("class") && !classes.contains(value)
										&& !(qName.equals("java") && value.equals("java.beans.XMLDecoder"))
								|| name.equals("property") && !properties.contains(value)) {
							throw new SAXException("Not a saved object: <" + qName + " " + name + "=\"" + value + "\">");
						}
					}
				}
			});
		} catch (ParserConfigurationException | SAXException e) {
			// Keeps the SAX message, so the IOException names the element that failed.
			throw new IOException(e.getMessage(), e);
		}
		// A new stream over the checked bytes, since the original is closed and read to its end.
		return new ByteArrayInputStream(xml);
	}
}
