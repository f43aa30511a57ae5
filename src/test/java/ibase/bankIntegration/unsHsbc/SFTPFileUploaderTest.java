/*
 * Calls SFTPFileUploader directly, building it from the JSON in the PAY_INT_ARGS column of the
 * HSBC01 bank row. A successful upload must create the missing remote folders, write the file
 * under SFTP_ROOT and move the local copy into the bank folder's
 * Consolidated_XML_Archive_directory. A second case builds two uploaders from the same arguments,
 * one with its key name swapped, and checks that the failing one neither returns the success text
 * nor removes its local file.
 */
package ibase.bankIntegration.unsHsbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.bankIntegration.CommonMethods;
import ibase.bankIntegration.TestBank;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One file uploaded to a remote path whose folders do not exist yet, then archived. */
class SFTPFileUploaderTest {

	@BeforeEach
	void setUp() throws Exception {
		TestBank.reset();
	}

	@Test
	void uploadFileCreatesTheRemoteFoldersAndArchivesTheLocalFile() throws Exception {
		Path local = TestBank.BANK_FOLDER.resolve("payment.xml");
		Files.writeString(local, "<Document/>");
		// The uploader takes its connection settings from the bank row's stored JSON arguments.
		SFTPFileUploader uploader = new SFTPFileUploader(CommonMethods.parseJsonString(
				TestBank.value("SELECT PAY_INT_ARGS FROM BANK WHERE BANK_CODE = 'HSBC01'")));

		assertEquals("File uploaded successfully", uploader.uploadFile(local.toString(), "/in/2026/12/payment.xml"));

		// The remote path's leading slash is expected to resolve against SFTP_ROOT, so the file
		// lands in in/2026/12 below it.
		assertEquals("<Document/>", Files.readString(TestBank.SFTP_ROOT.resolve("in/2026/12/payment.xml")));
		assertTrue(Files.exists(TestBank.BANK_FOLDER.resolve("Consolidated_XML_Archive_directory/payment.xml")));
		// The local file is moved, not copied: it must be gone from the bank folder after the
		// upload.
		assertTrue(Files.notExists(local));
	}

	@Test
	void eachUploaderKeepsItsOwnBankAndAFailedUploadKeepsItsFile() throws Exception {
		String payIntArgs = TestBank.value("SELECT PAY_INT_ARGS FROM BANK WHERE BANK_CODE = 'HSBC01'");
		SFTPFileUploader uploader = new SFTPFileUploader(CommonMethods.parseJsonString(payIntArgs));
		// Same settings with the key name id_rsa replaced by a name with no key file behind it, so
		// only this uploader should fail.
		SFTPFileUploader noKey = new SFTPFileUploader(CommonMethods.parseJsonString(payIntArgs.replace("\"id_rsa\"", "\"no_such_key\"")));
		Path first = Files.writeString(TestBank.BANK_FOLDER.resolve("first.xml"), "<Document/>");
		Path second = Files.writeString(TestBank.BANK_FOLDER.resolve("second.xml"), "<Document/>");

		// The first uploader must still succeed after the second was built with other settings, so
		// each keeps its own arguments.
		assertEquals("File uploaded successfully", uploader.uploadFile(first.toString(), "/in/first.xml"));
		assertNotEquals("File uploaded successfully", noKey.uploadFile(second.toString(), "/in/second.xml"));

		// A failed upload must leave the local file where it was, neither archived nor deleted.
		assertTrue(Files.exists(second));
	}
}
