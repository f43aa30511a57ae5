/*
 * Drives ProcessPaymentServlet over HTTP. One server from ServletHost runs for the whole class,
 * and each test resets TestBank before it starts. A test creates payments and their single-payment
 * XML files with UNSHSBC.generateBankSpecificXML, POSTs BANK_CODE=HSBC01 and reads the message
 * field of the JSON reply. The checks cover merging several pending files into one uploaded file,
 * the database rows and log line written for it, one file per upload call, a file that cannot be
 * parsed, and the case with nothing pending.
 */
package ibase.bankIntegration.unsHsbc.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.bankIntegration.TestBank;
import ibase.bankIntegration.unsHsbc.UNSHSBC;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ServletHost;

/** A signed-in POST to the servlet host consolidates the pending files and uploads them. */
class ProcessPaymentServletTest {
	/**
	 * Shared by every test: started once before them all and stopped after the last.
	 */
	private static Server server;

	@BeforeAll
	static void startHost() throws Exception {
		// Port 0 lets the system pick a free port; ServletHost.port reads back the one actually
		// bound.
		server = ServletHost.start(0);
	}

	@AfterAll
	static void stopHost() throws Exception {
		server.stop();
	}

	@BeforeEach
	void setUp() throws Exception {
		TestBank.reset();
	}

	private String post() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + ServletHost.port(server) + "/ProcessPaymentServlet"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("BANK_CODE=HSBC01")).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test with the reply body as its message.
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body()).getString("message");
	}

	@Test
	void pendingPaymentsAreConsolidatedAndUploaded() throws Exception {
		TestBank.payment("MP1", "1500.00", "CURRENT_TIMESTAMP");
		TestBank.payment("MP2", "250.50", "CURRENT_TIMESTAMP");
		// Each call writes one pending payment file into XML_FILES; the POST then merges them into
		// a single upload.
		new UNSHSBC().generateBankSpecificXML(TestBank.user, "MP1");
		new UNSHSBC().generateBankSpecificXML(TestBank.user, "MP2");

		String message = post();

		String[] uploaded = TestBank.files(TestBank.SFTP_ROOT);
		assertEquals(1, uploaded.length);
		assertEquals("Processing result: File uploaded successfully, File Name: " + uploaded[0], message);
		String xml = Files.readString(TestBank.SFTP_ROOT.resolve(uploaded[0]));
		assertTrue(xml.contains("<InstrId>MP1</InstrId>") && xml.contains("<InstrId>MP2</InstrId>"), xml);
		// The control sum is the total of the two amounts, 1500.00 + 250.50 = 1750.5, written
		// without a trailing zero.
		assertTrue(xml.contains("<NbOfTxs>2</NbOfTxs>") && xml.contains("<CtrlSum>1750.5</CtrlSum>"), xml);
		// The message id must equal the uploaded file name without its .xml extension.
		assertTrue(xml.contains("<MsgId>" + uploaded[0].replace(".xml", "") + "</MsgId>"), xml);
		// Both payments are stamped with the uploaded file name as their bank transfer id.
		assertEquals("2", TestBank.value("SELECT COUNT(*) FROM MISC_PAYMENT WHERE BANK_TRANSFER_ID = ?", uploaded[0]));
		assertEquals("File Uploaded to Bank's SFTP Server", TestBank.value(
				"SELECT STATUS FROM BANKTRAN_LOG WHERE TRAN_NO = ? AND STAGE = 'Payment Initiated'", uploaded[0]));
		// After the upload only the template is left in XML_FILES, so both pending payment files
		// were consumed.
		assertArrayEquals(new String[] { "UNS_HSBC_XML_Template.xml" }, TestBank.files(TestBank.XML_FILES));
		// The log file is named by today's date in yyyyMMdd form inside the bank folder's Log
		// directory.
		String log = Files.readString(TestBank.BANK_FOLDER.resolve("Log").resolve(
				"logfile_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".txt"));
		assertTrue(log.contains("User Code: ADMIN Consolidated XML File Name: " + uploaded[0]), log);
	}

	@Test
	void aFileOfSeveralPaymentsIsSentOnce() throws Exception {
		TestBank.payment("MP1", "1500.00", "CURRENT_TIMESTAMP");
		Path file = TestBank.XML_FILES.resolve(new UNSHSBC().generateBankSpecificXML(TestBank.user, "MP1"));
		String xml = Files.readString(file);
		// Cuts out the first CdtTrfTxInf block and appends a copy with MP1 renamed to MP2, so one
		// pending file carries two transactions.
		String transaction = xml.substring(xml.indexOf("<CdtTrfTxInf>"), xml.indexOf("</CdtTrfTxInf>") + "</CdtTrfTxInf>".length());
		Files.writeString(file, xml.replace(transaction, transaction + transaction.replace("MP1", "MP2")));

		post();

		String sent = Files.readString(TestBank.SFTP_ROOT.resolve(TestBank.files(TestBank.SFTP_ROOT)[0]));
		// Splitting on the tag and subtracting one counts the InstrId tags; exactly two means each
		// transaction was sent once and nothing was duplicated.
		assertEquals(2, sent.split("<InstrId>").length - 1, sent);
	}

	@Test
	void twoUploadsInOneMinuteSendTwoFiles() throws Exception {
		TestBank.payment("MP1", "1500.00", "CURRENT_TIMESTAMP");
		TestBank.payment("MP2", "250.50", "CURRENT_TIMESTAMP");
		new UNSHSBC().generateBankSpecificXML(TestBank.user, "MP1");
		post();
		// Waiting just over a second keeps both uploads within one minute but in different
		// seconds; both files must still reach the SFTP root.
		Thread.sleep(1100);
		new UNSHSBC().generateBankSpecificXML(TestBank.user, "MP2");
		post();

		assertEquals(2, TestBank.files(TestBank.SFTP_ROOT).length);
	}

	@Test
	void aFileThatCannotBeReadStopsTheUploadAndKeepsThePendingFiles() throws Exception {
		TestBank.payment("MP1", "1500.00", "CURRENT_TIMESTAMP");
		new UNSHSBC().generateBankSpecificXML(TestBank.user, "MP1");
		// A second pending file whose root element is never closed, so it cannot be parsed.
		Files.writeString(TestBank.XML_FILES.resolve("MP2181226120000.xml"), "<Document>");

		String message = post();

		assertTrue(message.startsWith("Processing result: Error: "), message);
		assertEquals(0, TestBank.files(TestBank.SFTP_ROOT).length);
		// Three files remain, the template, MP1's file and the broken one, so the failed run
		// consumed nothing.
		assertEquals(3, TestBank.files(TestBank.XML_FILES).length);
	}

	@Test
	void noPendingFilesAnswersNothingToProcess() throws Exception {
		// With nothing pending the servlet answers this fixed message and uploads nothing.
		assertEquals("Processing result: There are no transactions to process.", post());
		assertEquals(0, TestBank.files(TestBank.SFTP_ROOT).length);
	}
}
