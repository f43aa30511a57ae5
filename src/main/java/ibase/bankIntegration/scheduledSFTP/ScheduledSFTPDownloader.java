/*
 * Runs as a scheduled job that reads the user info and the BANK_CODE actual parameter from the
 * scheduler XML and hands both to CommonMethods.downloadFileFromSFTPandProcess. Only the
 * string-based schedule method does any work; the map and priority variants just return null. The
 * parsed user info, parameter list and bank code are kept in instance fields, so they carry over
 * between calls on the same instance.
 */
package ibase.bankIntegration.scheduledSFTP;

import ibase.bankIntegration.CommonMethods;
import ibase.scheduler.utility.interfaces.Schedule;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.DBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScheduledSFTPDownloader implements Schedule {
	E12GenericUtility e12GenericUtility = new E12GenericUtility();
	DBAccessEJB dbAccessEJB = new DBAccessEJB();
	boolean bankCodeBool = false;
	static boolean isUTRPresent = false;
	String bankCode = "";
	UserInfoBean userInfoGlobal = new UserInfoBean();
	NodeList argNodeList = null;
	
	@Override
	public String schedule(HashMap params) throws Exception {
		return null;
	}

	@Override
	public String schedule(String scheduleXml) throws Exception {
		BaseLogger.log("2", null, null,"ScheduledSFTPDownloader gsb gsb calling------------------");
		BaseLogger.log("3", null, null, "name::[ "+scheduleXml+" ]");
		Document schdulerInfoDocument = e12GenericUtility.parseString(scheduleXml);

		NodeList userInfoNodeList = schdulerInfoDocument.getElementsByTagName("USERINFOXML");
		// User info is rebuilt from the serialized first child node of the first USERINFOXML
		// element.
		UserInfoBean userInfo = new UserInfoBean( e12GenericUtility.serializeDom(userInfoNodeList.item(0).getChildNodes().item(0)));
				
				userInfoGlobal = userInfo;
				argNodeList = schdulerInfoDocument.getElementsByTagName("ACTUALPARAMETER");
				
				// If several parameters are named BANK_CODE, the last one read wins. If none is
				// present, bankCode keeps its earlier value, which is an empty string on a new
				// instance.
				for (int i = 0; i < argNodeList.getLength(); i++) {
					Node childNode = argNodeList.item(i);
					// Text and other non-element nodes carry no name attribute, so they are
					// skipped here.
					if (childNode.getNodeType() != Node.ELEMENT_NODE || childNode == null)
						continue;
					System.out.println("childNode gsb=[" + childNode + "]");
					bankCodeBool = isParameterPresent(childNode, "BANK_CODE") ;
					
					if (bankCodeBool) {
						if (childNode.getAttributes().getNamedItem("name").getNodeValue()
								.equalsIgnoreCase("BANK_CODE")) {
							
							bankCode = E12GenericUtility.checkNull(childNode.getFirstChild().getNodeValue());
							System.out.println("BankCode = [" + bankCode + "]");
						}
					}
					
				}
				CommonMethods commonMethods = new CommonMethods();
				// This call runs even when no BANK_CODE parameter was found.
				commonMethods.downloadFileFromSFTPandProcess(bankCode,userInfo);
		return null;
	}


	


	@Override
	public String schedulePriority(String scheduleXml) throws Exception {
		return null;
	}

	/**
	 * The name attribute is compared ignoring case. Any error raised while reading it is rethrown
	 * as an ITMException.
	 */
	private boolean isParameterPresent(Node childNode, String attribName) throws ITMException {

		boolean attribFound = false;
		try {
			System.out.println("attribFound test= [" + childNode.getAttributes() + "]");
			if ((childNode != null) && (childNode.getAttributes() != null)) {
				System.out.println("attribFound name= [" + childNode.getAttributes().getNamedItem("name").getNodeValue() + "]");
				if (childNode.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(attribName)) {
					attribFound = true;
				}
			} 
		} catch (Exception e) {
			throw new ITMException(e);
		}
		System.out.println("attribFound = [" + attribFound + "]");
		return attribFound;
	}

}
