// Stand-in for the ERP host's action handler base (ibase.webitm.ejb.ActionHandlerEJB): answers the user that
// the host signed in for the current call.
package ibase.webitm.ejb;

import ibase.utility.UserInfoBean;

public class ActionHandlerEJB {
	private static UserInfoBean signedInUser;

	public static void signIn(UserInfoBean userInfo) {
		signedInUser = userInfo;
	}

	public UserInfoBean getUserInfo() {
		return signedInUser;
	}
}
