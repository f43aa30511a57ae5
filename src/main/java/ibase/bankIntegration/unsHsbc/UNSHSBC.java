/*
 * Generates the bank XML of one payment when the action runs. actionHandler calls
 * generateBankSpecificXML with the signed-in user and wraps the outcome as ROOT/STATUS/RESULT:
 * status 0 with the file name, or 1 with the failure cause. generateBankSpecificXML finds the
 * bank's PAY_INT_ARGS from the payment, loads the template, reads the payment row and the bill
 * details, and overwrites the template fields. It then saves a copy under a name from
 * CommonMethods.generateBankXMLName.
 */
package ibase.bankIntegration.unsHsbc;

import ibase.bankIntegration.CommonMethods;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import javax.json.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the ISO 20022 pain.001 XML of one miscellaneous payment for HSBC from the template file
 * in the bank's XML_files folder, and saves it in that folder for the later consolidation and upload.
 */
public class UNSHSBC extends ActionHandlerEJB {

	public String actionHandler(String tranID, String xtraParams, Connection conn) throws ITMException {
		BaseLogger.log("3", null, null, "Inside UNSHSBC actionHandler tranID [" + tranID + "]");
		try {
			// getUserInfo comes from ActionHandlerEJB and is the signed-in user.
			String fileName = generateBankSpecificXML(getUserInfo(), tranID);
			return "<ROOT><STATUS><![CDATA[0]]></STATUS><RESULT><![CDATA[XML file generated: " + fileName
					+ "]]></RESULT></ROOT>";
		} catch (ITMException e) {
			BaseLogger.log("3", null, null, "Exception in UNSHSBC actionHandler [" + E12GenericUtility.getStackTrace(e) + "]");
			// generateBankSpecificXML wraps every Exception in ITMException, so this catch covers
			// its failures. RESULT carries the cause's toString, which includes the exception
			// message, such as the missing template path.
			return "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[" + e.getCause() + "]]></RESULT></ROOT>";
		}
	}

	/**
	 * Fills the template with the payment's values and returns the name of the file it saved.
	 */
	public String generateBankSpecificXML(UserInfoBean userInfo, String tranID) throws ITMException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			JsonObject payIntArgsJSON = CommonMethods.parseJsonString(CommonMethods.getPayIntArgsFromBankMaster(tranID, userInfo));
			// The template is read from, and the result written to, the same XML_files folder, so
			// the template stays beside each generated file.
			String xmlFolderPath = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_folder") + File.separator + "XML_files";
			Document doc = CommonMethods.readXML(xmlFolderPath + File.separator + "UNS_HSBC_XML_Template.xml");
			Element root = doc.getDocumentElement();

			connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
			pstmt = connection.prepareStatement("SELECT NET_AMT, PAYEE_NAME, PAYEE_ACCT_NO, PAYEE_IFSC, PAYEE_BANK_NAME FROM MISC_PAYMENT WHERE TRAN_ID = ?");
			pstmt.setString(1, tranID);
			rs = pstmt.executeQuery();
			// A missing payment becomes an IllegalArgumentException, which is wrapped in
			// ITMException below.
			if (!rs.next()) {
				throw new IllegalArgumentException("No payment found for TRAN_ID [" + tranID + "]");
			}
			// toPlainString keeps the scale and avoids exponent notation, so NET_AMT 1500.00
			// becomes "1500.00" in every amount field. A null NET_AMT throws here.
			String amount = rs.getBigDecimal("NET_AMT").toPlainString();
			// One name serves as MsgId, PmtInfId and the file-name stem, so the file, the message
			// id and later acknowledgements refer to the same value.
			String fileName = CommonMethods.generateBankXMLName(tranID);

			CommonMethods.modifyElementValue(root, "GrpHdr", "MsgId", fileName);
			// CreDtTm is local time with no zone offset, for example 2026-12-18T09:30:00.
			CommonMethods.modifyElementValue(root, "GrpHdr", "CreDtTm", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
			// Each file carries exactly one payment, so both NbOfTxs are "1" and both CtrlSum
			// values equal the single amount.
			CommonMethods.modifyElementValue(root, "GrpHdr", "NbOfTxs", "1");
			CommonMethods.modifyElementValue(root, "GrpHdr", "CtrlSum", amount);
			CommonMethods.modifyElementValue(root, "PmtInf", "PmtInfId", fileName);
			CommonMethods.modifyElementValue(root, "PmtInf", "NbOfTxs", "1");
			CommonMethods.modifyElementValue(root, "PmtInf", "CtrlSum", amount);
			// ReqdExctnDt is today's date in ISO form, such as 2026-12-18.
			CommonMethods.modifyElementValue(root, "PmtInf", "ReqdExctnDt", LocalDate.now().toString());
			// The TRAN_ID is used as both InstrId and EndToEndId. A second acknowledgement's
			// OrgnlEndToEndId therefore names the payment directly.
			CommonMethods.modifyElementValue(root, "PmtId", "InstrId", tranID);
			CommonMethods.modifyElementValue(root, "PmtId", "EndToEndId", tranID);
			CommonMethods.modifyElementValue(root, "Amt", "InstdAmt", amount);
			CommonMethods.modifyElementValue(root, "Cdtr", "Nm", E12GenericUtility.checkNull(rs.getString("PAYEE_NAME")));
			CommonMethods.modifyIdValue(root, E12GenericUtility.checkNull(rs.getString("PAYEE_ACCT_NO")), 0);
			CommonMethods.modifyCdtrAgtValues(root, E12GenericUtility.checkNull(rs.getString("PAYEE_IFSC")), E12GenericUtility.checkNull(rs.getString("PAYEE_BANK_NAME")));

			HashMap<String, String> billNoAndBillDate = CommonMethods.getBillNoAndBillDate(tranID, userInfo);
			// With bill INV-MP1 dated 2026-12-01 this writes "Bill No: INV-MP1 Bill Date:
			// 2026-12-01".
			CommonMethods.modifyElementValue(root, "RmtInf", "Ustrd", "Bill No: " + E12GenericUtility.checkNull(billNoAndBillDate.get("BILL_NO"))
					+ " Bill Date: " + E12GenericUtility.checkNull(billNoAndBillDate.get("BILL_DATE")));

			// The file is saved only after every edit succeeds, so a failure earlier in the method
			// leaves no output file.
			CommonMethods.saveChanges(doc, xmlFolderPath + File.separator + fileName + ".xml");
			BaseLogger.log("3", null, null, "Inside UNSHSBC generateBankSpecificXML file [" + fileName + ".xml]");
			return fileName + ".xml";
		} catch (ITMException e) {
			// ITMException is rethrown as is, so it is not wrapped a second time by the next
			// catch.
			throw e;
		} catch (Exception e) {
			BaseLogger.log("3", null, null, "Exception in generateBankSpecificXML [" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				BaseLogger.log("3", null, null, "Exception in generateBankSpecificXML [" + E12GenericUtility.getStackTrace(e) + "]");
			}
		}
	}
}
