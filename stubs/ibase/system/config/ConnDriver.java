// Stand-in for the ERP host's connection driver (ibase.system.config.ConnDriver): a JDBC connection, with
// auto-commit off, to the database that the setting erp.db.url names.
package ibase.system.config;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnDriver {
	public Connection getConnectDB(String transDB) throws Exception {
		Connection connection = DriverManager.getConnection(System.getProperty("erp.db.url", "jdbc:h2:./demo/erp;AUTO_SERVER=TRUE"), "sa", "");
		connection.setAutoCommit(false);
		return connection;
	}
}
