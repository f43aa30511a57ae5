// Stand-in for the ERP host's signed-in user (ibase.utility.UserInfoBean), read from
// <USER_INFO><LOGIN_CODE>..</LOGIN_CODE><TRANS_DB>..</TRANS_DB></USER_INFO>.
package ibase.utility;

import org.w3c.dom.Document;

public class UserInfoBean {
	private String loginCode = "";
	private String transDB = "";

	public UserInfoBean() {
	}

	public UserInfoBean(String userInfoXml) throws Exception {
		Document doc = new E12GenericUtility().parseString(userInfoXml);
		loginCode = doc.getElementsByTagName("LOGIN_CODE").item(0).getTextContent();
		transDB = doc.getElementsByTagName("TRANS_DB").item(0).getTextContent();
	}

	public String getLoginCode() {
		return loginCode;
	}

	public String getTransDB() {
		return transDB;
	}
}
