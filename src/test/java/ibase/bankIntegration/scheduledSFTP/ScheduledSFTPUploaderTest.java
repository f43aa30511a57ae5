/*
 * Runs ScheduledSFTPUploader through SchedulerHost with schedule id UPLOAD and bank HSBC01, after
 * seeding SCHEDULE_LOG and payments with chosen confirmation times. The last logged run is the
 * cut-off: a payment confirmed after it is put into a file on the SFTP root, and one confirmed
 * before it is not. Each test starts from TestBank.reset().
 */
package ibase.bankIntegration.scheduledSFTP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.bankIntegration.TestBank;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SchedulerHost;

/** The scheduled upload regenerates the files of payments confirmed since the last run. */
class ScheduledSFTPUploaderTest {

	@BeforeEach
	void setUp() throws Exception {
		TestBank.reset();
	}

	@Test
	void missingPaymentFileIsRegeneratedAndUploaded() throws Exception {
		// The previous run is logged an hour back, so payments confirmed a minute ago fall after
		// it.
		TestBank.sql("INSERT INTO SCHEDULE_LOG VALUES ('UPLOAD', DATEADD('HOUR', -1, CURRENT_TIMESTAMP))");
		TestBank.payment("MP1", "1500.00", "DATEADD('MINUTE', -1, CURRENT_TIMESTAMP)");
		// A zero-amount payment that the assertions below expect to be left out of the uploaded
		// file.
		TestBank.payment("MP0", "0.00", "DATEADD('MINUTE', -1, CURRENT_TIMESTAMP)");

		SchedulerHost.run(ScheduledSFTPUploader.class.getName(), "UPLOAD", "HSBC01");

		String[] uploaded = TestBank.files(TestBank.SFTP_ROOT);
		assertEquals(1, uploaded.length);
		String xml = Files.readString(TestBank.SFTP_ROOT.resolve(uploaded[0]));
		assertTrue(xml.contains("<InstrId>MP1</InstrId>") && !xml.contains("<InstrId>MP0</InstrId>"), xml);
		// The uploaded file name is expected to be stored as MP1's bank transfer id.
		assertEquals(uploaded[0], TestBank.value("SELECT BANK_TRANSFER_ID FROM MISC_PAYMENT WHERE TRAN_ID = 'MP1'"));
		// Two rows: the one inserted above plus the one SchedulerHost writes after the run.
		assertEquals("2", TestBank.value("SELECT COUNT(*) FROM SCHEDULE_LOG WHERE SCH_ID = 'UPLOAD'"));
	}

	@Test
	void paymentsConfirmedBeforeTheLastRunAreNotRegenerated() throws Exception {
		// Confirmed two hours ago, so it is older than the run logged one hour ago and must not be
		// uploaded.
		TestBank.payment("MP1", "1500.00", "DATEADD('HOUR', -2, CURRENT_TIMESTAMP)");
		TestBank.sql("INSERT INTO SCHEDULE_LOG VALUES ('UPLOAD', DATEADD('HOUR', -1, CURRENT_TIMESTAMP))");

		SchedulerHost.run(ScheduledSFTPUploader.class.getName(), "UPLOAD", "HSBC01");

		assertEquals(0, TestBank.files(TestBank.SFTP_ROOT).length);
		assertEquals(1, TestBank.files(TestBank.XML_FILES).length);
	}
}
