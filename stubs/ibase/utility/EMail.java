// Stand-in for the ERP host's mail service (ibase.utility.EMail): writes each mail into the outbox folder
// that the setting erp.outbox names and connects to nothing; the mail-from address is only kept.
package ibase.utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.w3c.dom.Document;

public class EMail {
	private String mailFrom = "";

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public String sendMail(String mailXml, String app, UserInfoBean userInfo) throws Exception {
		Document mail = new E12GenericUtility().parseString(mailXml);
		String text = "To: " + value(mail, "TO_ADD") + "\nCc: " + value(mail, "CC_ADD") + "\nSubject: "
				+ value(mail, "SUBJECT") + "\n\n" + value(mail, "BODY_TEXT") + "\n";
		File outbox = new File(System.getProperty("erp.outbox", "demo/outbox"));
		outbox.mkdirs();
		File mailFile = File.createTempFile("mail_", ".txt", outbox);
		Files.write(mailFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return "Mail written to " + mailFile.getPath();
	}

	private static String value(Document mail, String tag) {
		return mail.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
