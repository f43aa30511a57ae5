package ibase.bankIntegration;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import ibase.system.config.ConnDriver;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.sshd.server.SshServer;
import org.h2.tools.RunScript;

import standin.BankSftpServer;
import standin.SignedInUser;

/**
 * The test bed: the schema in the in-memory database, the SFTP stand-in, the signed-in user and a bank
 * HSBC01 whose folders live under target/test-run; reset() empties all of it before each test.
 */
public class TestBank {
	/**
	 * RUN is the parent of TEMP_FOLDER, so temporary files, bank folders, keys and the SFTP root
	 * share one directory.
	 */
	public static final Path RUN = Paths.get(CommonConstants.TEMP_FOLDER).getParent();
	public static final Path BANK_FOLDER = RUN.resolve("bank");
	public static final Path XML_FILES = BANK_FOLDER.resolve("XML_files");
	public static final Path SFTP_ROOT = RUN.resolve("sftp");
	/**
	 * The erp.outbox system property must be set before this class loads, because Paths.get
	 * rejects a null path.
	 */
	public static final Path OUTBOX = Paths.get(System.getProperty("erp.outbox"));
	public static UserInfoBean user;
	private static SshServer sftp;

	/**
	 * Making this synchronized stops two concurrent first calls from both starting a server.
	 */
	public static synchronized void reset() throws Exception {
		if (sftp == null) {
			try (Connection conn = connect()) {
				RunScript.execute(conn, new FileReader("src/main/resources/schema.sql"));
				conn.commit();
			}
			Path keys = RUN.resolve("keys");
			Files.createDirectories(keys);
			// The private key goes to keys/id_rsa, which matches private_key_file_path plus
			// private_key_file_name in HSBC01's JSON.
			KeyPair keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
			keyPair.writePrivateKey(keys.resolve("id_rsa").toString());
			keyPair.writePublicKey(keys.resolve("id_rsa.pub").toString(), "erp");
			// The server gets only the public key. Its actual port is read back through
			// sftp.getPort() when HSBC01 is inserted.
			sftp = BankSftpServer.start(0, SFTP_ROOT, keys.resolve("id_rsa.pub"), keys.resolve("host_key"));
			user = SignedInUser.bean();
			ActionHandlerEJB.signIn(user);
		}
		for (String table : new String[] { "BANK", "MISC_PAYMENT", "MISC_PAYDET", "MISC_PAYABLES", "BANKTRAN_LOG",
				"TRANSETUP", "FOLLOW_UP_ACTIONS_LOGS", "SCHEDULE_LOG" }) {
			sql("DELETE FROM " + table);
		}
		// Each folder is deleted recursively and recreated empty, which clears archives and mails
		// from earlier tests.
		for (Path folder : new Path[] { BANK_FOLDER, SFTP_ROOT, Paths.get(CommonConstants.TEMP_FOLDER), OUTBOX }) {
			delete(folder);
			Files.createDirectories(folder);
		}
		Files.createDirectories(XML_FILES);
		// The template is copied again on each reset because a test may delete it.
		Files.copy(Paths.get("src/main/resources/UNS_HSBC_XML_Template.xml"), XML_FILES.resolve("UNS_HSBC_XML_Template.xml"));
		sql("INSERT INTO TRANSETUP VALUES ('w_misc_pay', 'M-PAY')");
		sql("INSERT INTO BANK VALUES ('HSBC01', 'Y', 'UNS_HSBC', ?, 'payments@bank.test')",
				"{\"bank_specific_folder\":\"" + BANK_FOLDER + "\",\"host_name\":\"localhost\",\"port\":\"" + sftp.getPort()
						+ "\",\"username\":\"erp\",\"private_key_file_path\":\"" + RUN.resolve("keys")
						+ "\",\"private_key_file_name\":\"id_rsa\",\"local_folder\":\"N\"}");
		// OTHER01 has flag 'N' and no integration arguments, for the not-integrated case.
		sql("INSERT INTO BANK VALUES ('OTHER01', 'N', NULL, NULL, NULL)");
	}

	/** A confirmed payment of HSBC01 to Acme with one line paying bill INV-<tranId> of 2026-12-01. */
	public static void payment(String tranId, String amount, String confDate) throws Exception {
		// confDate is spliced into the SQL as an expression such as CURRENT_TIMESTAMP rather than
		// bound as a value.
		sql("INSERT INTO MISC_PAYMENT (TRAN_ID, BANK_CODE, NET_AMT, CONFIRMED, CONF_DATE, PAYEE_NAME, PAYEE_ACCT_NO, PAYEE_IFSC, PAYEE_BANK_NAME) "
				+ "VALUES (?, 'HSBC01', ?, 'Y', " + confDate + ", 'Acme Supplies', '001234567890', 'HSBC0400002', 'HSBC Mumbai')", tranId, amount);
		sql("INSERT INTO MISC_PAYDET VALUES (?, 1, 'M-VOUC', ?, NULL)", tranId, "V" + tranId);
		sql("INSERT INTO MISC_PAYABLES VALUES (?, 'M-VOUC', ?, TIMESTAMP '2026-12-01 00:00:00')", "V" + tranId, "INV-" + tranId);
	}

	public static Connection connect() throws Exception {
		return new ConnDriver().getConnectDB("ERP");
	}

	public static void sql(String sql, Object... params) throws Exception {
		try (Connection conn = connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pstmt.setObject(i + 1, params[i]);
			}
			pstmt.executeUpdate();
			// Each statement commits on its own, so its rows are visible to the code under test on
			// other connections.
			conn.commit();
		}
	}

	public static String value(String sql, Object... params) throws Exception {
		try (Connection conn = connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pstmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = pstmt.executeQuery()) {
				// Returns the first column of the first row, or null when the query returns no
				// rows.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The files directly in a folder, by name. */
	public static String[] files(Path folder) {
		File[] files = folder.toFile().listFiles(File::isFile);
		// listFiles returns null for a missing folder, which is reported as no files.
		return files == null ? new String[0] : Stream.of(files).map(File::getName).sorted().toArray(String[]::new);
	}

	private static void delete(Path folder) throws Exception {
		if (Files.exists(folder)) {
			try (Stream<Path> paths = Files.walk(folder)) {
				// Reverse order deletes children before their parents. Failed deletes are ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}
}
