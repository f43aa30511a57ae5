// Stand-in for the ERP host's sign-in: the user named by the settings erp.user and erp.trans.db.
package standin;

import ibase.utility.UserInfoBean;

public class SignedInUser {
	public static String xml() {
		return "<USER_INFO><LOGIN_CODE>" + System.getProperty("erp.user", "ADMIN") + "</LOGIN_CODE><TRANS_DB>"
				+ System.getProperty("erp.trans.db", "ERP") + "</TRANS_DB></USER_INFO>";
	}

	public static UserInfoBean bean() throws Exception {
		return new UserInfoBean(xml());
	}
}
