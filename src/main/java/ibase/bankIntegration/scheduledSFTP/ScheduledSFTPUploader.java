package ibase.bankIntegration.scheduledSFTP;

import ibase.bankIntegration.CommonMethods;
import ibase.bankIntegration.unsHsbc.UNSHSBC;
import ibase.scheduler.utility.interfaces.Schedule;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.json.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A scheduler job that reconciles locally generated bank XML files against confirmed misc_payment
 * rows since the schedule's last run, regenerates the missing ones, and then uploads the folder
 * over SFTP.
 */
public class ScheduledSFTPUploader implements Schedule {
	
	E12GenericUtility e12GenericUtility = new E12GenericUtility();
	boolean bankCodeBool = false;
	String formattedTime = "";
	String bankCode = "";
	String scheduleId = "";
	UserInfoBean userInfoGlobal = new UserInfoBean();
	NodeList argNodeList = null; 

	/**
	 * Only schedule(String) does any work. This overload and schedulePriority return null without
	 * acting.
	 */
	@Override
	public String schedule(HashMap params) throws Exception {
		return null;
	}
	
	@Override
	public String schedule(String scheduleXml) throws Exception {
		BaseLogger.log("3", null, null, "ScheduledSFTPUploader gsb calling test 29-jan------------------");
		
		BaseLogger.log("3", null, null,"name::[ " + scheduleXml + " ]");
		
		Document schdulerInfoDocument = e12GenericUtility.parseString(scheduleXml);
		
		NodeList scheduleList = schdulerInfoDocument.getElementsByTagName("SCHEDULE");
	    if (scheduleList.getLength() > 0) {
	        // Only the first SCHEDULE element's id is read. If there is none, scheduleId keeps its
	        // previous value.
	        Element scheduleElement = (Element) scheduleList.item(0);
	        
	        // Extract the 'id' attribute value
	        String idValue = scheduleElement.getAttribute("id");
	        
	        // Assigning the idValue to the global variable scheduleId
	        this.scheduleId = idValue;
	        
	        System.out.println("scheduleId value:: " + idValue); 
	    }
		
		// This assumes a USERINFOXML element exists and has a child node. Otherwise the chained
		// item(0) calls throw a NullPointerException before any work is done.
		UserInfoBean userInfo = new UserInfoBean(e12GenericUtility.serializeDom(schdulerInfoDocument.getElementsByTagName("USERINFOXML").item(0).getChildNodes().item(0)));
		
		this.userInfoGlobal = userInfo; 
		
		argNodeList = schdulerInfoDocument.getElementsByTagName("ACTUALPARAMETER");
		Node childNode = null;
		
		//CHECKING FOR BANK_CODE PARAMETER 
		for (int i = 0; i < argNodeList.getLength(); i++) 
		{
			childNode = argNodeList.item(i);
			// Text and whitespace nodes between parameters are skipped.
			if(childNode.getNodeType() == Node.ELEMENT_NODE && childNode != null)
			{
				System.out.println("childNode gsb=["+childNode+"]");
				bankCodeBool = isParameterPresent(childNode, "BANK_CODE");
				
				if (bankCodeBool)
				{				
					if (childNode.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase("BANK_CODE"))
					{
						// Each matching BANK_CODE parameter overwrites the last, so the last one
						// wins. bankCode is an instance field, so without such a parameter it
						// keeps its value from an earlier call on the same instance, or stays "".
						bankCode = E12GenericUtility.checkNull(childNode.getFirstChild().getNodeValue());
						System.out.println("BankCode = [" + bankCode + "]");				
					}		
				}
			}
		}
		
		String uploadFileToSFTPResult = "";
		
		CommonMethods commonMethods = new CommonMethods(); 
		
		
		//FETCH BANK_SPECIFIC_FOLDER FROM PAY_INT_ARGS 
		DBAccessEJB dbAccessEJB = new DBAccessEJB(); 
		// Single quotes are doubled because bankCode is embedded in a SQL string literal rather
		// than bound as a parameter.
		String payIntArgs = dbAccessEJB.getDBColumnValue("BANK", "PAY_INT_ARGS", "BANK_CODE  = '" + bankCode.replace("'", "''") + "'", userInfo.getTransDB());
		BaseLogger.log("3", null, null, "Inside actionHandler generateXML.. payIntArgs[ " + payIntArgs + "]");
		
		JsonObject payIntArgsJSON = CommonMethods.parseJsonString(payIntArgs);
		String localFolderPath = CommonMethods.getValueFromJson(payIntArgsJSON, "bank_specific_folder");
		localFolderPath += File.separator + "XML_files";
		BaseLogger.log("3", null, null, "Inside localFolderPath[ " + localFolderPath + "]");
		
		// Count the number of XML files in the local folder
		int fileCount = 0;
	    File localFolder = new File(localFolderPath);
	    if (localFolder.exists() && localFolder.isDirectory()) 
	    {
	        File[] files = localFolder.listFiles((dir, name) -> name.endsWith(".xml"));
	        
	        if (files != null) {
	            // The count leaves out the template UNS_HSBC_XML_Template.xml that the folder holds,
	            // so it is the number of payment files. A missing folder leaves it at 0. Matching is
	            // case-sensitive, so names ending in ".XML" are not counted.
	            fileCount = files.length - 1;
	        }
	    }
	    BaseLogger.log("3", null, null, "Number of XML files in the local folder: " + fileCount);
	    
	    //Storing the current date time in formatedTime
		LocalDateTime currentTime = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		// This local variable shadows the field of the same name, which stays "". The pattern
		// matches the form Timestamp.valueOf accepts, and getConfirmedTransactionCount relies on
		// that when it parses the string.
		String formattedTime = currentTime.format(formatter);
		
		BaseLogger.log("3", null, null, "File uploaded at Time : " + formattedTime);
	    
		Timestamp startingTimestamp = getStartingTimestamp(scheduleId,userInfo);
		
		BaseLogger.log("3", null, null, "startingTimestampTime : " + startingTimestamp);
	    
    	// The count covers the range up to formattedTime, which has whole-second precision. The id
    	// lookup later uses currentTimestamp, which is taken afterwards with milliseconds, so its
    	// range can end slightly later.
    	int count = getConfirmedTransactionCount(scheduleId, userInfo, formattedTime);
    	
    	BaseLogger.log("3", null, null, "Trancasction confirm in misc_payment table Count: " + count);
	    
	    Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
	    
	    //If both local and confirmed transaction files count is same then directly Uploading the files to sftp
	    if(fileCount == count)
	    {
	    	uploadFileToSFTPResult = commonMethods.uploadFileToSFTP(bankCode, userInfo) ;
	    }
	    else if (fileCount < count)//If local files count is less than the confirm transaction count then trigger the processMissingFiles
	    {
	    	BaseLogger.log("3", null, null, "Calling processMissingFiles at: " + currentTimestamp);
		    boolean processMissingFilesResult = processMissingFiles(localFolderPath, startingTimestamp, currentTimestamp, userInfo);
		    if(processMissingFilesResult)
		    {
		    	uploadFileToSFTPResult = commonMethods.uploadFileToSFTP(bankCode, userInfo) ;
		    } 
		    else
		    {
		    	BaseLogger.log("3", null, null,"Process failed...." );
		    }
	    }
	    
		System.out.println("uploadFileToSFTPResult gsb=["+uploadFileToSFTPResult+"]");
		// This always returns null whatever the outcome. The upload result is only printed.
		return null;
	}

	@Override
	public String schedulePriority(String scheduleXml) throws Exception {
		return null;
	}
	
	/**
	 * A node whose attributes lack "name" makes getNamedItem return null. The resulting
	 * NullPointerException is rethrown as an ITMException, which stops the whole schedule run.
	 */
	private boolean isParameterPresent(Node childNode, String attribName) throws ITMException
	{
		boolean attribFound = false;
		try 
		{
			System.out.println("attribFound test= ["+ childNode.getAttributes() +"]");
			if( childNode != null && childNode.getAttributes() != null)
			{
				System.out.println("attribFound name= ["+ childNode.getAttributes().getNamedItem("name").getNodeValue() +"]");
				if(childNode.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(attribName))
				{
					attribFound = true;
				}
			}			
		} 
		catch (Exception e) 
		{
			throw new ITMException(e);
		}
		System.out.println("attribFound = ["+ attribFound +"]");
		return attribFound;
	}
	
	//Method to retrieve the starting timestamp for extracting confirmed transactions based on schedule logs.
	//It fetches the most recent execution time of the given schedule from the schedule_log table.
	//Parameters:  scheduleId - the ID of the schedule for which the last execution timestamp is requested
	//             userInfo - contains session information such as database transaction info
	//Return value: The starting timestamp from which transaction extraction should begin

	public Timestamp getStartingTimestamp(String scheduleId, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3", null, null, "Inside the method getStartingTimestamp:: \t");
	    Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;
	    Timestamp startingTimestamp = null; // Variable to store the timestamp

	    try {
	        // Establishing connection using UserInfoBean's transaction DB
	        ConnDriver connDriver = new ConnDriver();
	        String transDB = userInfo.getTransDB(); 
	        connection = connDriver.getConnectDB(transDB);

	        // SQL query to fetch the latest LAST_EXE_DATE based on SCH_ID
	        String query = "SELECT LAST_EXE_DATE FROM schedule_log WHERE SCH_ID = ? ORDER BY LAST_EXE_DATE DESC FETCH FIRST 1 ROW ONLY";

	        preparedStatement = connection.prepareStatement(query);
	        // When schedule_log has no row for this id, the method returns null. A BETWEEN with a
	        // NULL bound matches no rows, so the count and the id list both come out empty.
	        preparedStatement.setString(1, scheduleId); 

	        // Execute the query and process the result
	        resultSet = preparedStatement.executeQuery();
	        if (resultSet.next()) {
	            startingTimestamp = resultSet.getTimestamp("LAST_EXE_DATE");  // Get as Timestamp
	        }
	    } catch (Exception e) {
	    	BaseLogger.log("3", null, null, "Error in getStartingTimestamp: [" + E12GenericUtility.getStackTrace(e) + "]");
	        throw new Exception("Error fetching the starting timestamp: " + e.getMessage(), e);
	    } finally {
	        // Closing resources
	        if (resultSet != null) {
	            try { resultSet.close(); } catch (Exception e) {
	            	BaseLogger.log("3", null, null, "Error closing ResultSet: [" + E12GenericUtility.getStackTrace(e) + "]");
	            }
	        }
	        if (preparedStatement != null) {
	            try { preparedStatement.close(); } catch (Exception e) {
	            	BaseLogger.log("3", null, null, "Error closing PreparedStatement: [" + E12GenericUtility.getStackTrace(e) + "]");
	            }
	        }
	        if (connection != null) {
	            try { connection.close(); } catch (Exception e) {
	            	BaseLogger.log("3", null, null, "Error closing Connection: [" + E12GenericUtility.getStackTrace(e) + "]");
	            }
	        }
	    }

	    BaseLogger.log("3", null, null, "startingTimestamp ===> [" + startingTimestamp + "]");
	    
	    return startingTimestamp; 
	}
	
	//Method to get the count of confirmed transactions from the miscellaneous payments table based on the confirmation date 
	//and the last execution time of the specific schedule ID.
	//Parameters :  scheduleId - the ID of the schedule to determine the start time of confirmed transactions 
	//              userInfo - session info of the user
	//              formattedTime - the current time up to which transactions are considered
	//Return value : the count of total confirmed transactions between the last execution time and the current time

	public int getConfirmedTransactionCount(String scheduleId, UserInfoBean userInfo, String formattedTime) throws Exception {
		BaseLogger.log("3", null, null, "Inside the method getConfirmedTransactionCount--> \t");
	    String query = "SELECT COUNT(*) AS total_confirmed_transactions "
	                 + "FROM misc_payment "
	                 + "WHERE CONFIRMED = 'Y' "
	                 + "AND net_amt > 0 "
	                 + "AND conf_date BETWEEN ? AND ?";

	    int totalCount = 0;
	    Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;

	    try {
	        // Establishing connection using UserInfoBean's transaction DB
	        ConnDriver connDriver = new ConnDriver();
	        connection = connDriver.getConnectDB(userInfo.getTransDB());

	        // Fetch the last execution timestamp using the provided scheduleId
	        Timestamp startingTimestamp = getStartingTimestamp(scheduleId, userInfo);

	        preparedStatement = connection.prepareStatement(query);
	        preparedStatement.setTimestamp(1, startingTimestamp);
	        preparedStatement.setTimestamp(2, Timestamp.valueOf(formattedTime));

	        resultSet = preparedStatement.executeQuery();

	        if (resultSet.next()) {
	            totalCount = resultSet.getInt("total_confirmed_transactions");
	        }
	    } catch (Exception e) {
	        throw new Exception("Error fetching confirmed transaction count: " + e.getMessage(), e);
	    } finally {
	        // Closing resources
	        if (resultSet != null) resultSet.close();
	        if (preparedStatement != null) preparedStatement.close();
	        if (connection != null) connection.close();
	    }
	    
	    BaseLogger.log("3", null, null, "totalCount of transactions:: ===> [" + totalCount + "]");

	    return totalCount;
	}
	
	//Method to identify transaction IDs for which corresponding files are missing in the specified local folder.
	//Parameters: localFolderPath - the path of the local folder to check for files
	//			startingTimestamp - starting point for confirmed transaction query
	//			currentTimestamp - current point for confirmed transaction query
	//			userInfo - session info of the user
	//Return value : List of missing transaction IDs

	public List<String> findMissingGeneratedFiles(String localFolderPath, Timestamp startingTimestamp, Timestamp currentTimestamp, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3", null, null, "Inside findMissingGeneratedFiles...");
	    List<String> missingFiles = new ArrayList<>();
	    
	    //Fetch Confirmed Transactions from DB
	    List<String> confirmedTranIds = getConfirmedTransactionIds(startingTimestamp, currentTimestamp, userInfo);
	    BaseLogger.log("3", null, null, "Confirmed Transactions: " + confirmedTranIds);

	    //List files in the local folder
	    File localFolder = new File(localFolderPath);
	    Set<String> localFileNames = new HashSet<>();
	    if (localFolder.exists() && localFolder.isDirectory()) {
	        File[] files = localFolder.listFiles((dir, name) -> name.endsWith(".xml"));
	        if (files != null) {
	            for (File file : files) {
	                // Trim file names before adding to the set
	                localFileNames.add(file.getName().trim()); 
	            }
	        }
	    }
	    BaseLogger.log("3", null, null, "Files in Local Folder: " + localFileNames);
	    
	    //Compare transaction IDs with existing files
        for (String tranId : confirmedTranIds) {
            boolean isFileFound = false;  

            //Check if any file is the transaction ID's generated file
            for (String fileName : localFileNames) {
                // A payment's file is its id followed by the ddMMyyHHmmss of generateBankXMLName,
                // so for tranId "A1" a file of "A12" does not count. Both sides are trimmed
                // beforehand, so trailing spaces do not affect the match.
                if (fileName.matches(Pattern.quote(tranId) + "\\d{12}\\.xml")) {
                    isFileFound = true;  
                    break; 
                }
            }
            //If no matching file is found, add to missing files list
            if (!isFileFound) {
                System.out.println("Missing file for transaction: " + tranId);
                missingFiles.add(tranId);  
            }
        }

	    BaseLogger.log("3", null, null, "Final Missing Files: " + missingFiles);
	    
	    return missingFiles;
	}

	//Method to retrieve transaction IDs of confirmed transactions from the database within a specific timestamp range.
	//Parameters: startingTimestamp, currentTimestamp, userInfo - user session information
	//Return value : A list of confirmed transaction IDs within the specified timestamp range

	private List<String> getConfirmedTransactionIds(Timestamp startingTimestamp, Timestamp currentTimestamp, UserInfoBean userInfo) throws Exception {
		BaseLogger.log("3", null, null, "Inside the method getConfirmedTransactionIds::::: \t");
		// Like the count query, rows with a zero or negative amount are left out.
		String query = "SELECT tran_id FROM misc_payment WHERE CONFIRMED = 'Y' AND net_amt > 0 AND conf_date BETWEEN ? AND ?";
	    List<String> confirmedTranIds = new ArrayList<>();
	    Connection connection = null;
	    PreparedStatement preparedStatement = null;
	    ResultSet resultSet = null;

	    try {
	        ConnDriver connDriver = new ConnDriver();
	        connection = connDriver.getConnectDB(userInfo.getTransDB());
	        
	        preparedStatement = connection.prepareStatement(query);
	        preparedStatement.setTimestamp(1, startingTimestamp);
	        preparedStatement.setTimestamp(2, currentTimestamp);
	        
	        resultSet = preparedStatement.executeQuery();
	        while (resultSet.next()) {
	            // trim() fails with a NullPointerException on a null tran_id. That exception is
	            // rethrown wrapped and aborts processMissingFiles.
	            confirmedTranIds.add(resultSet.getString("tran_id").trim());
	        }
	    } catch (Exception e) {
	        throw new Exception("Error fetching confirmed transaction IDs: " + e.getMessage(), e);
	    } finally {
	        if (resultSet != null) resultSet.close();
	        if (preparedStatement != null) preparedStatement.close();
	        if (connection != null) connection.close();
	    }
	    
	    BaseLogger.log("3", null, null, "confirmedTranIds in getConfirmedTransactionIds :::-->  \t"+ confirmedTranIds);

	    return confirmedTranIds;
	}

	//Method to process missing XML files by finding missing transaction files within a time range, and generating XML for each missing file
	//Parameters : localFolderPath - the path to the folder where local files are stored
    //             startingTimestamp - the starting timestamp to find missing files
	//			      currentTimestamp  - the current timestamp to define the range for processing
    //			   userInfo - the user information for authorization and details
    //Return value: boolean - returns true if all missing files are successfully processed, false otherwise

	public boolean processMissingFiles(String localFolderPath, Timestamp startingTimestamp, Timestamp currentTimestamp, UserInfoBean userInfo) throws Exception{
		BaseLogger.log("3", null, null, "Inside the method processMissingFiles....\t");
		BaseLogger.log("3", null, null, "startingTimestamp:::\t" + startingTimestamp);
		BaseLogger.log("3", null, null, "currentTimestamp\t" + currentTimestamp);
		
		UNSHSBC unshsbc = new UNSHSBC();
		
		List<String> missingFiles = findMissingGeneratedFiles(localFolderPath, startingTimestamp, currentTimestamp, userInfo); // list to hold missing file IDs
	    for (String tranID : missingFiles) 
	    {
	    	BaseLogger.log("3", null, null, "TranId....\t" + tranID);
	    	try 
	    	{
	            String result = unshsbc.generateBankSpecificXML(userInfo, tranID);
	            BaseLogger.log("3", null, null, "XML generated for Tran ID: " + tranID + " - Result: " + result);
	        } 
	    	catch (ITMException e) 
	    	{
	            BaseLogger.log("3", null, null, "Error generating XML for Tran ID: " + tranID + " - " + e.getMessage());
	        	// Processing stops at the first ITMException. Files already generated for earlier
	        	// ids stay in the folder, and the upload is skipped. Any other exception type
	        	// propagates to schedule.
	        	return false; // Return false on error
	        }
	    }
	    return true; // Return true if all files processed successfully
	}

}
