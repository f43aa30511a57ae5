/*
 * Logs one stage of a payment in two steps. getTransXML packs five values into a BANKTRAN_LOG
 * document, and updatePaymentStatus parses that document and inserts one row, stamping TRAN_DATE
 * with the current time. FIELDS ties both steps together by setting the element order in the
 * document and the parameter positions in the insert.
 */
package ibase.bankIntegration;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Records the stages of a bank payment (upload, acknowledgements) as BANKTRAN_LOG rows.
 */
public class UpdatePaymentStatus {

	/**
	 * The order must match both the values array in getTransXML and the column list of the insert,
	 * because index i goes to parameter i + 1.
	 */
	private static final String[] FIELDS = { "TRAN_NO", "TRAN_SER", "STAGE", "STATUS", "ADDL_INFO" };

	E12GenericUtility genericUtility = new E12GenericUtility();

	public String getTransXML(String id, String refSer, String stage, String status, String addlInfo) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("BANKTRAN_LOG");
		doc.appendChild(root);
		String[] values = { id, refSer, stage, status, addlInfo };
		for (int i = 0; i < FIELDS.length; i++) {
			Element field = doc.createElement(FIELDS[i]);
			field.setTextContent(E12GenericUtility.checkNull(values[i]));
			root.appendChild(field);
		}
		return genericUtility.serializeDom(doc);
	}

	public void updatePaymentStatus(String transXML, UserInfoBean userInfo) throws ITMException {
		BaseLogger.log("3", null, null, "Inside updatePaymentStatus transXML [" + transXML + "]");
		Connection connection = null;
		PreparedStatement pstmt = null;
		try {
			Document doc = genericUtility.parseString(transXML);
			connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
			pstmt = connection.prepareStatement("INSERT INTO BANKTRAN_LOG (TRAN_NO, TRAN_SER, STAGE, STATUS, ADDL_INFO, TRAN_DATE) VALUES (?, ?, ?, ?, ?, ?)");
			for (int i = 0; i < FIELDS.length; i++) {
				// The first element with each FIELDS name is read. A missing tag throws, and the
				// failure is rethrown as ITMException.
				pstmt.setString(i + 1, doc.getElementsByTagName(FIELDS[i]).item(0).getTextContent());
			}
			// TRAN_DATE is parameter 6, right after the five fields, and is the time of insertion,
			// not a value from the XML.
			pstmt.setTimestamp(FIELDS.length + 1, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
			connection.commit();
		} catch (Exception e) {
			BaseLogger.log("3", null, null, "Exception in updatePaymentStatus [" + E12GenericUtility.getStackTrace(e) + "]");
			// Insert and parse failures reach the caller as ITMException. Errors while closing in
			// finally are only logged.
			throw new ITMException(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				BaseLogger.log("3", null, null, "Exception in updatePaymentStatus [" + E12GenericUtility.getStackTrace(e) + "]");
			}
		}
	}
}
