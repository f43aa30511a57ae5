/*
 * Runs a bank payment-file cycle with PAY_INT_ARGS JSON from the BANK table. On the outgoing side,
 * pain.001 XML files in a bank folder are merged into one file. The InstrId values of the merged
 * file are then stamped on misc_payment with that file's name, and the file is sent by SFTP. On
 * the incoming side, downloaded files are sorted into UTR CSVs and acknowledgement files, which
 * become payment status updates, cancellations and notification mails. The static isUTRPresent and
 * UTRFileName carry the CSV name from moveFiles to downloadFileFromSFTPandProcess, so moveFiles
 * must run first. XML edit, date format and bill lookup helpers each open their own connection per
 * call.
 */
package ibase.bankIntegration;

import ibase.bankIntegration.unsHsbc.SFTPFileDownloader;
import ibase.bankIntegration.unsHsbc.SFTPFileUploader;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.EMail;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mixes static helpers with instance methods. The static helpers need no state. The instance
 * methods drive the upload and download cycles and also use the two static fields below.
 */
public class CommonMethods {
	
	/**
	 * Set to true by moveFiles when it moves a .csv file into UTR. downloadFileFromSFTPandProcess
	 * reads it and resets it to false after the CSV is applied. Being static, it is shared by
	 * every instance and thread that uses this class.
	 */
	static boolean isUTRPresent = false;
	/**
	 * Holds the name of the last .csv file that moveFiles moved. When several CSVs arrive, only
	 * this one is later read and archived.
	 */
	private static String UTRFileName = null; 
	

	/**
	 * Parses the file at filePath into a DOM without namespace awareness. Any failure is logged
	 * and rethrown wrapped in ITMException, including a parser that rejects the
	 * defer-node-expansion feature.
	 */
	public static Document readXML(String filePath) throws ITMException {

		try {
			System.out.println("Inside CommonMethods readXML");
			File xmlFile = new File(filePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turns off deferred node expansion so the whole tree is built during the parse.
			dbFactory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			return dBuilder.parse(xmlFile);
		} catch (Exception e) {
			String result = E12GenericUtility.getStackTrace(e);
			BaseLogger.log("3", null, null,
					new StringBuilder("Exception in uploadSingleFile. [").append(result).append("]").toString());
			throw new ITMException(e);
		}
	}

	/**
	 * Sets the text of the first elementName descendant of the first parentElementName descendant
	 * of root, taking the earliest match in document order. If either element is missing, only a
	 * console message is printed and nothing changes. setTextContent replaces all child nodes, so
	 * any nested elements under the target are removed.
	 */
	public static void modifyElementValue(Element root, String parentElementName, String elementName, String newValue)
			throws ITMException {
		System.out.println("Inside CommonMethods modifyElementValue");
		try {
			NodeList parentList = root.getElementsByTagName(parentElementName);
			if (parentList.getLength() > 0) {
				Element parentElement = (Element) parentList.item(0);
				NodeList nodeList = parentElement.getElementsByTagName(elementName);
				if (nodeList.getLength() > 0) {
					Node elementNode = nodeList.item(0);
					elementNode.setTextContent(newValue);
				} else {
					System.out.println(new StringBuilder("Element not found: ").append(elementName).toString());
				}
			} else {
				System.out.println(
						new StringBuilder("Parent element not found: ").append(parentElementName).toString());
			}
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			throw new ITMException(e);
		}
	}

	/**
	 * Writes doc to filePath with a default Transformer and asks for no indentation. Missing
	 * parent directories and the file are created first. Exceptions propagate unwrapped to the
	 * caller.
	 */
	public static void saveChanges(Document doc, String filePath) throws Exception {
		System.out.println(new StringBuilder("Inside CommonMethods saveChanges filePath: [").append(filePath).append("]")
				.toString());
		System.out.println(
				new StringBuilder("Inside CommonMethods saveChanges doc: [").append(doc.toString()).append("]")
						.toString());

		// Ensure that the directories in the filePath exist, create them if necessary
		File file = new File(filePath);
		if (!file.exists()) {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
		}

		// Save the changes to the file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(file);
		transformer.transform(source, result);
	}

	/**
	 * Builds a string of length decimal digits, each picked independently with java.util.Random,
	 * so leading zeros are possible: length 3 can give 007. A length of zero or less returns an
	 * empty string.
	 */
	public static String generateRandomString(int length) {
		String characters = "0123456789";
		StringBuilder randomString = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			int index = random.nextInt(characters.length());
			randomString.append(characters.charAt(index));
		}
		return randomString.toString();
	}

	/**
	 * Reads exactly one JSON object. If the text is not valid JSON, or its top level is not an
	 * object, the javax.json reader throws.
	 */
	public static JsonObject parseJsonString(String jsonString) {
		JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
		return jsonReader.readObject();
	}

	/**
	 * Returns null for a missing key. A key whose value is not a JSON string makes getString throw
	 * ClassCastException.
	 */
	public static String getValueFromJson(JsonObject jsonObject, String key) {
		if (jsonObject.containsKey(key)) {
			return jsonObject.getString(key);
		}
		return null;
	}

	/**
	 * Finds the bank of a MISC_PAYMENT row through the BANK_CODE join and returns that bank's
	 * PAY_INT_ARGS. If the join yields several rows, the last one read wins; no rows leaves the
	 * empty string. Errors in the query are logged and wrapped in ITMException, while close
	 * failures in finally escape as SQLException.
	 */
	public static String getPayIntArgsFromBankMaster(String tranID, UserInfoBean userInfo)
			throws SQLException, ITMException {
		String payIntArgs = "";
		BaseLogger.log("3", null, null, "Inside getBankCodeFromTranID method of BankIntegration class ...");
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(userInfo.getTransDB());

			String getPayIntArgsSQL = "SELECT B.PAY_INT_ARGS\n" + "FROM BANK B\n"
					+ "INNER JOIN MISC_PAYMENT M ON B.BANK_CODE = M.BANK_CODE\n" + "WHERE M.TRAN_ID = ?";

			pstmt = connection.prepareStatement(getPayIntArgsSQL);
			pstmt.setString(1, tranID);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				payIntArgs = rs.getString("PAY_INT_ARGS");
				BaseLogger.log("3", null, null,
						new StringBuilder("Inside isIntegrated method of BankIntegration class PAY_INT_ARGS [")
								.append(payIntArgs).append("]").toString());
			}

		} catch (Exception e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			throw new ITMException(e);

		} finally {

			// Cleanup is nested under the connection check because rs and pstmt can only exist
			// after a connection was obtained.
			if (connection != null) {

				if (rs != null) {
					rs.close();
					rs = null;
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			}

		}
		return payIntArgs;
	}

	/**
	 * Runs the same join as getPayIntArgsFromBankMaster but reads EVENT_NOTIFY_EMAIL. Errors
	 * inside the try are only logged, so the caller gets whatever was read, which is the empty
	 * string if nothing was. processAcknowledgementFile uses the value as the mail recipient.
	 */
	public static String getEventNotifyEmailFromBankMaster(String tranID, UserInfoBean userInfo) throws SQLException {
		String eventNotifyEmail = "";
		BaseLogger.log("3", null, null, "Inside getBankCodeFromTranID method of BankIntegration class ...");
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(userInfo.getTransDB());

			String getEventNotifyEmailSQL = "SELECT B.EVENT_NOTIFY_EMAIL\n" + "FROM BANK B\n"
					+ "INNER JOIN MISC_PAYMENT M ON B.BANK_CODE = M.BANK_CODE\n" + "WHERE M.TRAN_ID = ?";
			pstmt = connection.prepareStatement(getEventNotifyEmailSQL);
			pstmt.setString(1, tranID);

			rs = pstmt.executeQuery();

			while (rs.next()) {
				eventNotifyEmail = rs.getString("EVENT_NOTIFY_EMAIL");
				BaseLogger.log("3", null, null,
						new StringBuilder("Inside isIntegrated method of BankIntegration class eventNotifyEmail [")
								.append(eventNotifyEmail).append("]").toString());
			}

		} catch (Exception exp) {

			BaseLogger.log("3", null, null,
					new StringBuilder("Exception in uploadSingleFile. [")
							.append(E12GenericUtility.getStackTrace(exp)).append("]").toString());

		} finally {

			if (connection != null) {

				if (rs != null) {
					rs.close();
					rs = null;
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			}

		}
		return eventNotifyEmail;
	}

	/**
	 * Returns the BILL_NO of every voucher referenced by the MISC_PAYDET rows of tranID, joined by
	 * commas. MISC_PAYDET.TRAN_SER picks the voucher table, compared case-insensitively. Any
	 * exception is logged and an empty string is returned, so an error looks the same as having no
	 * bills.
	 */
	public static String getBillNo(String tranID, UserInfoBean userInfo) throws ITMException {

		BaseLogger.log("2", null, null, "getBillNo calling rsk------------------");
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ConnDriver connDriver = null;
		String billno = "";

		StringBuffer bufferbillnumber = new StringBuffer();
		try {
			connDriver = new ConnDriver();
			String voucherTableNameOfNum = "";
			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			connection = connDriver.getConnectDB(userInfo.getTransDB());
			String tranSer = "";
			// get tran_ser from MISC_PAYDET
			tranSer = dbAccessEJB.getDBColumnValue("MISC_PAYDET", "TRAN_SER",
					new StringBuilder("TRAN_ID  = '").append(tranID).append("'").toString(), userInfo.getTransDB());

			BaseLogger.log("3", null, null,
					new StringBuilder("Value of refserfor billnumber... [").append(tranSer).append("]")
							.toString());

			// decide table name on the basis of tran_ser
			if (tranSer.equalsIgnoreCase("M-VOUC")) {
				voucherTableNameOfNum = "MISC_VOUCHER";
			} else if (tranSer.equalsIgnoreCase("VOUCH")) {
				voucherTableNameOfNum = "VOUCHER";
			}

			// TRAN_SER M-VOUC reads MISC_VOUCHER and VOUCH reads VOUCHER. Any other series leaves
			// the table name empty, so the statement has no table and ends in the catch with an
			// empty result.
			String sql = new StringBuilder("SELECT BILL_NO FROM ").append(voucherTableNameOfNum)
					.append(" WHERE TRAN_ID in (select VOUCH_NO from MISC_PAYDET where tran_id = ?)").toString();
			
			BaseLogger.log("3", null, null, "getBillNo calling inside Confirm tan_id-----------");
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, tranID);
			rs = pstmt.executeQuery();

			StringBuilder resultLine = new StringBuilder();
			// Bills B1 and B2 give B1,B2, because the trailing comma from the last append is
			// removed below. With no rows the builder stays empty, and the length check stops
			// deleteCharAt from running on it.
			while (rs.next()) {
				billno = rs.getString("BILL_NO");

				resultLine.append(billno).append(",");
			}
			if (resultLine.length() > 0) {
				resultLine.deleteCharAt(resultLine.length() - 1);
			}

			BaseLogger.log("3", null, null, new StringBuilder("****BILL_NO = ").append(resultLine.toString()).toString());
			
			// These resources are closed here and again in finally. Setting them to null stops
			// finally from closing them twice.
			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}

			bufferbillnumber.append(resultLine);

		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in getBillNo. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {

				BaseLogger.log("3", null, null, new StringBuilder("Exception in getBillNo. [")
						.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			}
		}

		return bufferbillnumber.toString();
	}

	/**
	 * Works like getBillNo but collects BILL_DATE values, each trimmed by extractDate to
	 * yyyy-MM-dd before joining with commas. A null BILL_DATE, or one not in yyyy-MM-dd HH:mm:ss
	 * form, throws inside extractDate. The catch then makes the whole call return an empty string.
	 */
	public static String getBillDate(String tranID, UserInfoBean userInfo) throws ITMException {
		BaseLogger.log("2", null, null,
				"getBillDate calling rsk--------------------");
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;			
		ConnDriver connDriver = null;
		
		String billdate = "";
		StringBuffer bufferbilldate = new StringBuffer();
		try {
			connDriver = new ConnDriver();
			String voucherTableNameOfDate = "";
			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			connection = connDriver.getConnectDB(userInfo.getTransDB());
			String tranSer = "";
			tranSer = dbAccessEJB.getDBColumnValue("MISC_PAYDET", "TRAN_SER",
					new StringBuilder("TRAN_ID  = '").append(tranID).append("'").toString(), userInfo.getTransDB());
			BaseLogger.log("3", null, null,
					new StringBuilder("Value of tranSer... [").append(tranSer).append("]").toString());
			if (tranSer.equalsIgnoreCase("M-VOUC")) {
				voucherTableNameOfDate = "MISC_VOUCHER";
			} else if (tranSer.equalsIgnoreCase("VOUCH")) {
				voucherTableNameOfDate = "VOUCHER";
			}

			String sql = new StringBuilder("SELECT BILL_DATE FROM ").append(voucherTableNameOfDate)
					.append(" WHERE TRAN_ID in (select VOUCH_NO from MISC_PAYDET where tran_id = ?)").toString();
			
			BaseLogger.log("3", null, null, "getBillDate calling inside Confirm tan_id-----------");
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, tranID);
			rs = pstmt.executeQuery();

			StringBuilder resultLineOfDate = new StringBuilder();
			while (rs.next()) {
				billdate = rs.getString("BILL_DATE");
				billdate = extractDate(billdate);
				resultLineOfDate.append(billdate).append(",");
			}
			if (resultLineOfDate.length() > 0) {
				resultLineOfDate.deleteCharAt(resultLineOfDate.length() - 1);
			}

			BaseLogger.log("3", null, null,
					new StringBuilder("****BILL_Date = ").append(resultLineOfDate.toString()).toString());
			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			bufferbilldate.append(resultLineOfDate);
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in getBillDate. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {

				BaseLogger.log("3", null, null, new StringBuilder("Exception in getBillDate. [")
						.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			}
		}

		return bufferbilldate.toString();
	}

	/**
	 * Reads VOUCH_NO and TRAN_SER from MISC_PAYDET for tranID, then looks up MISC_PAYABLES rows
	 * with that REF_NO and the same series. The BILL_NO and BILL_DATE keys are overwritten for
	 * each row, so several rows leave only the last pair, and no rows leave the map empty. On
	 * error the map built so far is returned after logging.
	 */
	public static HashMap<String, String> getBillNoAndBillDate(String tranID, UserInfoBean userInfo) throws ITMException {
		BaseLogger.log("2", null, null,
				"getBillNoAndBillDate calling rsk------------------");
		HashMap<String, String> billNoAndBillDate = new HashMap<String, String>();
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ConnDriver connDriver = null;
		String refNo = "";
		String billNo = "";
		String billDate = "";

		try {
			connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(userInfo.getTransDB());
			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			String tranSer = "";
			refNo = "";
			// get tran_ser from MISC_PAYDET
			tranSer = dbAccessEJB.getDBColumnValue("MISC_PAYDET", "TRAN_SER",
					new StringBuilder("TRAN_ID  = '").append(tranID).append("'").toString(), userInfo.getTransDB());
			BaseLogger.log("3", null, null,
					new StringBuilder("Value of refserfor billnumber... [").append(tranSer).append("]").toString());

			// get vouch_no from MISC_PAYDET
			refNo = dbAccessEJB.getDBColumnValue("MISC_PAYDET", "VOUCH_NO",
					new StringBuilder("TRAN_ID  = '").append(tranID).append("'").toString(), userInfo.getTransDB());
			BaseLogger.log("3", null, null,
					new StringBuilder("Value of refNo billnumber... [").append(refNo).append("]").toString());

			String sql = "SELECT MISC_PAYABLES.BILL_NO, MISC_PAYABLES.BILL_DATE FROM MISC_PAYABLES WHERE REF_NO = ? AND TRAN_SER = ?";
			BaseLogger.log("3", null, null, "");
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, refNo);
			pstmt.setString(2, tranSer);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// BILL_DATE goes through checkNull before extractDate, which returns empty for an
				// empty string rather than parsing it.
				billNo = E12GenericUtility.checkNull(rs.getString("BILL_NO"));
				billDate = E12GenericUtility.checkNull(rs.getString("BILL_DATE"));
				billDate = extractDate(billDate);

				billNoAndBillDate.put("BILL_NO", billNo);
				billNoAndBillDate.put("BILL_DATE", billDate);
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}

		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in getBillNoAndBillDate. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {

				BaseLogger.log("3", null, null, new StringBuilder("Exception in getBillNoAndBillDate. [")
						.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			}
		}

		return billNoAndBillDate;
	}

	/**
	 * Formats the local clock as dd/MM/yy HH:mm:ss, the same output shape as dateFormatter. One
	 * LocalDateTime feeds both the log line and the return value, so they always match.
	 */
	public static String getCurrentDate() {
		BaseLogger.log("3", null, null, "inside getCurrentDate .. ");
		LocalDateTime currentDateTime = LocalDateTime.now();

		// Define the desired date/time format
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss");

		// Format the current date/time
		BaseLogger.log("3", null, null,
				new StringBuilder("currentDateTime is .. [").append(currentDateTime.format(formatter)).append("]")
						.toString());

		return currentDateTime.format(formatter);
	}

	/**
	 * Appends the current time as ddMMyyHHmmss (12 digits) to tranId, with no extension.
	 * String.valueOf turns a null tranId into the text null. Two calls with the same tranId within
	 * one second give the same name.
	 */
	public static String generateBankXMLName(String tranId) {
		Date currentDate = new Date();

		// Format the date as ddMMyyHHmmss
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyHHmmss");
		String formattedDate = dateFormat.format(currentDate);

		// Combine the original value with the formatted date
		String formattedTranId = new StringBuilder(String.valueOf(tranId)).append(formattedDate).toString();
		BaseLogger.log("3", null, null,
				new StringBuilder(" value of formattedTranId [").append(formattedTranId).append("]").toString());

		return formattedTranId;
	}

	/**
	 * Keeps only the yyyy-MM-dd part of a yyyy-MM-dd HH:mm:ss string by a full parse and reformat,
	 * not by cutting the text. An invalid time or a different layout throws
	 * DateTimeParseException, which is not caught here. An empty input returns empty, and a null
	 * input throws NullPointerException at the first check.
	 */
	public static String extractDate(String dateTimeString) {

		//////////////// If string is blank then return empty...
		if (dateTimeString.equalsIgnoreCase("")) {
			return "";
		}

		// Define the formatter to parse the input string
		DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

		// Parse the input string using the formatter
		LocalDateTime dateTime = LocalDateTime.parse(dateTimeString, inputFormatter);

		// Define the formatter to format the output string
		DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

		// Format the LocalDateTime to get only the date part
		String datePart = dateTime.format(outputFormatter);

		return datePart;
	}

	/**
	 * Converts a dd-MMM-yyyy date from the UTR file to yyyy-MM-dd HH:mm:ss with the time fixed at
	 * 00:00:00. The month abbreviation is matched in the default locale, and the default lenient
	 * mode rolls out-of-range days forward. A parse failure is logged and returns null.
	 */
	public static String UTRFileDateToSQLDate(String inputDate) {
		// Define the input and output date formats
		SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MMM-yyyy");
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// Parse the input date
			Date date = inputFormat.parse(inputDate);

			// Format the date to the desired output format
			return outputFormat.format(date);
		} catch (Exception e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception in UTRFileDateToSQLDate. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			return null;
		}
	}

	/**
	 * Reformats yyyy-MM-dd HH:mm:ss to dd/MM/yy HH:mm:ss, dropping the century. On a parse failure
	 * it logs and returns an empty string rather than null.
	 */
	public static String dateFormatter(String inputDateString) {
		String result = "";
		String inputFormat = "yyyy-MM-dd HH:mm:ss";
		String outputFormat = "dd/MM/yy HH:mm:ss";
		try {
			// Define the input date format
			SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat);
			Date date = inputFormatter.parse(inputDateString);

			// Define the output date format
			SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat);
			String outputDateString = outputFormatter.format(date);

			// Print the output date string
			System.out.println(new StringBuilder("Input Date: ").append(inputDateString).toString());
			System.out.println(new StringBuilder("Formatted Date: ").append(outputDateString).toString());

			result = outputDateString;
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in dateFormatter. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}

		return result;
	}

	/**
	 * The zero-based occurrence picks among all tagName descendants of the first parentTagName
	 * element, counted in document order at any depth. An out-of-range occurrence or a missing
	 * parent leaves the document unchanged. Unlike the four-argument overload, nothing is printed.
	 */
	public static void modifyElementValue(Element element, String parentTagName, String tagName, String newValue,
			int occurrence) {
		// Get the first parent element
		NodeList parentList = element.getElementsByTagName(parentTagName);
		if (parentList.getLength() > 0) {
			Element parentElement = (Element) parentList.item(0);

			// Get the child element at the given occurrence
			NodeList nodeList = parentElement.getElementsByTagName(tagName);
			if (nodeList.getLength() > occurrence) {
				Element childElement = (Element) nodeList.item(occurrence);

				// Modify the value of the element
				childElement.setTextContent(newValue);
			}
		}
	}

	/**
	 * Sets the account identifier at CdtrAcct/Id[occurrence]/Othr/Id inside the first CdtrAcct.
	 * getElementsByTagName also returns nested Id elements, so in Id/Othr/Id the outer Id is index
	 * 0 and the inner one is index 1. Occurrence 0 reaches the Othr child. Occurrence 1 picks the
	 * inner Id, finds no Othr and prints a message.
	 */
	public static void modifyIdValue(Element root, String newValue, int occurrence) {
		// Get the CdtrAcct element
		NodeList cdtrAcctList = root.getElementsByTagName("CdtrAcct");
		if (cdtrAcctList.getLength() > 0) {
			Element cdtrAcctElement = (Element) cdtrAcctList.item(0);

			// Get the Id element at the given occurrence
			NodeList idList = cdtrAcctElement.getElementsByTagName("Id");
			if (idList.getLength() > occurrence) {
				Element idElement = (Element) idList.item(occurrence);

				// Get the Othr element under Id
				NodeList othrList = idElement.getElementsByTagName("Othr");
				if (othrList.getLength() > 0) {
					Element othrElement = (Element) othrList.item(0);

					// Get the Id element under Othr
					NodeList idValueList = othrElement.getElementsByTagName("Id");
					if (idValueList.getLength() > 0) {
						Element idValueElement = (Element) idValueList.item(0);

						// Modify the value of the element
						idValueElement.setTextContent(newValue);
					} else {
						System.out.println("Id value element not found inside <Othr>");
					}
				} else {
					System.out.println("Othr element not found inside <Id>");
				}
			} else {
				System.out.println("Id element not found inside <CdtrAcct>");
			}
		} else {
			System.out.println("CdtrAcct element not found");
		}
	}

	/**
	 * Sets the first MmbId and the first Nm anywhere under the first FinInstnId of the first
	 * CdtrAgt. Each is updated on its own, so one missing element does not stop the other.
	 */
	public static void modifyCdtrAgtValues(Element root, String mmbIdValue, String nmValue) {
		NodeList cdtrAgtList = root.getElementsByTagName("CdtrAgt");
		if (cdtrAgtList.getLength() > 0) {
			Element cdtrAgtElement = (Element) cdtrAgtList.item(0);
			NodeList finInstnIdList = cdtrAgtElement.getElementsByTagName("FinInstnId");
			if (finInstnIdList.getLength() > 0) {
				Element finInstnIdElement = (Element) finInstnIdList.item(0);

				NodeList mmbIdList = finInstnIdElement.getElementsByTagName("MmbId");
				if (mmbIdList.getLength() > 0) {
					Element mmbIdElement = (Element) mmbIdList.item(0);
					mmbIdElement.setTextContent(mmbIdValue);
				} else {
					System.out.println("MmbId element not found inside <ClrSysMmbId>");
				}

				NodeList nmList = finInstnIdElement.getElementsByTagName("Nm");
				if (nmList.getLength() > 0) {
					Element nmElement = (Element) nmList.item(0);
					nmElement.setTextContent(nmValue);
				} else {
					System.out.println("Nm element not found inside <FinInstnId>");
				}
			} else {
				System.out.println("FinInstnId element not found inside <CdtrAgt>");
			}
		} else {
			System.out.println("CdtrAgt element not found");
		}
	}

	/**
	 * Merges every .xml file in inputFolderPath except the template into one pain.001 document at
	 * outputFilePath, then archives the inputs. The first file in listFiles order, which is
	 * unsorted, supplies the CstmrCdtTrfInitn block with its GrpHdr and first PmtInf. Transactions
	 * of the other files are appended into that PmtInf. Counts and control sums in GrpHdr and
	 * PmtInf become totals, and MsgId and PmtInfId take the given ids. Returns an empty string, or
	 * the no-files message without archiving; failures become IOException.
	 */
	public static String consolidateXMLs(String inputFolderPath, String outputFilePath, String customMsgId,
			String customPmtInfId) throws IOException {
		String consolidateXMLsResult = "";
		try {
			System.out.println(new StringBuilder("inputFolderPath: [").append(inputFolderPath).append("]").toString());
			System.out.println(new StringBuilder("outputFilePath: [").append(outputFilePath).append("]").toString());
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setNamespaceAware(true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document consolidatedDocument = dBuilder.newDocument();

			// Create the root element <Document>
			Element rootElement = consolidatedDocument.createElementNS("urn:iso:std:iso:20022:tech:xsd:pain.001.001.03",
					"Document");
			// Setting the xmlns attributes as plain attributes makes the serializer write the
			// default namespace and the xsi prefix on the root element.
			rootElement.setAttribute("xmlns", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03");
			rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			consolidatedDocument.appendChild(rootElement);

			int totalTransactions = 0;
			double totalCtrlSum = 0.0;

			File inputFolder = new File(inputFolderPath);
			if (inputFolder.isDirectory()) {
				// Get all XML files in the directory
				File[] xmlFiles = inputFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));

				// Filename to be removed from the list
				String filenameToRemove = "UNS_HSBC_XML_Template.xml";

				// Filter out the file with the specified name
				List<File> filteredFiles = new ArrayList<>();
				// The template is skipped by name, ignoring case, so it is neither merged nor
				// counted.
				for (File file : xmlFiles) {
					if (!file.getName().equalsIgnoreCase(filenameToRemove)) {
						filteredFiles.add(file);
					}
				}

				// Convert filteredFiles list back to an array
				xmlFiles = filteredFiles.toArray(new File[0]);

				// Check if any XML files are found
				if (xmlFiles == null || xmlFiles.length == 0) {
					// uploadFileToSFTP compares against this exact text to stop before uploading,
					// so the two strings must stay identical.
					String errString = "No XML files found in the specified directory.";

					System.err.println(errString);
					return errString;
				}

				if (xmlFiles != null && xmlFiles.length > 0) {
					// Importing the first file's CstmrCdtTrfInitn copies its GrpHdr, its PmtInf
					// and its own CdtTrfTxInf entries in one step.
					Document firstDoc = dBuilder.parse(xmlFiles[0]);
					Node cstmrCdtTrfInitnNode = firstDoc.getElementsByTagName("CstmrCdtTrfInitn").item(0);
					Node importedCstmrCdtTrfInitnNode = consolidatedDocument.importNode(cstmrCdtTrfInitnNode, true);
					rootElement.appendChild(importedCstmrCdtTrfInitnNode);

					Element pmtInfNode = (Element) ((Element) importedCstmrCdtTrfInitnNode)
							.getElementsByTagName("PmtInf").item(0);

					for (File xmlFile : xmlFiles) {
						Document doc = dBuilder.parse(xmlFile);

						NodeList cdtTrfTxInfNodes = doc.getElementsByTagName("CdtTrfTxInf");
						// Every file adds its CdtTrfTxInf count, the first file included. Files
						// with 3 and 2 transactions give NbOfTxs 5.
						totalTransactions += cdtTrfTxInfNodes.getLength();

						// Adding up the CtrlSum values
						NodeList ctrlSumNodes = doc.getElementsByTagName("CtrlSum");
						// Only the first CtrlSum of each file is added. In pain.001 that is the
						// GrpHdr total, because GrpHdr comes before PmtInf. Files with 100.5 and
						// 20.25 sum to 120.75. A non-numeric value throws NumberFormatException
						// and aborts the merge.
						if (ctrlSumNodes.getLength() > 0) {
							Element ctrlSumElement = (Element) ctrlSumNodes.item(0);
							totalCtrlSum += Double.parseDouble(ctrlSumElement.getTextContent());
						}

						for (int j = 0; j < cdtTrfTxInfNodes.getLength(); j++) {
							// the first file's transactions were already imported with CstmrCdtTrfInitn
							if (xmlFile.equals(xmlFiles[0])) {
								continue;
							}
							Node node = cdtTrfTxInfNodes.item(j);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								// importNode copies the node into the merged document. Appending a
								// node owned by another document directly is not allowed by DOM.
								Node copiedNode = consolidatedDocument.importNode(node, true);
								pmtInfNode.appendChild(copiedNode);
							}
						}
					}

					Element grpHdrNode = (Element) ((Element) importedCstmrCdtTrfInitnNode)
							.getElementsByTagName("GrpHdr").item(0);
					Element ctrlSumNode = (Element) grpHdrNode.getElementsByTagName("CtrlSum").item(0);

					// Create a DecimalFormat object with two decimal places pattern
					DecimalFormat decimalFormat = new DecimalFormat("#.##");
					// The #.## pattern keeps at most two decimals, drops trailing zeros and rounds
					// half-even: 120.75 stays 120.75, 120.0 becomes 120 and 0.125 becomes 0.12.
					// There is no grouping, and the decimal separator follows the default locale.
					String formattedTotalCtrlSum = decimalFormat.format(totalCtrlSum);
					System.out.println(
							new StringBuilder("Total CtrlSum: [").append(formattedTotalCtrlSum).append("]").toString());

					// Set the formatted total control sum value
					ctrlSumNode.setTextContent(formattedTotalCtrlSum);

					Element nbOfTxsNode = (Element) grpHdrNode.getElementsByTagName("NbOfTxs").item(0);
					nbOfTxsNode.setTextContent(String.valueOf(totalTransactions));

					// The first PmtInf gets the grand totals because every transaction now sits
					// under it.
					Element nbOfTxsPmtInfNode = (Element) pmtInfNode.getElementsByTagName("NbOfTxs").item(0);
					nbOfTxsPmtInfNode.setTextContent(String.valueOf(totalTransactions));

					Element ctrlSumPmtInfNode = (Element) pmtInfNode.getElementsByTagName("CtrlSum").item(0);
					ctrlSumPmtInfNode.setTextContent(formattedTotalCtrlSum);

					// Set the MsgId and PmtInfId tags content

					Element msgIdNode = (Element) grpHdrNode.getElementsByTagName("MsgId").item(0);
					// MsgId and PmtInfId both receive the caller's ids. uploadFileToSFTP passes
					// the output file name without its extension for both.
					msgIdNode.setTextContent(customMsgId);

					Element pmtInfIdNode = (Element) pmtInfNode.getElementsByTagName("PmtInfId").item(0);
					pmtInfIdNode.setTextContent(customPmtInfId);
				}
			}
			// The output is written with indentation on. Its directory must already exist, since
			// nothing here creates it.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(consolidatedDocument);
			StreamResult result = new StreamResult(new File(outputFilePath));
			transformer.transform(source, result);

			System.out.println("Consolidated XML file has been created successfully!");
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in consolidateXMLs. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			throw new IOException(e);
		}

		// Archiving runs only after a successful write. The name left out of the archive move is
		// customMsgId plus .xml, matched exactly. The archive folder is named by the current hour,
		// yyyy-MM-dd-HH, so runs within one hour share a folder.
		moveFilesToArchive(inputFolderPath, generateArchiveFolderNameForScheduler(),
				new StringBuilder(String.valueOf(customMsgId)).append(".xml").toString());
		return consolidateXMLsResult;

	}

	/**
	 * Names the merged file with the current time as ddMMyyyyHHmmss (14 digits) plus .xml. Without
	 * the extension this name becomes MsgId and PmtInfId; with it, it becomes the
	 * bank_transfer_id.
	 */
	private static String generateConsolidatedXMLFileName() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
		String formattedDate = dateFormat.format(new Date());
		return new StringBuilder(String.valueOf(formattedDate)).append(".xml").toString();

	}

	/**
	 * Cuts at the last dot, so a.b.xml gives a.b. A name without a dot is returned whole.
	 */
	private static String getFileNameWithoutExtension(String fileName) {
		int lastDotIndex = fileName.lastIndexOf(".");
		if (lastDotIndex != -1) {
			return fileName.substring(0, lastDotIndex);
		} else {
			return fileName; // If there's no extension, return the original name
		}
	}

	/**
	 * Moves each .xml file directly in filePath into filePath/archiveFolderName, creating that
	 * folder as needed. The template and consolidateXMLFileName are left out, matched
	 * case-sensitively, unlike the case-insensitive template check in consolidateXMLs. A
	 * same-named file already in the archive is overwritten. The first failed move throws
	 * IOException and leaves later files in place.
	 */
	private static void moveFilesToArchive(String filePath, String archiveFolderName, String consolidateXMLFileName)
			throws IOException {
		File archiveDir = new File(new StringBuilder(String.valueOf(filePath)).append(File.separator)
				.append(archiveFolderName).toString());
		if (!archiveDir.exists()) {
			archiveDir.mkdirs();
		}

		System.out.println(new StringBuilder("consolidateXMLFileName[").append(consolidateXMLFileName).append("]")
				.toString());

		// Filenames to be removed from the list
		String[] filenamesToRemove = { "UNS_HSBC_XML_Template.xml", consolidateXMLFileName };

		// Get all XML files in the directory
		File[] xmlFiles = new File(filePath).listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));

		// Convert the filenames to be removed into a list
		List<String> filenamesToRemoveList = Arrays.asList(filenamesToRemove);

		// Filter out the files with the specified names
		List<File> filteredFiles = new ArrayList<>();
		for (File file : xmlFiles) {
			if (!filenamesToRemoveList.contains(file.getName())) {
				filteredFiles.add(file);
			}
		}

		xmlFiles = filteredFiles.toArray(new File[0]);

		// Move each XML file to the archive directory
		if (xmlFiles != null) {
			for (File xmlFile : xmlFiles) {
				Path sourcePath = Paths.get(xmlFile.getAbsolutePath());
				Path destinationPath = Paths.get(
						new StringBuilder(String.valueOf(archiveDir.getAbsolutePath())).append(File.separator)
								.append(xmlFile.getName()).toString());
				Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static String generateArchiveFolderNameForScheduler() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");
		return dateFormat.format(new Date());

	}

	/**
	 * Walks directoryPath recursively and deletes every regular file last modified more than 14
	 * days (1,209,600,000 ms) before the scan. Names exactly equal to an entry in filesToIgnore
	 * are kept at any depth. Directories are kept even when emptied, and a failed delete is not
	 * reported. A missing path only prints an error.
	 */
	public static void deleteOldFiles(String directoryPath, String[] filesToIgnore) {
		File directory = new File(directoryPath);

		if (!directory.exists() || !directory.isDirectory()) {
			System.err.println(new StringBuilder("Invalid directory path: ").append(directoryPath).toString());
			return;
		}

		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}

		long currentTime = System.currentTimeMillis();
		long twoWeeksInMillis = TimeUnit.DAYS.toMillis(14);

		for (File file : files) {
			if (file.isDirectory()) {
				deleteOldFiles(file.getAbsolutePath(), filesToIgnore); // Recursively delete files in subdirectories
			} else {
				// Check if the current file should be ignored
				if (!shouldIgnore(file.getName(), filesToIgnore)) {
					// lastModified returns 0 for a file it cannot read, so such a file counts as
					// old and is deleted.
					long fileLastModified = file.lastModified();
					if (currentTime - fileLastModified > twoWeeksInMillis) {
						System.out
								.println(new StringBuilder("Deleting file: ").append(file.getAbsolutePath()).toString());
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Checks for an exact, case-sensitive name match. A null array throws NullPointerException.
	 */
	private static boolean shouldIgnore(String fileName, String[] filesToIgnore) {
		for (String ignore : filesToIgnore) {
			if (fileName.equals(ignore)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the outgoing cycle for one bank. It reads PAY_INT_ARGS, purges old files in
	 * bank_specific_folder/XML_files and merges the rest into TEMP_FOLDER. It then stamps the
	 * merged file name on the matching misc_payment rows and uploads the file to the SFTP root.
	 * The finally block always records a Payment Initiated status under the file name. Returns the
	 * uploader's result plus the file name, or the no-files message.
	 */
	public String uploadFileToSFTP(String bankCode, UserInfoBean userInfo) throws ITMException {
		String result = "";
		String tranID = "";
		String consolidatedXMLFileName = "";
		try {

			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS",
					new StringBuilder("BANK_CODE  = '").append(bankCode).append("'").toString(), userInfo.getTransDB());

			BaseLogger.log("3", null, null,
					new StringBuilder("Inside actionHandler generateXML.. payIntArgs[ ").append(payIntArgs)
							.append("]").toString());
			// Invalid JSON, or JSON that is not an object, throws here and ends in the outer
			// catch.
			JsonObject payIntArgsJSON = parseJsonString(payIntArgs);

			// consolidate all files from the local XML_files folder
			String localFolderPath = getValueFromJson(payIntArgsJSON, "bank_specific_folder");
			// A missing bank_specific_folder key gives null, so the path becomes the text null
			// followed by the separator and XML_files.
			localFolderPath = localFolderPath + File.separator + "XML_files";
			BaseLogger.log("3", null, null,
					new StringBuilder("Inside localFolderPath[ ").append(localFolderPath).append("]").toString());

			// Deleting old files in XML_files which are older than 2 weeks
			String[] filesToIgnore = { "UNS_HSBC_XML_Template.xml" };
			// The purge runs before the merge, so files older than 14 days are deleted instead of
			// sent.
			deleteOldFiles(localFolderPath, filesToIgnore);

			consolidatedXMLFileName = generateConsolidatedXMLFileName();
			String consolidatedXMLPath = CommonConstants.TEMP_FOLDER;

			String consolidateXMLsResult = CommonMethods.consolidateXMLs(localFolderPath, consolidatedXMLPath
					+ File.separator + consolidatedXMLFileName,
					CommonMethods.getFileNameWithoutExtension(consolidatedXMLFileName),
					CommonMethods.getFileNameWithoutExtension(consolidatedXMLFileName));
			BaseLogger.log("3", null, null, new StringBuilder("consolidatedXMLFileName[ ")
					.append(consolidatedXMLFileName).append("]").toString());

			// consolidateXMLs reports an empty folder by returning this text rather than throwing.
			// Returning here still runs the finally block, which records an error status for a
			// file that was never written.
			if (consolidateXMLsResult.equalsIgnoreCase("No XML files found in the specified directory.")) {
				result = "No XML files found in the specified directory.";
				return result;
			}

			BaseLogger.log("3", null, null, new StringBuilder("consolidatedXMLFileName + path[ ")
					.append(consolidatedXMLPath).append(File.separator).append(consolidatedXMLFileName).append("]")
					.toString());

			String[] transactionIds = {};

			try {
				// The InstrId values are read back from the merged file, so they cover every
				// transaction of every merged input.
				transactionIds = parseXmlForInstrIds(
						consolidatedXMLPath + File.separator + consolidatedXMLFileName);
				// Now you can iterate over the 'transactionIds' array
				for (String transactionId : transactionIds) {
					// tranID ends up as the last InstrId. The finally block uses it to read
					// TRAN_SER from BANKTRAN_LOG, so all transactions in the file are recorded
					// under one series.
					tranID = transactionId;

					System.out.println(new StringBuilder("transactionId: ").append(transactionId).toString());
				}
			} catch (Exception e) {
				BaseLogger.log("3", null, null, new StringBuilder("Exception in uploadSingleFile. [")
						.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
				// The exception is rethrown unchanged to the outer catch, which wraps it in
				// ITMException.
				throw e;
			}

			// The id is stamped before the upload, so rows carry it even if the upload then fails.
			// It includes .xml; processAcknowledgementFile adds .xml to OrgnlMsgId to find the row
			// again.
			updateBankTransferID(consolidatedXMLFileName, transactionIds, userInfo);

			result = new SFTPFileUploader(payIntArgsJSON).uploadSingleFile(
					consolidatedXMLPath + File.separator + consolidatedXMLFileName, "/");

			result += ", File Name: " + consolidatedXMLFileName;
			BaseLogger.log("3", null, null,
					new StringBuilder("result from sftpFileUploader.uploadSingleFile [ ").append(result)
							.append("]").toString());
			return result;
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in uploadSingleFile. [").append(result)
					.append("]").toString());
			throw new ITMException(e);
		} finally {
			// The status is recorded even after an exception. If parsing never ran, tranID is
			// empty and the BANKTRAN_LOG lookup uses an empty TRAN_NO. Failures in here are only
			// logged, so they do not replace an exception already thrown.
			UpdatePaymentStatus updatePaymentStatus = new UpdatePaymentStatus();

			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			String paymentTransXML1stStage = "";
			try {
				String refSer = dbAccessEJB.getDBColumnValue("BANKTRAN_LOG", "TRAN_SER",
						new StringBuilder("TRAN_NO  = '").append(tranID).append("'").toString(), userInfo.getTransDB());
				BaseLogger.log("3", null, null,
						new StringBuilder("Value of refSer... [").append(refSer).append("]").toString());
				// Success is detected by this substring in the uploader's result. Any other text,
				// including the no-files message, is stored as Error followed directly by the
				// result.
				if (result.contains("File uploaded successfully")) {
					paymentTransXML1stStage = updatePaymentStatus.getTransXML(consolidatedXMLFileName, refSer,
							"Payment Initiated", "File Uploaded to Bank's SFTP Server", "");
				} else {
					paymentTransXML1stStage = updatePaymentStatus.getTransXML(consolidatedXMLFileName, refSer,
							"Payment Initiated", new StringBuilder("Error").append(result).toString(), "");
				}
				updatePaymentStatus.updatePaymentStatus(paymentTransXML1stStage, userInfo);
			} catch (Exception e) {
				BaseLogger.log("3", null, null, new StringBuilder("Exception in uploadFileToSFTP. [")
						.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			}

		}
	}

	/**
	 * Sets bank_transfer_id on every misc_payment row whose TRAN_ID is in transactionIds, with a
	 * single statement and an explicit commit. An SQLException rolls back and is rethrown; close
	 * failures are only printed.
	 */
	public void updateBankTransferID(String bankTransferId, String[] transactionIds, UserInfoBean userInfo)
			throws SQLException {
		Connection connection = null;
		PreparedStatement psmt = null;
		ConnDriver connDriver = new ConnDriver();
		String transDB = userInfo.getTransDB();
		try {
			connection = connDriver.getConnectDB(transDB);
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in uploadFileToSFTP. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}
		// Three ids build IN (?, ?, ?). Parameter 1 holds the transfer id and the ids fill
		// parameters 2 to 4.
		String sql = "UPDATE misc_payment SET bank_transfer_id = ? WHERE TRAN_ID IN (";

		// Generate the placeholder string for the SQL statement based on the number of
		// transaction IDs
		for (int i = 0; i < transactionIds.length; i++) {
			sql += (i == 0 ? "?" : ", ?");
		}
		sql += ")";

		try {
			psmt = connection.prepareStatement(sql);
			psmt.setString(1, bankTransferId);

			// Set values for transaction IDs dynamically
			for (int i = 0; i < transactionIds.length; i++) {
				psmt.setString(i + 2, transactionIds[i]); // first placeholder holds bankTransferId
			}

			int rowsAffected = psmt.executeUpdate();
			System.out.println(new StringBuilder("Rows affected: ").append(rowsAffected).toString());

			connection.commit(); // Commit the transaction
		} catch (SQLException e) {
			if (connection != null) {
				try {
					connection.rollback(); // Rollback the transaction in case of error
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
					psmt = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the text of every InstrId element in document order. The factory is namespace-aware
	 * and the lookup uses the * wildcard, so any namespace matches. Duplicates are kept, a file
	 * with none gives an empty array, and parse errors propagate.
	 */
	public static String[] parseXmlForInstrIds(String filePath) throws Exception {
		List<String> instrIdsList = new ArrayList<>();

		// Create a DocumentBuilderFactory
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true); // Enable namespace awareness

		// Create a DocumentBuilder
		DocumentBuilder builder = factory.newDocumentBuilder();

		// Parse the XML file
		Document document = builder.parse(new File(filePath));

		// Get all elements with the specified tag name
		NodeList nodeList = document.getElementsByTagNameNS("*", "InstrId");

		// Iterate over the nodes and extract the InstrId values
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);
			String instrId = element.getTextContent();
			instrIdsList.add(instrId);
		}

		// Convert the list to a string array
		String[] instrIdsArray = instrIdsList.toArray(new String[0]);

		return instrIdsArray;
	}

	/**
	 * Maps each TxInfAndSts OrgnlEndToEndId to a text block. The block holds a Status line, then
	 * for each StsRsnInf a numbered section with Reason Code and all AddtlInf texts on one
	 * space-separated line, and ends with --. ACSC with no reasons gives Status: ACSC, a newline
	 * and --. processAcknowledgementFile parses this layout back. Repeated ids keep the last
	 * block, and a missing OrgnlEndToEndId, TxSts or Cd ends the loop via the catch, returning the
	 * entries built so far.
	 */
	public static HashMap<String, String> Acknowledgement2Reader(String filePath) {
		HashMap<String, String> dataMap = new HashMap<>();

		try {
			// Parse the XML file
			File xmlFile = new File(filePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are disabled before the parse.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();

			NodeList txInfAndStsList = doc.getElementsByTagName("TxInfAndSts");

			for (int i = 0; i < txInfAndStsList.getLength(); i++) {
				Node txInfAndStsNode = txInfAndStsList.item(i);
				if (txInfAndStsNode.getNodeType() == Node.ELEMENT_NODE) {
					Element txInfAndStsElement = (Element) txInfAndStsNode;

					String endToEndId = txInfAndStsElement.getElementsByTagName("OrgnlEndToEndId").item(0)
							.getTextContent();
					String status = txInfAndStsElement.getElementsByTagName("TxSts").item(0).getTextContent();

					StringBuilder valueBuilder = new StringBuilder();
					valueBuilder.append("Status: ").append(status).append("\n");

					NodeList rsnInfList = txInfAndStsElement.getElementsByTagName("StsRsnInf");
					for (int j = 0; j < rsnInfList.getLength(); j++) {
						Node rsnInfNode = rsnInfList.item(j);
						if (rsnInfNode.getNodeType() == Node.ELEMENT_NODE) {
							Element rsnInfElement = (Element) rsnInfNode;

							String rsnCd = rsnInfElement.getElementsByTagName("Cd").item(0).getTextContent();
							NodeList addtlInfList = rsnInfElement.getElementsByTagName("AddtlInf");

							valueBuilder.append("\nStatus Information ").append(j + 1).append("\n");
							valueBuilder.append("Reason Code: ").append(rsnCd).append("\n");
							valueBuilder.append("Additional Information: ");
							for (int k = 0; k < addtlInfList.getLength(); k++) {
								valueBuilder.append(addtlInfList.item(k).getTextContent()).append(" ");
							}
							valueBuilder.append("\n");
						}
					}

					valueBuilder.append("--");
					dataMap.put(endToEndId, valueBuilder.toString());
				}
			}
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in Acknowledgement2Reader. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}

		return dataMap;
	}

	/**
	 * Parses returnXML and, for each error element, appends a Message From calledFrom line and a
	 * Description line. If an error element lacks message or description, or the XML does not
	 * parse, the failure is logged and the text built so far is returned. With no error elements
	 * the result is an empty string.
	 */
	public static String getErrorStrFromRetString(String returnXML, String calledFrom) {

		StringBuilder errorStr = new StringBuilder();
		try {
			// Create a DocumentBuilder
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Parse the XML string
			Document document = builder.parse(new ByteArrayInputStream(returnXML.getBytes()));

			// Get the error elements
			NodeList errorList = document.getElementsByTagName("error");

			// Iterate over the error elements
			for (int i = 0; i < errorList.getLength(); i++) {
				Node errorNode = errorList.item(i);
				if (errorNode.getNodeType() == Node.ELEMENT_NODE) {
					Element errorElement = (Element) errorNode;

					// Extract the message and description values
					String message = errorElement.getElementsByTagName("message").item(0).getTextContent();
					String description = errorElement.getElementsByTagName("description").item(0).getTextContent();

					errorStr.append("Message From ").append(calledFrom).append(":").append(message).append("\n");
					errorStr.append("Description: ").append(description).append("\n");
				} else {
					return new StringBuilder(String.valueOf(calledFrom)).append(" Transaction is Saved.").toString();
				}
			}
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in getErrorStrFromRetString. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}

		return errorStr.toString();
	}

	/**
	 * Runs the incoming cycle for one bank. It can download the SFTP root into a fixed subfolder
	 * of TEMP_FOLDER, then moveFiles splits that folder into UTR and Acknowledgement Files.
	 * Acknowledgements are processed next, and finally the recorded CSV's UTR values are applied
	 * and the CSV is archived. Any exception is logged and rethrown as ITMException.
	 */
	public void downloadFileFromSFTPandProcess(String bankCode, UserInfoBean userInfo) throws Exception {
		try {

			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS",
					new StringBuilder("BANK_CODE  = '").append(bankCode).append("'").toString(), userInfo.getTransDB());

			BaseLogger.log("3", null, null,
					new StringBuilder("Inside actionHandler generateXML.. payIntArgs[ ").append(payIntArgs)
							.append("]").toString());
			JsonObject payIntArgsJSON = parseJsonString(payIntArgs);

			// string variable for folderPath string
			String localFolderPath = CommonConstants.TEMP_FOLDER;
			localFolderPath = localFolderPath + File.separator + "From HSBC";
			BaseLogger.log("3", null, null,
					new StringBuilder("Inside downloadFile localFolderPathsss [").append(localFolderPath).append("]")
							.toString());

			// download files from SFTP only when local_folder = N
			String isLocalFolder = getValueFromJson(payIntArgsJSON, "local_folder");
			BaseLogger.log("3", null, null,
					new StringBuilder("Inside downloadFile isLocalFolder [").append(isLocalFolder).append("]")
							.toString());
			// Only N triggers a download; any other value processes whatever is already in the
			// local folder. A missing key gives null.
			if (isLocalFolder.equalsIgnoreCase("N")) {
				BaseLogger.log("3", null, null, "Inside local folder = N");
				SFTPFileDownloader sftpFileDownloader = new SFTPFileDownloader(payIntArgsJSON);
				// Downloads into the same folder whose files moveFiles sorts next.
				sftpFileDownloader.downloadFolder("/", localFolderPath);
			}

			// call method to seprate and move file in respective folders
			moveFiles(localFolderPath);

			// call method to process 1st and 2nd acknowledgement
			String acknowledgmentFolderPath = localFolderPath + File.separator + "Acknowledgement Files";
			processAcknowledgementFiles(acknowledgmentFolderPath, userInfo);

			// update utr value in misc_payment using csv file if it is present
			if (isUTRPresent) {
				// The flag and the file name were set by moveFiles earlier in this same call.
				System.out.println("Inside yes UTR is present");
				String csvFilePath = localFolderPath + File.separator + "UTR" + File.separator + UTRFileName;
				System.out.println(new StringBuilder("CSV FILE PATH: [").append(csvFilePath).append("]").toString());
				UpdateUTR updateUTR = new UpdateUTR();
				updateUTR.readUTRCsvAndUpdateUTR(csvFilePath, "Customer Reference Number", "Bank Ref no", "Value Date",
						userInfo);
				moveFileToArchive(csvFilePath,
						localFolderPath + File.separator + "UTR" + File.separator + "Archive");
				// The flag is reset only on success. If the UTR update throws, it stays true until
				// a later run in this class loader resets it.
				isUTRPresent = false;
			}

		} catch (Exception e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			throw new ITMException(e);

		}
	}

	/**
	 * Sorts the files directly in filePath: each .csv in any case goes to UTR, every other file to
	 * Acknowledgement Files, both created if missing. Subfolders, including those two, stay put
	 * because only isFile entries move. Each CSV sets isUTRPresent and overwrites UTRFileName, so
	 * with several CSVs the last one listed is the one processed later, although all are moved. A
	 * missing directory only prints a message.
	 */
	public static void moveFiles(String filePath) throws ITMException {
		System.out.println(new StringBuilder("Inside moveFile method: [").append(filePath).append("]").toString());
		try {
			// Specify the directory path where the files are located
			File directory = new File(filePath);

			// Check if the directory exists
			if (!directory.isDirectory()) {
				System.out.println("Invalid directory path.");
				return;
			}

			// Create the UTR directory if it doesn't exist
			File utrDirectory = new File(directory, "UTR");
			createDirectoryIfNotExists(utrDirectory);

			// Create the "Acknowledgement Files" directory if it doesn't exist
			File ackDirectory = new File(directory, "Acknowledgement Files");
			createDirectoryIfNotExists(ackDirectory);

			// Get a list of all files in the directory
			File[] files = directory.listFiles();

			// Check if there are files in the directory
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						// Check if file name ends with ".csv"
						if (file.getName().toLowerCase().endsWith(".csv")) {
							// Move the CSV file to the UTR directory
							isUTRPresent = true;
							UTRFileName = file.getName();
							// Move failures are logged inside moveFile and not rethrown, so the
							// flag can be set for a CSV that stayed where it was.
							moveFile(file, utrDirectory);
						} else {
							// Move other files to the "Acknowledgement Files" directory
							moveFile(file, ackDirectory);
						}
					}
				}
			}
		} catch (Exception e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			throw new ITMException(e);
		}
	}

	/**
	 * Moves the file into destinationDirectory under the same name, replacing any file already
	 * there. Every failure is logged and never rethrown.
	 */
	private static void moveFile(File sourceFile, File destinationDirectory) {
		try {
			Path destinationPath = new File(destinationDirectory, sourceFile.getName()).toPath();
			Files.move(sourceFile.toPath(), destinationPath, StandardCopyOption.REPLACE_EXISTING);
			System.out.println(new StringBuilder("Moved ").append(sourceFile.getName()).append(" to ")
					.append(destinationPath).toString());
		} catch (FileAlreadyExistsException e) {
			System.out.println(new StringBuilder("File already exists in the destination directory: ")
					.append(sourceFile.getName()).toString());

			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		} catch (IOException e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		} catch (Exception e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}

	}

	/**
	 * Creates only the last path element, so a missing parent makes createDirectory fail. That
	 * failure, like a directory created by someone else between the check and the call, is only
	 * logged.
	 */
	private static void createDirectoryIfNotExists(File directory) {
		if (!directory.exists()) {
			try {
				Files.createDirectory(directory.toPath());
				System.out.println(new StringBuilder(String.valueOf(directory.getName())).append(" directory created.")
						.toString());
			} catch (IOException e) {
				BaseLogger.log("3", null, null, new StringBuilder("Exception createDirectoryIfNotExists. [")
						.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			} catch (Exception e) {
				BaseLogger.log("3", null, null, new StringBuilder("Exception createDirectoryIfNotExists. [")
						.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			}
		}
	}

	/**
	 * Calls processAcknowledgementFile for each regular file directly in ackDirectoryPath, after
	 * creating Archive beside them. Subfolders such as Archive and ackFailLog are skipped by the
	 * isFile check. The catch sits outside the loop, so one file's exception stops the rest of
	 * this run and is only logged.
	 */
	public void processAcknowledgementFiles(String ackDirectoryPath, UserInfoBean userInfo) throws Exception {

		System.out.println(new StringBuilder("Inside processAcknowledgementFiles [").append(ackDirectoryPath)
				.append("]").toString());
		try {
			// Specify the directory path where the files are located
			File ackDirectory = new File(ackDirectoryPath);

			// Check if the directory exists
			if (!ackDirectory.isDirectory()) {
				System.out.println("Invalid Acknowledgement Files directory path.");
				return;
			}

			// Create the "Archive" directory if it doesn't exist
			File archiveDirectory = new File(ackDirectory, "Archive");
			createDirectoryIfNotExists(archiveDirectory);

			// Get a list of all files in the "Acknowledgement Files" directory
			File[] files = ackDirectory.listFiles();

			// Check if there are files in the directory
			if (files != null) {
				System.out.println(new StringBuilder("Inside files gsb [").append(files.toString()).append("]")
						.toString());
				for (File file : files) {

					System.out.println(new StringBuilder("Inside for loop gsb [").append(file.getAbsolutePath())
							.append("]").toString());
					if (file.isFile()) {
						System.out.println(new StringBuilder("Inside file.isFile() gsb [")
								.append(file.getAbsolutePath()).append("]").toString());
						// Process the acknowledgement file
						processAcknowledgementFile(file, archiveDirectory, userInfo);
					}
				}
			}
		} catch (Exception e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}
	}

	/**
	 * The type is the first four characters of the name before its first dot. ACK1 reads the
	 * group-level OrgnlMsgId and GrpSts; on RJCT it cancels the payment, mails the bank's notify
	 * address, and then records the status. ACK2 walks each transaction status returned by
	 * Acknowledgement2Reader. Files of any other type are not processed, and every file is moved
	 * to Archive at the end.
	 */
	private void processAcknowledgementFile(File file, File archiveDirectory, UserInfoBean userInfo)
			throws Exception {
		System.out
				.println(new StringBuilder("Inside processAcknowledgementFile file[").append(file.getAbsolutePath())
						.append("]").toString());
		// Extract the acknowledgement type and payment ID from the file name
		String fileName = file.getName();
		String ackType = getAckType(fileName).trim();
		String paymentId = getPaymentId(fileName); // third dot-separated part of the file name

		if ("ACK1".equals(ackType)) {
			// OrgnlMsgId carries the MsgId sent in the merged file, which is that file's name
			// without .xml.
			String IDFrom1stAcknowledgement = "";
			String grpStsFrom1stAcknowledgement = "";
			String addlInfFrom1stAcknowledgement = "";
			String transResult = "";
			// Get the original message id
			IDFrom1stAcknowledgement = getAcknowledgmentTagValue(file.getAbsolutePath(), "OrgnlMsgId", "");
			BaseLogger.log("3", null, null,
					new StringBuilder("idFrom1stAcknowledgement[").append(IDFrom1stAcknowledgement)
							.append("]").toString());

			grpStsFrom1stAcknowledgement = getAcknowledgmentTagValue(file.getAbsolutePath(), "GrpSts", "");

			BaseLogger.log("3", null, null,
					new StringBuilder("grpStsFrom1stAcknowledgement[")
							.append(grpStsFrom1stAcknowledgement).append("]").toString());

			// GrpSts is compared ignoring case, and only RJCT triggers cancellation. Every status,
			// accepted or not, is recorded by updatePaymentStatus1stAck below.
			if (grpStsFrom1stAcknowledgement.equalsIgnoreCase("RJCT")) {
				try {
					// addlInfFrom1stAcknowledgment contain reason for reject
					BaseLogger.log("3", null, null,
							new StringBuilder("Inside reject [").append(grpStsFrom1stAcknowledgement)
									.append("]").toString());
					// The first AddtlInf anywhere in the file is taken as the rejection reason
					// used in the mail body.
					addlInfFrom1stAcknowledgement = getAcknowledgmentTagValue(file.getAbsolutePath(),
							"AddtlInf", "");
					BaseLogger.log("3", null, null,
							new StringBuilder("addlInfFrom1stAcknowledgement[")
									.append(addlInfFrom1stAcknowledgement).append("]").toString());
					PaymentCancellation paymentCancellation = new PaymentCancellation();

					String transXMLHeader = paymentCancellation
							.generateTransXMLForHeader(IDFrom1stAcknowledgement, userInfo);
					String transXMLDetail = paymentCancellation
							.generateTransXMLForDetail(IDFrom1stAcknowledgement, userInfo);
					transResult = paymentCancellation.paymentCancellation(transXMLHeader,
							transXMLDetail, userInfo);

					// Send email to the bank on rejection
					DBAccessEJB dbAccessEJB = new DBAccessEJB();
					// bank_transfer_id was stored as the file name with .xml, so the extension is
					// added back before looking up TRAN_ID. The first matching row is used.
					String bankTransferID = IDFrom1stAcknowledgement+ ".xml";
					String tranID = getTranIdByBankTransferId(bankTransferID, userInfo);
					BaseLogger.log("3", null, null,
							new StringBuilder("tranID gsb[").append(tranID).append("]").toString());
					String bankEmailID = getEventNotifyEmailFromBankMaster(tranID, userInfo);
					System.out.println(new StringBuilder("bankEmailID gsb[").append(bankEmailID).append("]").toString());
					HashMap<String, Object> mailFormatDetails = new HashMap<String, Object>();

					mailFormatDetails.put("SEND_TO", bankEmailID);
					mailFormatDetails.put("MAIL_SERVER", "192.168.137.1");
					mailFormatDetails.put("SUBJECT",
							new StringBuilder("Payment Cancellation for Payment ID:")
									.append(IDFrom1stAcknowledgement).toString());
					mailFormatDetails.put("BODY",
							new StringBuilder(
									"This mail is to inform that payment has been cancelled for Payment ID: ")
									.append(IDFrom1stAcknowledgement).append("\nReason: ")
									.append(addlInfFrom1stAcknowledgement).toString());
					EMail email = new EMail();
					// The sender is set from the MAIL_SERVER entry placed in the map above.
					email.setMailFrom(mailFormatDetails.get("MAIL_SERVER").toString());
					System.out
							.println(new StringBuilder("getMailFrom1....::").append(email.getMailFrom())
									.toString());

					String mailXMLStr = buildMailXMLStr(mailFormatDetails, userInfo);
					// The result of sendMail is only printed and does not affect the status
					// update.
					String emailStatus = email.sendMail(mailXMLStr, "ITM", userInfo);

					System.out.println(new StringBuilder("emailStatus....::").append(emailStatus).toString());
				} catch (Exception e) {
					// If cancellation or mailing fails, the file moves into ackFailLog beside it,
					// and its name and stack trace are appended to ACK1_parseFail.log. The status
					// update and the final archive move still run. Because the file has already
					// left, the archive move then only logs.
					e.printStackTrace();
					// Log the exception and the file name that caused the exception
					BaseLogger.log("3", null, null,
							new StringBuilder("Exception in processAcknowledgementFile. [")
									.append(E12GenericUtility.getStackTrace(e)).append("]")
									.toString());
					// Move the failing file to ackFailLog directory for analysis
					File ackFailLogDirectory = new File(file.getParent(), "ackFailLog");
					createDirectoryIfNotExists(ackFailLogDirectory);

					// Create a log file with details of the failure
					File logFile = new File(ackFailLogDirectory, "ACK1_parseFail.log");
					// The log is opened in append mode, so failures from earlier runs are kept.
					// Try-with-resources closes the writer.
					try (FileWriter logWriter = new FileWriter(logFile, true)) { // Note 'true' for append mode
						logWriter
								.write("File Name: " + file.getName() + System.lineSeparator());
						logWriter.write("Exception occurred: " + e.toString() + System.lineSeparator());
						logWriter.write(E12GenericUtility.getStackTrace(e)
								+ System.lineSeparator());
					}

					// Move the original file to ackFailLog directory
					File destinationFile = new File(ackFailLogDirectory, file.getName());

					// renameTo reports failure by returning false instead of throwing. The file
					// then stays in place and is archived below.
					if (file.renameTo(destinationFile)) {
						System.out.println(new StringBuilder("File moved to: ")
								.append(destinationFile.getAbsolutePath()).toString());
					} else {
						System.err.println(new StringBuilder("Failed to move the file to: ")
								.append(ackFailLogDirectory.getAbsolutePath()).toString());
					}
				}
			}

			// Runs for every ACK1, not only rejections. transResult is not passed, so the stored
			// status is GrpSts followed by a space.
			updatePaymentStatus1stAck(IDFrom1stAcknowledgement, grpStsFrom1stAcknowledgement,
					addlInfFrom1stAcknowledgement, "", userInfo);
		}

		else if ("ACK2".equals(ackType)) {
			String IDFrom2ndAcknowledgement = "";
			String txstsFrom2ndAcknowledgement = "";
			String transResult = "";
			String addlInfFrom2ndAcknowledgement = "";
			// Each map entry is one transaction keyed by its end-to-end id. That id serves
			// directly as the payment id for cancellation, mail lookup and status.
			HashMap<String, String> dataMap = Acknowledgement2Reader(file.getAbsolutePath());
			BaseLogger.log("3", null, null, new StringBuilder("dataMap gsb[").append(dataMap).append("]").toString());
			for (String endToEndId : dataMap.keySet()) {
				IDFrom2ndAcknowledgement = endToEndId;
				System.out.println(new StringBuilder("End to End ID: ").append(endToEndId).toString());
				String value = dataMap.get(endToEndId);

				// To find Status of 2nd Acknowledgement
				txstsFrom2ndAcknowledgement = value.split("\n")[0].split(": ")[1].trim();
				System.out.println(new StringBuilder("TxSts: ").append(txstsFrom2ndAcknowledgement).toString());

				// To find Additional Information of 2nd Acknowledgement
				String[] lines = value.split("\n");
				// Collects every Additional Information line, one per reason, each ended by a
				// newline.
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].startsWith("Additional Information: ")) {
						addlInfFrom2ndAcknowledgement += lines[i].substring("Additional Information: ".length())
								+ "\n";
					}
				}

				// RJCT, PDNG and PART are all treated as failures: the payment is cancelled and
				// the bank is mailed.
				if (txstsFrom2ndAcknowledgement.equalsIgnoreCase("RJCT")
						|| txstsFrom2ndAcknowledgement.equalsIgnoreCase("PDNG")
						|| txstsFrom2ndAcknowledgement.equalsIgnoreCase("PART")) {

					BaseLogger.log("3", null, null,
							new StringBuilder("Ack2 RJCT Case[").append(addlInfFrom2ndAcknowledgement)
									.append("]").toString());

					try {
						PaymentCancellation paymentCancellation = new PaymentCancellation();
						String transXMLHeader = paymentCancellation
								.generateTransXMLForHeader(IDFrom2ndAcknowledgement, userInfo);
						String transXMLDetail = paymentCancellation
								.generateTransXMLForDetail(IDFrom2ndAcknowledgement, userInfo);
						transResult = paymentCancellation.paymentCancellation(transXMLHeader,
								transXMLDetail, userInfo);

						// Send email to the bank on rejection
						String bankEmailID = getEventNotifyEmailFromBankMaster(
								IDFrom2ndAcknowledgement, userInfo);
						System.out.println(new StringBuilder("bankEmailID gsb[").append(bankEmailID).append("]").toString());
						HashMap<String, Object> mailFormatDetails = new HashMap<String, Object>();

						mailFormatDetails.put("SEND_TO", bankEmailID);
						mailFormatDetails.put("MAIL_SERVER", "192.168.137.1");
						mailFormatDetails.put("SUBJECT",
								new StringBuilder("Payment Cancellation for Payment ID:")
										.append(IDFrom2ndAcknowledgement).toString());
						mailFormatDetails.put("BODY",
								new StringBuilder(
										"This mail is to inform that payment has been cancelled for Payment ID: ")
										.append(IDFrom2ndAcknowledgement).append("\nReason: ")
										.append(addlInfFrom2ndAcknowledgement).toString());
						EMail email = new EMail();
						email.setMailFrom(mailFormatDetails.get("MAIL_SERVER").toString());
						System.out
								.println(new StringBuilder("getMailFrom1....::").append(email.getMailFrom())
										.toString());

						String mailXMLStr = buildMailXMLStr(mailFormatDetails, userInfo);
						String emailStatus = email.sendMail(mailXMLStr, "ITM", userInfo);

						System.out.println(new StringBuilder("emailStatus....::").append(emailStatus).toString());

					} catch (Exception e) {
						e.printStackTrace();
						BaseLogger.log("3", null, null,
								new StringBuilder("Exception. [")
										.append(E12GenericUtility.getStackTrace(e)).append("]")
										.toString());
					}
					// Runs even if cancellation or mailing failed, and includes transResult in the
					// stored status text. The reason buffer is cleared right after.
					updatePaymentStatus2ndAck(paymentId.trim(), IDFrom2ndAcknowledgement.trim(),
							txstsFrom2ndAcknowledgement.trim(), addlInfFrom2ndAcknowledgement.trim(),
							transResult.trim(), userInfo);
					addlInfFrom2ndAcknowledgement = "";
				} else if (txstsFrom2ndAcknowledgement.equalsIgnoreCase("ACCP")
						|| txstsFrom2ndAcknowledgement.equalsIgnoreCase("ACTC")
						|| txstsFrom2ndAcknowledgement.equalsIgnoreCase("ACSP")
						|| txstsFrom2ndAcknowledgement.equalsIgnoreCase("ACSC")
						|| txstsFrom2ndAcknowledgement.equalsIgnoreCase("ACWC")) {
					// ACCP, ACTC, ACSP, ACSC and ACWC are recorded with no reason text and no
					// cancellation result.
					updatePaymentStatus2ndAck(paymentId.trim(), IDFrom2ndAcknowledgement.trim(),
							txstsFrom2ndAcknowledgement.trim(), "", "", userInfo);
				} else {
					// Handle unsupported ACK2 status
					System.out.println(new StringBuilder("Unsupported acknowledgement type:[").append(ackType)
							.append("]").toString());
					// Other statuses are skipped for this transaction only. The printed message
					// shows the file type, not the status.
					continue;
				}
			}
		}

		// Move the processed file to the "Archive" directory
		moveFileToArchive(file, archiveDirectory);
	}

	/**
	 * Returns the first MISC_PAYMENT TRAN_ID whose BANK_TRANSFER_ID equals the given value, or
	 * empty when none matches. Database errors propagate, and all resources are closed in finally.
	 */
	private static String getTranIdByBankTransferId(String bankTransferID, UserInfoBean userInfo) throws Exception {
		String tranID = "";
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			connection = new ConnDriver().getConnectDB(userInfo.getTransDB());
			pstmt = connection.prepareStatement("SELECT TRAN_ID FROM MISC_PAYMENT WHERE BANK_TRANSFER_ID = ?");
			pstmt.setString(1, bankTransferID);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				tranID = E12GenericUtility.checkNull(rs.getString("TRAN_ID"));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		return tranID;
	}

	/**
	 * ACK1xyz.a.b.xml splits into ACK1xyz, a, b and xml, and returns ACK1. A first part shorter
	 * than four characters is returned whole, and a name starting with a dot gives an empty type.
	 */
	private static String getAckType(String fileName) {
		String[] parts = fileName.split("\\.");
		if (parts.length > 0) {
			return parts[0].substring(0, Math.min(4, parts[0].length()));
		}
		return "";
	}

	/**
	 * Returns the third dot-separated part, so A.B.C.xml gives C. Names with fewer than three
	 * parts return null.
	 */
	private static String getPaymentId(String fileName) {
		System.out.println(new StringBuilder("Inside getPaymentId fileName:[").append(fileName).append("]").toString());
		String[] parts = fileName.split("\\.");
		if (parts.length >= 3) {
			return parts[2]; // third part after splitting by "."
		}
		return null;
	}

	/**
	 * Records a 1st Acknowledgement Received stage for the payment IDFromAck1, with the status and
	 * transResult joined by a space. The series comes from TRANSETUP for window w_misc_pay, not
	 * from the payment itself. All errors are logged and swallowed, so the caller still archives
	 * the file.
	 */
	private void updatePaymentStatus1stAck(String IDFromAck1, String stsFromAck1, String addlInfAck1,
			String transResult, UserInfoBean userInfo) {
		stsFromAck1 = stsFromAck1 + " " + transResult;
		System.out.println(new StringBuilder("Inside updatePaymentStatus1stAck[: ").append(IDFromAck1)
				.append("] stsFromAck1 [").append(stsFromAck1).append("] addlInfAck2 [").append(addlInfAck1)
				.append("]").toString());

		UpdatePaymentStatus updatePaymentStatus = new UpdatePaymentStatus();

		DBAccessEJB dbAccessEJB = new DBAccessEJB();
		String refSer = "";
		try {
			refSer = dbAccessEJB.getDBColumnValue("TRANSETUP", "REF_SER",
					"TRAN_WINDOW  = 'w_misc_pay'", userInfo.getTransDB());
			BaseLogger.log("3", null, null,
					new StringBuilder("Value of refser... [").append(refSer).append("]").toString());

			String transXMLFor1stAcknowldgement = updatePaymentStatus.getTransXML(IDFromAck1, refSer,
					"1st Acknowledgement Received", stsFromAck1, addlInfAck1);
			updatePaymentStatus.updatePaymentStatus(transXMLFor1stAcknowldgement, userInfo);

		} catch (RemoteException | ITMException e) {
			BaseLogger.log("3", null, null,
					new StringBuilder("Exception in updatePaymentStatus1stAck. [")
							.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		} catch (Exception e) {
			BaseLogger.log("3", null, null,
					new StringBuilder("Exception in updatePaymentStatus1stAck. [")
							.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}
	}

	/**
	 * Works like updatePaymentStatus1stAck but for the 2nd Acknowledgement Received stage.
	 * paymentId, taken from the file name, is only printed and not stored.
	 */
	private void updatePaymentStatus2ndAck(String paymentId, String IDFromAck2, String stsFromAck2,
			String addlInfAck2, String transResult, UserInfoBean userInfo) {
		stsFromAck2 = stsFromAck2 + " " + transResult;
		System.out.println(new StringBuilder("Updating payment status for ACK2 with paymentId: ").append(paymentId)
				.toString());
		System.out.println(new StringBuilder("Inside updatePaymentStatus2ndAck IDFromAck2[: ").append(IDFromAck2)
				.append("] stsFromAck2 [").append(stsFromAck2).append("] addlInfAck2 [").append(addlInfAck2)
				.append("]").toString());

		UpdatePaymentStatus updatePaymentStatus = new UpdatePaymentStatus();

		DBAccessEJB dbAccessEJB = new DBAccessEJB();
		String refSer = "";
		try {
			refSer = dbAccessEJB.getDBColumnValue("TRANSETUP", "REF_SER",
					"TRAN_WINDOW  = 'w_misc_pay'", userInfo.getTransDB());
			BaseLogger.log("3", null, null,
					new StringBuilder("Value of refser... [").append(refSer).append("]").toString());

			String transXMLFor2ndAcknowldgement = updatePaymentStatus.getTransXML(IDFromAck2, refSer,
					"2nd Acknowledgement Received", stsFromAck2, addlInfAck2);
			updatePaymentStatus.updatePaymentStatus(transXMLFor2ndAcknowldgement, userInfo);

		} catch (RemoteException | ITMException e) {
			BaseLogger.log("3", null, null,
					new StringBuilder("Exception in updatePaymentStatus2ndAck. [")
							.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		} catch (Exception e) {
			BaseLogger.log("3", null, null,
					new StringBuilder("Exception in updatePaymentStatus2ndAck. [")
							.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}

	}

	/**
	 * Parses the file with external entities disabled and looks up tagName. With an empty
	 * parentTagName it returns the text of the first tagName anywhere; otherwise, of the first
	 * tagName under the first parentTagName that contains one. No match returns null, while a
	 * parse error or a null parentTagName returns empty, so callers can see either.
	 */
	public static String getAcknowledgmentTagValue(String filePath, String tagName, String parentTagName) {
		String result = "";
		BaseLogger.log("3", null, null,
				new StringBuilder("Inside checkFirstAcknowledgement method filePath [").append(filePath).append("]")
						.toString());
		BaseLogger.log("3", null, null,
				new StringBuilder("Inside checkFirstAcknowledgement method tagName [").append(tagName).append("]")
						.toString());

		try {
			// Create a DocumentBuilderFactory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Create a DocumentBuilder
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Parse the XML file
			Document document = builder.parse(new File(filePath));
			BaseLogger.log("3", null, null, new StringBuilder("Acknowledgement document:[")
					.append(E12GenericUtility.documentToString(document)).append("]").toString());

			// Get the tag value from the document
			if (parentTagName.equalsIgnoreCase("")) {
				result = getElementValueByTagName(document, tagName);
			} else {
				// Get the root element of the document
				Element rootElement = document.getDocumentElement();

				// Print the root element name
				System.out.println(new StringBuilder("Root Element gsb: ")
						.append(document.getDocumentElement().getTagName()).toString());
				result = getElementValue(rootElement, parentTagName, tagName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", null, null, new StringBuilder("Exception. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}

		BaseLogger.log("3", null, null,
				new StringBuilder("result from getAcknowledgmentTagValue:[").append(result).append("]").toString());
		return result;
	}

	// Method to get the value of an element by tag name
	private static String getElementValueByTagName(Document document, String tagName) {
		NodeList nodeList = document.getElementsByTagName(tagName);
		if (nodeList.getLength() > 0) {
			Element element = (Element) nodeList.item(0);
			return element.getTextContent();
		}
		return null;
	}

	// Method to get the value of an element with a specific parent
	private static String getElementValue(Element parentElement, String parentTagName, String tagName) {
		// Returns on the first match found, so later parents are searched only while earlier ones
		// hold no tagName element.
		NodeList parentNodes = parentElement.getElementsByTagName(parentTagName);
		for (int i = 0; i < parentNodes.getLength(); i++) {
			Element parent = (Element) parentNodes.item(i);
			NodeList nodeList = parent.getElementsByTagName(tagName);
			for (int j = 0; j < nodeList.getLength(); j++) {
				Element element = (Element) nodeList.item(j);
				return element.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Moves the file into archiveDirectory, into a subfolder named with today's date as dd-MMM-yy,
	 * created when missing. A same-named file there is overwritten. A failed move is logged and
	 * not rethrown, and the month abbreviation follows the default locale.
	 */
	private static void moveFileToArchive(File sourceFile, File archiveDirectory) {
		System.out.println(
				new StringBuilder("Inside moveFileToArchive sourceFile [").append(sourceFile.getAbsolutePath())
						.append("]  archiveDirectory [")
						.append(archiveDirectory.getAbsolutePath()).append("]").toString());
		try {
			// Create a folder with current date in the format dd-MMM-yy
			DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yy");
			String dateFolderName = dateFormat.format(new Date());
			File dateFolder = new File(archiveDirectory, dateFolderName);
			createDirectoryIfNotExists(dateFolder);

			// Move the file to the date folder inside the archive directory
			Path destinationPath = new File(dateFolder, sourceFile.getName()).toPath();
			Files.move(sourceFile.toPath(), destinationPath, StandardCopyOption.REPLACE_EXISTING);
			System.out.println(new StringBuilder("Moved ").append(sourceFile.getName()).append(" to ")
					.append(destinationPath).toString());
		} catch (IOException e) {
			BaseLogger.log("3", null, null, new StringBuilder("Exception in moveFileToArchive. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
		}
	}

	/**
	 * Returns the name of the most recently modified regular file in utrFolderPath whose name
	 * contains date, or null if none does or the path is not a directory. Matching is a plain
	 * substring test, so date must use the same format as the file names.
	 */
	public static String findUTRFileForDate(String utrFolderPath, String date) {
		System.out.println(new StringBuilder("Inside findUTRFileForDate [").append(utrFolderPath).append("]  Date [")
				.append(date).append("]").toString());
		File utrDirectory = new File(utrFolderPath);
		if (!utrDirectory.isDirectory()) {
			System.out.println("Invalid UTR directory path.");
			return null;
		}

		File[] files = utrDirectory.listFiles();
		if (files != null) {
			return Arrays.stream(files).filter(file -> file.isFile() && file.getName().contains(date))
					.max(Comparator.comparing(File::lastModified)).map(File::getName).orElse(null);
		}
		return null;
	}

	/**
	 * Moves the file into archiveFolderPath under its own name, creating that folder if missing
	 * and replacing any existing file. Failures are logged and printed, not rethrown.
	 * downloadFileFromSFTPandProcess uses it to move the applied CSV into UTR/Archive.
	 */
	public static void moveFileToArchive(String sourceFilePath, String archiveFolderPath) {
		System.out.println(new StringBuilder("Inside moveFileToArchive [").append(sourceFilePath)
				.append("]  archiveFolderPath [").append(archiveFolderPath).append("]").toString());
		try {
			Path sourcePath = Paths.get(sourceFilePath);
			Path archivePath = Paths.get(archiveFolderPath, sourcePath.getFileName().toString());

			// Ensure the archive directory exists
			createDirectoryIfNotExists(new File(archiveFolderPath));

			// Move the file
			Files.move(sourcePath, archivePath, StandardCopyOption.REPLACE_EXISTING);
			System.out.println(new StringBuilder("Moved ").append(sourcePath.getFileName()).append(" to ")
					.append(archivePath).toString());
		} catch (FileAlreadyExistsException e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception in moveFileToArchive. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			System.out.println(new StringBuilder("File already exists in the destination directory: ")
					.append(e.getFile()).toString());
		} catch (IOException e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception in moveFileToArchive. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			e.printStackTrace();
		} catch (Exception e) {

			BaseLogger.log("3", null, null, new StringBuilder("Exception in moveFileToArchive. [")
					.append(E12GenericUtility.getStackTrace(e)).append("]").toString());
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the mail details in the ROOT XML passed to EMail.sendMail. SEND_TO, BODY and SUBJECT
	 * must be present, since toString on a missing one throws before the try; COPY_TO and
	 * BLIND_COPY default to empty. Only the body sits in CDATA, and TO_ADD gets a trailing space
	 * after the address. OBJ_NAME, REF_ID and FORMAT_CODE stay empty and LINE_NO is 1.
	 */
	private String buildMailXMLStr(HashMap<String, Object> mailFormatDetails, UserInfoBean userInfo) {
		BaseLogger.log("2", null, null,
				"Emailscheduler buildMailXMLStr calling-----------------");
		String mailXMLStr = "";
		String emailID = mailFormatDetails.get("SEND_TO").toString();
		BaseLogger.log("3", null, null,
				new StringBuilder("emailID [").append(emailID).append("]").toString());
		String body = mailFormatDetails.get("BODY").toString();
		BaseLogger.log("3", null, null,
				new StringBuilder("body [").append(body).append("]").toString());
		String formatCode = "";
		String subject = mailFormatDetails.get("SUBJECT").toString();
		BaseLogger.log("3", null, null,
				new StringBuilder("system [").append(subject).append("]").toString());
		String objName = "";
		String workDateApp = "";

		try {
			BaseLogger.log("2", null, null,
					"Inside try block method: buildMailXMLStr ---");
			mailXMLStr = new StringBuilder("<ROOT><TRANS_INFO><OBJ_NAME>").append(objName).append("</OBJ_NAME>")
					.append("<REF_SER></REF_SER><REF_ID>").append(workDateApp)
					.append("</REF_ID><LINE_NO>1</LINE_NO></TRANS_INFO>")
					.append("<EMAIL_TYPE></EMAIL_TYPE><ENTITY_CODE></ENTITY_CODE>").append("<FORMAT_CODE>")
					.append(formatCode).append("</FORMAT_CODE>").append("<LINK_ADDR></LINK_ADDR>")
					.append("<TO_ADD>").append(emailID).append(" </TO_ADD>").append("<CC_ADD>")
					.append(mailFormatDetails.getOrDefault("COPY_TO", "")).append("</CC_ADD>").append("<BCC_ADD>")
					.append(mailFormatDetails.getOrDefault("BLIND_COPY", "")).append("</BCC_ADD>").append("<BODY_TEXT><![CDATA[")
					.append(body).append("]]></BODY_TEXT>").append("<SUBJECT>").append(mailFormatDetails.get("SUBJECT"))
					.append("</SUBJECT>").append("</ROOT>").toString();

			System.out.println(new StringBuilder("mailXMLStr....::").append(mailXMLStr).toString());
		} catch (Exception e) {
			BaseLogger.log("0", null, null,
					new StringBuilder("Exception from buildMailXMLStr [").append(subject).append("]").toString());
			e.printStackTrace();
		}
		return mailXMLStr;
	}

	/**
	 * Lists the names, not paths, of entries in filePath ending in lowercase .csv. Unlike
	 * moveFiles, the check is case-sensitive, and it includes directories with such names. A
	 * missing or non-directory path throws IllegalArgumentException.
	 */
	public List<String> getFileNames(String filePath) throws IOException {
		System.out.println(
				new StringBuilder("Inside getFileNames method filePath: [").append(filePath).append("]").toString());
		List<String> fileNames = new ArrayList<>();
		Path path = Paths.get(filePath);

		if (Files.exists(path) && Files.isDirectory(path)) {
			try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
				for (Path p : directoryStream) {
					if (p.toString().endsWith(".csv")) {
						fileNames.add(p.getFileName().toString());
					}
				}
			}
		} else {
			throw new IllegalArgumentException("The provided file path does not exist or is not a directory.");
		}

		return fileNames;
	}

}
