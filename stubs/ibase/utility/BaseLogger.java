// Stand-in for the ERP host's logger (ibase.utility.BaseLogger): prints each message to standard output.
package ibase.utility;

public class BaseLogger {
	public static void log(String level, UserInfoBean userInfo, Object extra, String message) {
		System.out.println("[" + level + "] " + message);
	}
}
