/*
 * Handles a POST that uploads a bank's payment XML to SFTP through CommonMethods and answers with
 * a JSON message. The upload result string drives the rest of the flow. Unless it is the fixed
 * no-files message, a file name is cut from its tail, and the bank's PAY_INT_ARGS JSON is read
 * from the BANK table to find the bank-specific folder. A dated log file path is then built under
 * that folder's Log subfolder. logServletCall appends one line to that file with the caller's IP,
 * login code and file name.
 */
package ibase.bankIntegration.unsHsbc.servlet;

import ibase.bankIntegration.CommonMethods;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.json.JsonObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessPaymentServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	UserInfoBean userInfoGlobal = new UserInfoBean();

	E12GenericUtility genericUtility = new E12GenericUtility();

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			
			throws ServletException, IOException {
		BaseLogger.log("3", null, null, "Inside the ProcessPaymentServlet => ");
		HttpSession session = request.getSession();
        // The session's user bean supplies the transaction database for the BANK query and the
        // login code for the log line.
        UserInfoBean userInfo = (UserInfoBean) session.getAttribute("USER_INFO");


		BaseLogger.log("3", null, null, "Inside the ProcessPaymentServlet => [" + userInfo + "]");
		String bankCode = request.getParameter("BANK_CODE");
		BaseLogger.log("3", null, null, "Inside the ProcessPaymentServlet => bankCode[" + bankCode + "]");

		// Set response type as JSON
		response.setContentType("application/json");
		JSONObject jsonResponse = new JSONObject();
		CommonMethods commonMethods = new CommonMethods();
        String uploadFileToSFTPresult="";
		try {
			 // On ITMException the result becomes "Error: " plus the message, so the request still
			 // gets a JSON reply instead of failing.
			 uploadFileToSFTPresult = commonMethods.uploadFileToSFTP(bankCode, userInfo);
		} catch (ITMException itmE) {
			BaseLogger.log("3", null, null,
					"Exception in uploadSingleFile. [" + E12GenericUtility.getStackTrace(itmE) + "]");
			uploadFileToSFTPresult = "Error: " + itmE.getMessage();


		}

		BaseLogger.log("3", null, null,
				"Inside the ProcessPaymentServlet => uploadFileToSFTPresult[" + uploadFileToSFTPresult + "]");
		String logFileName = "";
		String fileName = "";
		// Any result except this exact message, ignoring case, is read as naming an uploaded file.
		// When the upload throws, the result is its error and this name is the error's last part.
		if (!uploadFileToSFTPresult.equalsIgnoreCase("No XML files found in the specified directory.")) {
			// The file name follows the last ": " in the upload result
			 fileName = uploadFileToSFTPresult.substring(uploadFileToSFTPresult.lastIndexOf(":") + 2);
			// For example, "Uploaded: pay_01.xml" has its last colon at index 8, so the substring
			// from 10 gives "pay_01.xml".
			System.out.println("Filename: " + fileName);
			DBAccessEJB dbAccessEJB = new DBAccessEJB();
			String payIntArgs = "";
			try {
				// Doubling single quotes keeps a bank code containing an apostrophe inside the SQL
				// literal, and String.valueOf turns a null code into the text "null".
				payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS",
						"BANK_CODE  = '" + String.valueOf(bankCode).replace("'", "''") + "'",
						userInfo.getTransDB());
			} catch (RemoteException | ITMException e1) {
				e1.printStackTrace();
			}

			BaseLogger.log("3", null, null,"Inside actionHandler generateXML.. payIntArgs[ "+payIntArgs+"]");
	        
			JsonObject payIntArgsJSON = CommonMethods.parseJsonString(payIntArgs);

			// A yyyyMMdd stamp gives one log file per day, which later calls append to.
			String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
			String localFolderPath = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_folder");
			String logFilePath = localFolderPath + File.separator + "Log";
			File logDirectory = new File(logFilePath);
			if (!logDirectory.exists()) {
				// mkdirs also creates any missing parent folders of Log.
				logDirectory.mkdirs();
			}
			logFileName = logFilePath + File.separator + "logfile_" + timestamp + ".txt";

		} else {
			// In this branch the result becomes user-facing text, and logFileName and fileName
			// stay empty.
			uploadFileToSFTPresult = "There are no transactions to process.";

		}
		try {
			jsonResponse.put("message", "Processing result: " + uploadFileToSFTPresult);
			// Logging follows the put, so a JSONException skips the log line but the response is
			// still written.
			logServletCall(request,userInfo, logFileName, fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PrintWriter  out = response.getWriter();
		// The body is a single object of the form {"message":"Processing result: ..."}.
		out.print(jsonResponse.toString());
		
		out.flush();

	}

	// Helper method to log servlet call with current date and time
    private void logServletCall(HttpServletRequest request, UserInfoBean userInfo, String logFilePath, String consolidatedFileName) {
        // The writer opens in append mode, so earlier entries from the same day are kept.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFilePath, true))) {
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // Each call writes exactly one newline-terminated line, stamped with the local
            // date-time.
            writer.write(LocalDateTime.now() + " - JSP called from IP:" + request.getRemoteAddr() + " User Code: " + userInfo.getLoginCode() + " Consolidated XML File Name: " + consolidatedFileName + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	}
