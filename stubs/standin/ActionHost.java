// Stand-in for the ERP's action host: signs in the user of the settings and confirms a miscellaneous payment
// through BankIntegration.confirmfual, printing what it returns.
// Usage: ActionHost <tranId> [xtraParams, default objName=misc_payment]
package standin;

import ibase.bankIntegration.BankIntegration;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;

import java.sql.Connection;

public class ActionHost {
	public static void main(String[] args) throws Exception {
		UserInfoBean userInfo = SignedInUser.bean();
		ActionHandlerEJB.signIn(userInfo);
		try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB())) {
			System.out.println(new BankIntegration().confirmfual(args[0], args.length > 1 ? args[1] : "objName=misc_payment", conn));
		}
	}
}
