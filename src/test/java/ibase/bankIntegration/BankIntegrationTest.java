/*
 * Each test resets the test bed, seeds payments and runs BankIntegration.confirmfual through
 * confirm. It then checks the returned STATUS document and the files in XML_files. A successful
 * confirmation leaves the template plus one payment file, and a failed one leaves no new file.
 */
package ibase.bankIntegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Confirming a payment generates its bank XML, as the action host calls confirmfual. */
class BankIntegrationTest {

	@BeforeEach
	void setUp() throws Exception {
		TestBank.reset();
	}

	private String confirm(String tranId, String xtraParams) throws Exception {
		try (Connection conn = TestBank.connect()) {
			// The connection is closed as soon as confirmfual returns.
			return new BankIntegration().confirmfual(tranId, xtraParams, conn);
		}
	}

	private String generatedXml() throws Exception {
		String[] files = TestBank.files(TestBank.XML_FILES);
		// Names are sorted, so files[0] is the payment file when its name sorts before the
		// template's, as "MP1…" does before "UNS_HSBC_XML_Template.xml".
		assertEquals(2, files.length, "the template and one payment file");
		return Files.readString(TestBank.XML_FILES.resolve(files[0]));
	}

	@Test
	void integratedBankWritesThePaymentXml() throws Exception {
		TestBank.payment("MP1", "1500.00", "CURRENT_TIMESTAMP");

		String result = confirm("MP1", "objName=misc_payment");

		assertTrue(result.startsWith("<ROOT><STATUS><![CDATA[0]]></STATUS>"), result);
		String xml = generatedXml();
		assertTrue(TestBank.files(TestBank.XML_FILES)[0].startsWith("MP1"));
		assertTrue(result.contains(TestBank.files(TestBank.XML_FILES)[0]), result);
		assertTrue(xml.contains("<InstrId>MP1</InstrId>") && xml.contains("<EndToEndId>MP1</EndToEndId>"), xml);
		// generateBankSpecificXML sets only the amount text, so the Ccy="INR" attribute must come
		// from the template.
		assertTrue(xml.contains("<InstdAmt Ccy=\"INR\">1500.00</InstdAmt>") && xml.contains("<CtrlSum>1500.00</CtrlSum>"), xml);
		assertTrue(xml.contains("<Nm>Acme Supplies</Nm>") && xml.contains("<Id>001234567890</Id>"), xml);
		assertTrue(xml.contains("<MmbId>HSBC0400002</MmbId>") && xml.contains("<Nm>HSBC Mumbai</Nm>"), xml);
		// These bill values are the ones seeded by TestBank.payment for MP1.
		assertTrue(xml.contains("<Ustrd>Bill No: INV-MP1 Bill Date: 2026-12-01</Ustrd>"), xml);
	}

	@Test
	void bankNotIntegratedAnswersStatus1() throws Exception {
		TestBank.payment("MP2", "10.00", "CURRENT_TIMESTAMP");
		// Every payment row moves to OTHER01, which is seeded with integration flag 'N'.
		TestBank.sql("UPDATE MISC_PAYMENT SET BANK_CODE = 'OTHER01'");

		assertEquals("<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Selected bank is not integrated. ]]></RESULT></ROOT>",
				confirm("MP2", "objName=misc_payment"));
		// Only the template remains, so no payment file was written.
		assertEquals(1, TestBank.files(TestBank.XML_FILES).length);
	}

	@Test
	void followUpActionLogConfirmsTheReferencedPayment() throws Exception {
		TestBank.payment("MP3", "20.00", "CURRENT_TIMESTAMP");
		// The log row points at misc_payment MP3, so confirming FU1 must generate the XML for MP3.
		TestBank.sql("INSERT INTO FOLLOW_UP_ACTIONS_LOGS VALUES ('FU1', 'misc_payment', 'MP3')");

		assertTrue(confirm("FU1", "objName=follow_up_actions_logs").contains("[CDATA[0]]"));
		assertTrue(generatedXml().contains("<InstrId>MP3</InstrId>"));
	}

	@Test
	void missingTemplateAnswersStatus1() throws Exception {
		TestBank.payment("MP4", "20.00", "CURRENT_TIMESTAMP");
		Files.delete(TestBank.XML_FILES.resolve("UNS_HSBC_XML_Template.xml"));

		String result = confirm("MP4", "objName=misc_payment");

		assertTrue(result.startsWith("<ROOT><STATUS><![CDATA[1]]></STATUS>") && result.contains("UNS_HSBC_XML_Template.xml"), result);
		// The template was deleted and nothing was written, so the folder is empty.
		assertEquals(0, TestBank.files(TestBank.XML_FILES).length);
	}
}
