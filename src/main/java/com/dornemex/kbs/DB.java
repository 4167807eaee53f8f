/*
 * Opens a JDBC connection from the connection settings in the plugin's preference store. The
 * DBType setting selects a MySQL or a SQL Server driver and URL. The driver class is loaded and
 * DriverManager connects with the stored user and password. On failure an error dialog is shown
 * through KbsPlugin.opeError and null is returned, so callers must check for null.
 */
package com.dornemex.kbs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.eclipse.jface.preference.IPreferenceStore;

public class DB {
	
	public static Connection getConnection(){
		Connection con=null;
		IPreferenceStore ips=KbsPlugin.getDefault().getPreferenceStore();
		String connectionurl="";
		String DBDriver="";
		String DBName=ips.getString("DBName");
		String DBPort=ips.getString("DBPort");
		String DBAddress=ips.getString("DBAddress");
		String DBUser=ips.getString("DBUser");
		String DBPassWord=ips.getString("DBPassWord");
		String DBType=ips.getString("DBType");
		// The type match trims and ignores case, so " MySQL " also matches.
		if(DBType.trim().toLowerCase().equals("mysql")){
			DBDriver="org.gjt.mm.mysql.Driver";
			connectionurl = new StringBuffer("jdbc:mysql://").append(DBAddress).append(":").append(DBPort).append("/").append(DBName).toString();
		}
		if(DBType.trim().toLowerCase().equals("sqlserver")){
			DBDriver="net.sourceforge.jtds.jdbc.Driver";
			connectionurl = new StringBuffer("jdbc:jtds:sqlserver://").append(DBAddress).append(":").append(DBPort).append("/").append(DBName).toString();
		}
		
		try {
			Class.forName(DBDriver);
			con=DriverManager.getConnection(connectionurl,DBUser,DBPassWord);
		} catch (ClassNotFoundException e) {
			// A new exception carrying only the exception type name is passed, so the dialog shows
			// none of the driver's own message.
			KbsPlugin.opeError("没有相应的数据库驱动类", new Exception("ClassNotFoundException"));
			return con;
		} catch (SQLException e) {
			KbsPlugin.opeError("获取数据库连接出错", new Exception("SQLException"));
			return con;
		}
		return con;
	}
}
