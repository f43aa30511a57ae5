/*
 * Places bank files in the SFTP root and runs ScheduledSFTPDownloader once through SchedulerHost
 * for HSBC01. The checks cover BANKTRAN_LOG, cancellations, mails in OUTBOX, UTR values and the
 * archive folders. Every test starts from two payments, MP1 for 1500.00 and MP2 for 250.00. First
 * acknowledgements name a file's message id, and second ones name single payments by end-to-end
 * id.
 */
package ibase.bankIntegration.scheduledSFTP;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.bankIntegration.TestBank;
import ibase.utility.CommonConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SchedulerHost;

/** The scheduled download processes the bank's acknowledgement and UTR files. */
class ScheduledSFTPDownloaderTest {
	private static final Path FROM_BANK = Paths.get(CommonConstants.TEMP_FOLDER, "From HSBC");
	private static final Path ACK_FOLDER = FROM_BANK.resolve("Acknowledgement Files");
	/**
	 * The archive folder is named by the current date in dd-MMM-yy form, computed once when the
	 * class loads.
	 */
	private static final Path ACK_ARCHIVE = ACK_FOLDER.resolve("Archive").resolve(new SimpleDateFormat("dd-MMM-yy").format(new Date()));

	@BeforeEach
	void setUp() throws Exception {
		TestBank.reset();
		TestBank.payment("MP1", "1500.00", "CURRENT_TIMESTAMP");
		TestBank.payment("MP2", "250.00", "CURRENT_TIMESTAMP");
	}

	private static void bankFile(String name, String content) throws Exception {
		// Files land at the SFTP root, which is the folder the downloader reads.
		Files.writeString(TestBank.SFTP_ROOT.resolve(name), content);
	}

	/**
	 * A first acknowledgement carries a group status for the whole file named by OrgnlMsgId, with
	 * the reason "File rejected".
	 */
	private static String ack1(String msgId, String status) {
		return "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt><OrgnlGrpInfAndSts><OrgnlMsgId>"
				+ msgId + "</OrgnlMsgId><GrpSts>" + status + "</GrpSts><StsRsnInf><Rsn><Cd>FF01</Cd></Rsn><AddtlInf>File rejected</AddtlInf>"
				+ "</StsRsnInf></OrgnlGrpInfAndSts></CstmrPmtStsRpt></Document>";
	}

	/**
	 * A second acknowledgement carries a status for one transaction, named by OrgnlEndToEndId,
	 * with the reason "Incorrect account number".
	 */
	private static String ack2(String tranId, String status) {
		return "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt><OrgnlPmtInfAndSts><TxInfAndSts>"
				+ "<OrgnlEndToEndId>" + tranId + "</OrgnlEndToEndId><TxSts>" + status + "</TxSts><StsRsnInf><Rsn><Cd>AC01</Cd></Rsn>"
				+ "<AddtlInf>Incorrect account number</AddtlInf></StsRsnInf></TxInfAndSts></OrgnlPmtInfAndSts></CstmrPmtStsRpt></Document>";
	}

	private static String download() throws Exception {
		return SchedulerHost.run(ScheduledSFTPDownloader.class.getName(), "DOWNLOAD", "HSBC01");
	}

	private static String status(String tranNo, String stage) throws Exception {
		// Returns null when no log row exists for that transaction and stage.
		return TestBank.value("SELECT STATUS || '|' || ADDL_INFO FROM BANKTRAN_LOG WHERE TRAN_NO = ? AND STAGE = ?", tranNo, stage);
	}

	@Test
	void acknowledgementsAndUtrFileAreProcessedAndArchived() throws Exception {
		bankFile("ACK1.PAIN002.F1.xml", ack1("F1", "ACCP"));
		bankFile("ACK2.PAIN002.MP2.xml", ack2("MP2", "RJCT"));
		bankFile("UTR_181226.csv", "Customer Reference Number,Bank Ref no,Value Date\n\"MP1\",\"HSBCN26352001\",\"18-Dec-2026\"\n");

		download();

		// For an accepted file the expected text has a space after ACCP and an empty reason after
		// the bar.
		assertEquals("ACCP |", status("F1", "1st Acknowledgement Received"));
		assertEquals("RJCT |Incorrect account number", status("MP2", "2nd Acknowledgement Received"));
		// M-PAY is the TRANSETUP value seeded by reset.
		assertEquals("M-PAY", TestBank.value("SELECT TRAN_SER FROM BANKTRAN_LOG WHERE TRAN_NO = 'MP2'"));
		// The rejection of MP2 cancels both its payment and its detail line, while MP1 keeps a
		// null STATUS.
		assertEquals("X", TestBank.value("SELECT STATUS FROM MISC_PAYMENT WHERE TRAN_ID = 'MP2'"));
		assertEquals("X", TestBank.value("SELECT STATUS FROM MISC_PAYDET WHERE TRAN_ID = 'MP2'"));
		assertNull(TestBank.value("SELECT STATUS FROM MISC_PAYMENT WHERE TRAN_ID = 'MP1'"));
		String[] mails = TestBank.files(TestBank.OUTBOX);
		// Only the rejection sends mail, addressed to HSBC01's address.
		assertEquals(1, mails.length);
		String mail = Files.readString(TestBank.OUTBOX.resolve(mails[0]));
		assertTrue(mail.startsWith("To: payments@bank.test\n") && mail.contains("Subject: Payment Cancellation for Payment ID:MP2")
				&& mail.contains("Reason: Incorrect account number"), mail);
		// The CSV value date 18-Dec-2026 is stored as 2026-12-18 00:00:00 against the TRAN_ID in
		// the first column.
		assertEquals("HSBCN26352001|2026-12-18 00:00:00", TestBank.value("SELECT UTR_NO || '|' || UTR_DATE FROM MISC_PAYMENT WHERE TRAN_ID = 'MP1'"));
		assertArrayEquals(new String[] { "ACK1.PAIN002.F1.xml", "ACK2.PAIN002.MP2.xml" }, TestBank.files(ACK_ARCHIVE));
		assertArrayEquals(new String[] { "UTR_181226.csv" }, TestBank.files(FROM_BANK.resolve("UTR/Archive")));
		// Processed acknowledgements are moved out, leaving their folder empty.
		assertEquals(0, TestBank.files(ACK_FOLDER).length);
	}

	@Test
	void ack1RejectionCancelsEveryPaymentOfTheFile() throws Exception {
		// Both payments get BANK_TRANSFER_ID 'F2.xml', so a rejection of message F2 matches both
		// through the id + ".xml" rule.
		TestBank.sql("UPDATE MISC_PAYMENT SET BANK_TRANSFER_ID = 'F2.xml'");
		bankFile("ACK1.PAIN002.F2.xml", ack1("F2", "RJCT"));

		download();

		assertEquals("2", TestBank.value("SELECT COUNT(*) FROM MISC_PAYMENT WHERE STATUS = 'X'"));
		assertEquals("RJCT |File rejected", status("F2", "1st Acknowledgement Received"));
		// The mail names the file id F2, not the individual payments.
		assertTrue(Files.readString(TestBank.OUTBOX.resolve(TestBank.files(TestBank.OUTBOX)[0])).contains("Payment ID:F2"));
		assertArrayEquals(new String[] { "ACK1.PAIN002.F2.xml" }, TestBank.files(ACK_ARCHIVE));
	}

	@Test
	void unsupportedAck2StatusSkipsOnlyItsEntry() throws Exception {
		String accepted = ack2("MP2", "ACCP");
		String acceptedEntry = accepted.substring(accepted.indexOf("<TxInfAndSts>"), accepted.indexOf("</OrgnlPmtInfAndSts>"));
		// This builds one file with two entries: MP1 with status ACWP, followed by MP2 with status
		// ACCP.
		bankFile("ACK2.PAIN002.MP1.xml", ack2("MP1", "ACWP").replace("</OrgnlPmtInfAndSts>", acceptedEntry + "</OrgnlPmtInfAndSts>"));

		download();

		assertEquals("ACCP |", status("MP2", "2nd Acknowledgement Received"));
		// The ACWP entry writes no log row, while the ACCP entry in the same file still does.
		assertNull(status("MP1", "2nd Acknowledgement Received"));
		// Neither status cancels anything, yet the file is still archived.
		assertNull(TestBank.value("SELECT STATUS FROM MISC_PAYMENT WHERE STATUS = 'X'"));
		assertArrayEquals(new String[] { "ACK2.PAIN002.MP1.xml" }, TestBank.files(ACK_ARCHIVE));
	}
}
