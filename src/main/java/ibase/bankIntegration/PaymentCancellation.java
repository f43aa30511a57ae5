/*
 * Builds XML listings of the payments tied to one id, then sets STATUS 'X' on the listed rows in a
 * single transaction. Both generateTransXML entry points run the same id match and produce a ROOT
 * document with one HEADER or DETAIL element per row. paymentCancellation reads those two
 * documents back, so callers pass the output of the two generators in. Any failure becomes an
 * error document, and both outcomes pass through CommonMethods.getErrorStrFromRetString.
 */
package ibase.bankIntegration;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Cancels the payment(s) that a bank rejected. The id is a payment's TRAN_ID, or the message id of a
 * consolidated file whose payments carry BANK_TRANSFER_ID = id + ".xml".
 */
public class PaymentCancellation {

	/**
	 * The tail of both queries has two placeholders, and generateTransXML binds both: id "F2"
	 * matches a payment with TRAN_ID 'F2' or one with BANK_TRANSFER_ID 'F2.xml'.
	 */
	private static final String PAYMENTS_OF_ID = " FROM MISC_PAYMENT M WHERE M.TRAN_ID = ? OR M.BANK_TRANSFER_ID = ?";

	E12GenericUtility genericUtility = new E12GenericUtility();

	public String generateTransXMLForHeader(String id, UserInfoBean userInfo) throws Exception {
		return generateTransXML("SELECT M.TRAN_ID" + PAYMENTS_OF_ID, "HEADER", id, userInfo);
	}

	public String generateTransXMLForDetail(String id, UserInfoBean userInfo) throws Exception {
		// The header query is nested here, so the detail listing holds every line of every matched
		// payment.
		return generateTransXML("SELECT D.TRAN_ID, D.LINE_NO FROM MISC_PAYDET D WHERE D.TRAN_ID IN (SELECT M.TRAN_ID"
				+ PAYMENTS_OF_ID + ")", "DETAIL", id, userInfo);
	}

	// One element named rowTag for each row of the query, holding the row's columns
	private String generateTransXML(String sql, String rowTag, String id, UserInfoBean userInfo) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("ROOT");
		doc.appendChild(root);
		try (Connection connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
				PreparedStatement pstmt = connection.prepareStatement(sql)) {
			pstmt.setString(1, id);
			pstmt.setString(2, id + ".xml");
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					Element row = doc.createElement(rowTag);
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						// Each element is named after the column label, which gives TRAN_ID and
						// LINE_NO for these queries. paymentCancellation later looks children up
						// by exactly those tag names.
						Element column = doc.createElement(rs.getMetaData().getColumnLabel(i));
						column.setTextContent(rs.getString(i));
						row.appendChild(column);
					}
					root.appendChild(row);
				}
			}
		}
		return genericUtility.serializeDom(doc);
	}

	/**
	 * Marks the header's payments and the detail's lines as cancelled (STATUS 'X'), all or none, and
	 * returns "" when saved or the error text.
	 */
	public String paymentCancellation(String transXMLHeader, String transXMLDetail, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3", null, null, "Inside paymentCancellation header [" + transXMLHeader + "] detail [" + transXMLDetail + "]");
		String returnXML = "<ROOT></ROOT>";
		Connection connection = null;
		try {
			NodeList headers = genericUtility.parseString(transXMLHeader).getElementsByTagName("HEADER");
			NodeList details = genericUtility.parseString(transXMLDetail).getElementsByTagName("DETAIL");
			// An empty header list counts as a failure and goes to the catch, so the caller gets
			// an error. An empty detail list is accepted.
			if (headers.getLength() == 0) {
				throw new IllegalArgumentException("No payment found to cancel");
			}
			// The connection is opened only after both documents have parsed. If parsing fails,
			// connection is still null, and the catch and finally skip rollback and close.
			connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
			try (PreparedStatement pstmt = connection.prepareStatement("UPDATE MISC_PAYMENT SET STATUS = 'X', STATUS_DATE = ? WHERE TRAN_ID = ?")) {
				for (int i = 0; i < headers.getLength(); i++) {
					// The timestamp is taken for each row, so payments in one call can get
					// slightly different STATUS_DATE values.
					pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					// Only the first TRAN_ID child is used. A HEADER without one throws here, and
					// everything rolls back.
					pstmt.setString(2, ((Element) headers.item(i)).getElementsByTagName("TRAN_ID").item(0).getTextContent());
					pstmt.executeUpdate();
				}
			}
			try (PreparedStatement pstmt = connection.prepareStatement("UPDATE MISC_PAYDET SET STATUS = 'X' WHERE TRAN_ID = ? AND LINE_NO = ?")) {
				for (int i = 0; i < details.getLength(); i++) {
					Element detail = (Element) details.item(i);
					pstmt.setString(1, detail.getElementsByTagName("TRAN_ID").item(0).getTextContent());
					// LINE_NO must be an integer string. Text such as "1a" throws
					// NumberFormatException, which leads to rollback and the error document.
					pstmt.setInt(2, Integer.parseInt(detail.getElementsByTagName("LINE_NO").item(0).getTextContent()));
					pstmt.executeUpdate();
				}
			}
			// The commit is reached only after both loops finish. Any earlier exception lands in
			// the rollback, so headers and lines change together.
			connection.commit();
		} catch (Exception e) {
			BaseLogger.log("3", null, null, "Exception in paymentCancellation [" + E12GenericUtility.getStackTrace(e) + "]");
			if (connection != null) {
				connection.rollback();
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element error = doc.createElement("error");
			// The error document has the shape ROOT > error > message and description.
			doc.appendChild(doc.createElement("ROOT")).appendChild(error);
			error.appendChild(doc.createElement("message")).setTextContent("Payment not cancelled");
			// String.valueOf turns a null exception message into the text "null".
			error.appendChild(doc.createElement("description")).setTextContent(String.valueOf(e.getMessage()));
			returnXML = genericUtility.serializeDom(doc);
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		// On success returnXML is still the empty ROOT, which per the method's contract becomes
		// "".
		return CommonMethods.getErrorStrFromRetString(returnXML, "PaymentCancellation");
	}
}
