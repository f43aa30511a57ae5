// Stand-in for the ERP host's generic utility (ibase.utility.E12GenericUtility): the members this module calls.
package ibase.utility;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class E12GenericUtility {

	// xtraParams are name=value pairs joined by '&'; a missing name gives ""
	public String getValueFromXTRA_PARAMS(String xtraParams, String name) {
		for (String pair : checkNull(xtraParams).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2 && nameValue[0].trim().equals(name)) {
				return nameValue[1].trim();
			}
		}
		return "";
	}

	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public Document parseString(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public String serializeDom(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	public static String checkNull(String value) {
		return value == null ? "" : value;
	}

	public static String documentToString(Document document) throws Exception {
		return new E12GenericUtility().serializeDom(document);
	}
}
