/*
 * Runs one SQL query against an Oracle database and hands back its rows as a CachedRowSet. The
 * database user, password, server, port and SID are read from sysconfig. Each call opens a fresh
 * connection and closes it in a finally block before returning, so callers get scrollable rows
 * that no longer need the database.
 */
package libmap;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import oracle.jdbc.pool.OracleDataSource;

import org.xml.sax.SAXException;

public class dbconnect {
	
	
	private static ResultSet connect(String sql)
											throws SQLException,
											javax.xml.parsers.ParserConfigurationException,
											IOException, SAXException {

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;

		String DB = "oracle";
		String DRV = "thin";
		String UID = sysconfig.getNodeValueByName("dbUser");
		String PASS = sysconfig.getNodeValueByName("dbUserPass");
		String SRV = sysconfig.getNodeValueByName("dbServer");
		String PRT = sysconfig.getNodeValueByName("dbPort");
		String SID = sysconfig.getNodeValueByName("dbSID");
		
		// For server dbhost, port 1521 and SID ORCL the URL is jdbc:oracle:thin:@dbhost:1521:ORCL.
		String url = "jdbc:" + DB + ":" + DRV + ":" + "@" + SRV + ":" + PRT
				+ ":" + SID;
		try {
			OracleDataSource ds = new OracleDataSource();
			ds.setURL(url);
			conn = ds.getConnection(UID, PASS);
			// The statement is scrollable and read-only; getMap relies on moving back through the
			// rows with beforeFirst, isFirst and isLast.
			pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_READ_ONLY);
			//Execute Query
			// The rows are copied out, so the connection can be closed before they are read.
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.populate(pstmt.executeQuery());
			rset = crs;

		} finally {
			// Runs on success and on failure alike; on failure the exception propagates and no
			// rows are returned.
			if (conn != null) {
				conn.close();
			}
		}

		return rset;

	}

	/**
	 * Public entry point that returns the detached row set from connect unchanged.
	 */
	public static ResultSet pconnect(String sql)
									throws SQLException,
									javax.xml.parsers.ParserConfigurationException,
									IOException, SAXException {
		ResultSet rset = connect(sql);
		return rset;

	}

}
