// Stand-in for the ERP host's DBAccessEJB: runs SELECT column FROM table WHERE where and answers the first
// value, "" when there is none.
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBAccessEJB {
	public String getDBColumnValue(String table, String column, String where, String transDB)
			throws RemoteException, ITMException {
		try (Connection connection = new ConnDriver().getConnectDB(transDB);
				Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT " + column + " FROM " + table + " WHERE " + where)) {
			return rs.next() ? E12GenericUtility.checkNull(rs.getString(1)) : "";
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}
}
