/*
 * Stand-in for the Oracle JDBC driver's data source, for a machine without the catalogue's Oracle
 * server. It hands on to H2: the SID at the end of the thin URL names an in-memory database in
 * Oracle mode, loaded once from stubs/<SID>.sql (relative to the working directory). H2 has no
 * SELECT UNIQUE, Oracle's synonym of DISTINCT, so the connection reads that keyword as DISTINCT
 * before handing SQL on; nothing else is rewritten.
 */
package oracle.jdbc.pool;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.h2.tools.RunScript;

public class OracleDataSource {

	private static final Set<String> loaded = new HashSet<String>();

	private String url;

	public void setURL(String url) {
		this.url = url;
	}

	public Connection getConnection(String user, String password) throws SQLException {
		String sid = url.substring(url.lastIndexOf(':') + 1);
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1",
				user, password);
		synchronized (loaded) {
			if (!loaded.contains(sid)) {
				try (Reader script = new FileReader("stubs/" + sid + ".sql")) {
					RunScript.execute(conn, script);
				} catch (IOException e) {
					throw new SQLException("No sample data for " + sid, e);
				}
				loaded.add(sid);
			}
		}
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().startsWith("prepare") && args[0] instanceof String) {
						args[0] = ((String) args[0]).replaceAll("(?i)\\bselect\\s+unique\\b", "select distinct");
					}
					try {
						return method.invoke(conn, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
