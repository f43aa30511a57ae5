package ibase.bankIntegration;

import ibase.bankIntegration.unsHsbc.UNSHSBC;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Sends a miscellaneous payment to its bank's integration when the bank is flagged as integrated.
 * isIntegrated stores PAY_INT_SERVICE in the shared bankBean, and executeSystemEvent reads it
 * back, so both must run on the same instance in that order.
 */
public class BankIntegration extends ActionHandlerEJB {
	public String confirmfual(String tranID, String xtraParam, Connection conn)
			throws ITMException {
		String result = "";
		System.out.println(" Inside BankIntegration GSB confirm tranID [" + tranID + "] xtraParam [" + xtraParam + "]");
		E12GenericUtility genericUtility = new E12GenericUtility();
		ITMDBAccessEJB ibasConfirm = new ITMDBAccessEJB();
		DBAccessEJB dbAccess = new DBAccessEJB();
		String objName = genericUtility.getValueFromXTRA_PARAMS(xtraParam,"objName");
		BaseLogger.log("3", null, null,"Inside sendJSONData2UNS objName [" + objName + "]");

		// For follow-up action logs, resolve the actual object name and referenced transaction id
		try {
			// A follow-up action log id is swapped for the object and transaction it refers to.
			// OBJ_NAME is read first because the REF_ID lookup filters on the resolved name
			// together with the original log id.
			if (objName.equals("follow_up_actions_logs")) {
				objName = dbAccess.getDBColumnValue("FOLLOW_UP_ACTIONS_LOGS", "OBJ_NAME", " TRAN_ID = '"+ escapeSql(tranID) + "' ", getUserInfo().getTransDB());
				tranID = dbAccess.getDBColumnValue("FOLLOW_UP_ACTIONS_LOGS", "REF_ID", " OBJ_NAME = '" + escapeSql(objName)+ "' AND TRAN_ID = '" + escapeSql(tranID) + "' ",getUserInfo().getTransDB());
			}
		} catch (Exception e) {
			BaseLogger.log("3", null, null,"Exception in BankIntegration.confirmfual ["+ E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		}
		
		try {
			
			//1. Get the bank code from tranID
			String bankCode = getBankCodeFromTranID(tranID,getUserInfo());
			BaseLogger.log("3", getUserInfo(), null, "bankCode in [MiscPayConfirm]: [" + bankCode + "]");

			//2. Check whether bank is integrated or not
			Boolean isIntegrated = isIntegrated(bankCode,
					getUserInfo());
			BaseLogger.log("3", getUserInfo(), null,
					"isItegrated in [MiscPayConfirm]: [" + isIntegrated + "]");
			
			// A bank code that was not found is an empty string, so it reaches here as not
			// integrated.
			if (isIntegrated){
				//3.	If Integrated to BI.executeSystemEvent() method and execute it
				BaseLogger.log("3", getUserInfo(), null, "getUserInfo() [" + getUserInfo() + "]");
				BaseLogger.log("3", getUserInfo(), null, "Bank Integration is configured!");

				String executeSystemEventFromBIres = this.executeSystemEvent(tranID, getUserInfo(),xtraParam);

				BaseLogger.log("3", getUserInfo(), null,"testres in [MiscPayConfirm] " + executeSystemEventFromBIres);
				result = executeSystemEventFromBIres;

			}
			else{
				// STATUS 1 tells the caller the payment was not sent. No exception is thrown for
				// an unintegrated bank.
				result = "<ROOT><STATUS><![CDATA[1]]></STATUS><RESULT><![CDATA[Selected bank is not integrated. ]]></RESULT></ROOT>";
			}
			return result;
			
		} catch (Exception e) {

			BaseLogger.log("3", null, null,
					"Exception. [" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		}
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	BankBean bankBean = new BankBean();

	
	/**
	 * Returns true if any matching BANK row has IS_INTEGRATED equal to Y, in any letter case. With
	 * several rows, the last row's PAY_INT_SERVICE is the one kept. An error while querying is
	 * printed and rethrown as SQLException.
	 */
	public boolean isIntegrated(String bankCode, UserInfoBean userInfo)
			throws SQLException {

		boolean result = false;
		BaseLogger.log("3", null, null, "Inside isIntegrated method of BankIntegration class ...");

		Connection connection = null;
		PreparedStatement pstmt = null;

		ResultSet rs = null;
		try {
			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(userInfo.getTransDB());

			// Step - 1: Write the SQL query in String using user input params
			String isIntegratedSQL = "SELECT IS_INTEGRATED, PAY_INT_SERVICE FROM BANK WHERE BANK_CODE = ?";

			// Step - 2: Prepare the statement to be executed
			pstmt = connection.prepareStatement(isIntegratedSQL);
			pstmt.setString(1, bankCode);

			// Step - 3: Execute the statement
			rs = pstmt.executeQuery();
			while (rs.next()) {
				
				String isIntegrated = rs.getString("IS_INTEGRATED");
				String payIntService = rs.getString("PAY_INT_SERVICE");
				BaseLogger.log("3", null, null, "Inside isIntegrated method of BankIntegration class isIntegrated [" + isIntegrated + "]");
				BaseLogger.log("3", null, null, "Inside isIntegrated method of BankIntegration class payIntService [" + payIntService + "]");
				bankBean.setPayInitService(payIntService);
				
				if ("Y".equalsIgnoreCase(isIntegrated))
					result = true;
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			throw new SQLException(exp);

		}

		finally {

			// The statement and result set are only closed when a connection was obtained.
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
		return result;
	}
	
	/**
	 * Returns an empty string when MISC_PAYMENT has no row for the id; a failed query is rethrown
	 * as SQLException. With several rows, the last BANK_CODE read wins.
	 */
	public String getBankCodeFromTranID(String tranID, UserInfoBean userInfo)
			throws SQLException {

		String bankCode = "";
		BaseLogger.log("3", null, null, "Inside getBankCodeFromTranID method of BankIntegration class ...");

		Connection connection = null;
		PreparedStatement pstmt = null;

		ResultSet rs = null;
		try {
			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(userInfo.getTransDB());

			// Step - 1: Write the SQL query in String using user input params
			String getBankCodeSQL = "SELECT BANK_CODE FROM MISC_PAYMENT WHERE TRAN_ID = ?";

			// Step - 2: Prepare the statement to be executed
			pstmt = connection.prepareStatement(getBankCodeSQL);
			pstmt.setString(1, tranID);

			// Step - 3: Execute the statement
			rs = pstmt.executeQuery();
			while (rs.next()) {
				
				bankCode = rs.getString("BANK_CODE");
				BaseLogger.log("3", null, null, "Inside isIntegrated method of BankIntegration class bankCode [" + bankCode + "]");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
			throw new SQLException(exp);

		}

		finally {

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
		return bankCode;
	}
	
	/**
	 * Opens its own connection from the user's trans DB and closes it afterwards. The event code
	 * is only logged, and the call always goes to UNSHSBC.
	 */
	public String executeSystemEvent(String tranID, UserInfoBean userInfo,String xtraParams)throws Exception {
		
		BaseLogger.log("3", null, null, "Inside isIntegrated method of BankIntegration class tranID gsb [" + tranID + "]");
		String result = "";
		

		//get the event code from bankBean
		String eventCode = bankBean.getPayInitService();
		BaseLogger.log("3", null, null, "Inside executeSystemEvent method of BankIntegration class eventCode [" + eventCode + "]");
		
		Connection connection = null;

		try {
			ConnDriver connDriver = new ConnDriver();
			connection = connDriver.getConnectDB(userInfo.getTransDB());
			
			UNSHSBC unshsbc = new UNSHSBC();
			result = unshsbc.actionHandler(tranID, xtraParams, connection);	
			BaseLogger.log("3", null, null, "BI.executeSystemEvent result [" + result + "]");

		} catch (Exception e) {

			BaseLogger.log("3", null, null,	"Exception. [" + E12GenericUtility.getStackTrace(e) + "]");
			throw new ITMException(e);
		} finally {
			try {
				if(connection != null) {
					connection.close();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}
	
}
