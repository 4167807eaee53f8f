/*
 * Reads and updates the plugin's settings, project and lock records, and looks up patch data. Most
 * database methods open a connection from DB, run one statement and close it. The patch-data
 * lookups instead load dmp.properties beside this class and connect through the jTDS driver.
 * Yes/no settings come from T_Config through getFParameterValue. Module locks are rows in
 * T_Projects stamped with the host user name and IP address, and the check methods compare those
 * stamps with the current host. Errors go to KbsPlugin.opeError and become fallback return values,
 * so callers must treat "0", "", null or an empty list as possible failure results.
 */
package com.dornemex.kbs;

import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.bean.PatchSQL;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;

public class Info {
	String svnUrl = "about:blank";
	/**
	 * 获取数据库当中的字符串实例
	 */
	public String getFParameterValue(String fparamname) {
		// One named row of T_Config is read. The name is trimmed before binding, so surrounding
		// spaces in the argument do not matter.
		String sql = "select FParameterValue from T_Config where FParameterName=?";
		// Stays empty when no row has this name, which the yes/no getters below read as their
		// default.
		String fparametervalue = "";
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		ResultSet res = null;
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, fparamname.trim());
			res = prep.executeQuery();
			// If several rows share the name, the last one read wins. Each value is trimmed.
			while (res.next()) {
				fparametervalue = res.getString("FParameterValue").trim();
			}
		} catch (SQLException e) {
			KbsPlugin.opeError("获取配置信息出错：", e);
			// "0" is neither "true" nor "false". So on a read failure, the "allow" checks
			// (isAllowCommitFile and the like) report allowed, while getCommitComment and
			// isOutPatches report false.
			return "0";
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				// Closing happens in finally, so the connection is released whether the query
				// succeeded or not.
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				// A return inside finally replaces any value from the try block. A failed close
				// therefore yields "0" even after a value was read.
				return "0";
			}
		}
		return fparametervalue;
	}

	/**
	 * KBSAdmin holds user names separated by ";". The entries are not trimmed, and the match
	 * against user.name is exact and case-sensitive. For example, "u1;u2" with user "u2" gives
	 * true, but "u1; u2" gives false.
	 */
	public boolean isAdmin() {
		String adminlist = getFParameterValue("KBSAdmin");
		String[] adminarr = adminlist.split(";");
		String hostuser = getHostUser();
		for (int i = 0; i < adminarr.length; i++) {
			if (adminarr[i].equals(hostuser))
				return true;
		}
		return false;
	}
	public boolean isOutPatches(){
		// Only the exact text "true" turns this on. A missing row ("") or a failed read ("0")
		// gives false.
		String isOutPatches = getFParameterValue("AllowOutPatches");
		if (isOutPatches.equals("true")) {
			return true;
		}else{
			return false;
		}
	}
	public String getKBSLogDir() {
		return this.getFParameterValue("KBSLogDir");
	}

	public String getConfigSvnUrl() {
		return this.getFParameterValue("ConfigSVNUrl");
	}

	public String getSvnUser() {
		return this.getFParameterValue("SVNUser");
	}

	public String getSvnPassword() {
		return this.getFParameterValue("SVNPassword");
	}

	// 是否允许提交文件
	public boolean isAllowCommitFile() {
		// The value is trimmed again. Anything other than "false", including "" for a missing row,
		// means allowed. The other isAllow methods below follow the same rule.
		if (this.getFParameterValue("AllowCommitFile").trim().equals("false"))
			return false;
		else
			return true;
	}

	// 是否允许提交文件夹下的所有文件
	public boolean isAllowCommitFolder() {
		if (this.getFParameterValue("AllowCommitFolder").trim().equals("false"))
			return false;
		else
			return true;
	}

	// isAllowCommitFile禁用时的提示消息
	public String getAllowCommitFileComment() {
		return this.getFParameterValue("AllowCommitFileComment");
	}

	public String getAllowCommitFolderComment() {
		return this.getFParameterValue("AllowCommitFolderComment");
	}

	// 是否强制提交日志
	public boolean getCommitComment() {
		// The default is the reverse of the allow checks: logging is forced only when the value is
		// exactly "true".
		if (this.getFParameterValue("ForceCommitComment").trim().equals("true"))
			return true;
		else
			return false;
	}

	// 是否允许提交补丁
	public boolean isAllowOutput() {
		// Same rule as isAllowCommitFile: only "false" disables output.
		if (this.getFParameterValue("AllowOutput").trim().equals("false"))
			return false;
		else
			return true;
	}

	public String getAllowOutputComment() {
		return this.getFParameterValue("AllowOutputComment");
	}

	// 是否允许build
	public boolean isAllowBuild() {
		// Same rule: only "false" disables build.
		if (this.getFParameterValue("AllowBuild").trim().equals("false"))
			return false;
		else
			return true;
	}

	public String getAllowBuildComment() {
		return this.getFParameterValue("AllowBuildComment");
	}

	// 是否允许发放测试包
	public boolean isAllowPatch() {
		// Same rule: only "false" disables issuing test packages.
		if (this.getFParameterValue("AllowPatch").trim().equals("false"))
			return false;
		else
			return true;
	}

	public String getAllowPatchComment() {
		return this.getFParameterValue("AllowPatchComment");
	}

	// 是否允许备份配置
	public boolean isAllowConfig() {
		// Same rule: only "false" disables configuration backup.
		if (this.getFParameterValue("AllowConfig").trim().equals("false"))
			return false;
		else
			return true;
	}

	public String getAllowConfigComment() {
		return this.getFParameterValue("AllowConfigComment");
	}

	/**
	 * 获取日志文件名
	 */
	public String getLogFileName() {
		String yy = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so 1 is added to get the month as people write it.
		String month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
		String dd = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		String hh = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		String mm = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
		String ss = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
		// Fields are not zero-padded, so the parts vary in width. For example, 9 h 5 min 7 s ends
		// the name with "_9_5_7.log", while 10 h 15 min 30 s ends with "_10_15_30.log".
		String logfilename = new StringBuffer().append(yy).append("_").append(month).append("_").append(dd).append("_")
				.append(hh).append("_").append(mm).append("_").append(ss).append(".log").toString();
		return logfilename;
	}

	/**
	 * 获取本地主机的IP
	 */
	public String getHostAddress() {
		String ip = "";
		try {
			// Returns the address the local host name resolves to. On a machine with several
			// interfaces, that may not be the one the server sees.
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			KbsPlugin.opeError("获取本地主机信息出错：", e);
			// An empty string on failure also makes the later user-and-IP lock checks fail to
			// match.
			return "";
		}
		return ip;
	}

	/**
	 * 获取本地用户名
	 */
	public String getHostUser() {
		// This value is what lock rows store in FLockUser and what the admin and owner checks
		// compare against.
		return System.getProperty("user.name");
	}

	/**
	 * 远程给服务器发送信号
	 */
	public int sendCommand(String command) {
		int nBytes = 0;
		IPreferenceStore ps = KbsPlugin.getDefault().getPreferenceStore();
		// Address and port come from the plugin preference store. A port that is not a number
		// throws NumberFormatException out of this method, because only IOException is caught
		// below.
		String ip = ps.getString("ServerAddress");
		int port = Integer.parseInt(ps.getString("ServerPort"));
		try {
			SocketChannel channel = SocketChannel.open();
			InetSocketAddress isa = new InetSocketAddress(ip, port);
			// Connecting happens while the channel is still blocking, so the connection is
			// complete before the switch to non-blocking. finishConnect then returns at once.
			channel.connect(isa);
			channel.configureBlocking(false);
			channel.finishConnect();
			CharBuffer buf = CharBuffer.wrap(command);
			Charset utfCharset = Charset.forName("UTF-8");
			CharsetEncoder encoder = utfCharset.newEncoder();
			// The command is sent as UTF-8 bytes, so the byte count can exceed the character count
			// for non-ASCII text.
			ByteBuffer encoding = encoder.encode(buf);
			// One write call is made. In non-blocking mode it may write fewer bytes than were
			// encoded, and that count is what the method returns.
			nBytes = channel.write(encoding);
			encoding.clear();
			channel.close();
		} catch (IOException e) {
			KbsPlugin.opeError(" 无法正常和服务器通信,详细出错信息:", e);
			// -1 marks a communication failure, so callers can tell it from a count of 0 bytes.
			nBytes = -1;
		}
		return nBytes;
	}

	/**
	 * 验证补丁号，这里要判断
	 * 补丁号是否存在
	 * 补丁状态是否为未发放
	 * 补丁所基于的版本号是否为当前版本号
	 */
	public boolean validatePatchNumber(String num) {
		boolean validate = false;
		// Only patches whose workflow has not ended (isWorkFlowEnd=0) are counted, grouped by the
		// version each is based on.
		String sql = "select count(*),Fversion_num FROM V_Patch_EasPatchTool WHERE FPatch_code=?  and isWorkFlowEnd=? group by Fversion_num";
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			Properties dmp = new Properties();
			// The connection settings (url, user, pass) are read from a resource in this class's
			// package. A missing resource makes load throw and ends in the false branch.
			dmp.load(this.getClass().getResourceAsStream("dmp.properties")); // dmp连接信息文件
			Connection con = DriverManager.getConnection(dmp.getProperty("url"), dmp.getProperty("user"), dmp
					.getProperty("pass"));
			PreparedStatement prep = con
					.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prep.setString(1, num);
			prep.setInt(2, 0);
			ResultSet res = prep.executeQuery();
			boolean set = res.first();
			if (set) {
				// Only the first version group is checked. It passes when it holds exactly one
				// matching row, meaning the code exists once for that version.
				if (res.getInt(1) == 1) {
					String v = res.getString(2);
					// Compares dotted versions. For example, a build server name "X 8.1.2" gives
					// "8.1.2", and the patch's Fversion_num must equal it exactly.
					if (v.equals(this.getVersion(this.getBuildServerVersion())))
						validate = true;
					else
						validate = false;
				} else {
					validate = false;
				}
			} else {
				validate = false;
			}
			res.close();
			prep.close();
			con.close();
		} catch (ClassNotFoundException e) {
			KbsPlugin.opeError("找不到驱动类：", e);
			validate = false;
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取DMP中的补丁号信息执行出错：", e);
			validate = false;
		} catch (IOException e) {
			KbsPlugin.opeError("获取DMP数据库配置信息出错：", e);
			validate = false;
		}
		return validate;
	}

	/**
	 * 获取数据库里面的版本信息
	 */
	public String getBuildServerVersion() {
		String v = "";
		try {
			// The row with FPID=0 holds the build server's product and version text in FName.
			String sql = "select FName from T_Projects where FPID=0";
			Connection con = DB.getConnection();
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet res = prep.executeQuery();
			// If no row exists, first() returns false and getString throws SQLException, which
			// yields "0" below.
			res.first();
			v = res.getString(1);
			res.close();
			prep.close();
			con.close();
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取构建服务器版本出错：", e);
			// getVersion turns "0" into "0" and getProductName turns it into its default name, so
			// a failed lookup matches no real version.
			v = "0";
		}
		return v;
	}

	/**
	 * 根据模块分类名称获取项目列表
	 */
	@SuppressWarnings("unchecked")
	public HashMap getItemByModule(String module) {
		HashMap map = new HashMap();
		String sql = "";
		// A null or blank module lists the active projects of every module.
		if (module == null || module.trim().length() == 0)
			sql = "select FPID,FName,FLocked,FPatchNum from T_Projects where FState=1 and FPID>0 ORDER BY FCatalog, FName";
		else
			sql = "select FPID,FName,FLocked,FPatchNum from T_Projects where FState=1 and FPID>0 and FModule=? ORDER BY FCatalog, FName";
		Connection con = DB.getConnection();
		try {
			PreparedStatement prep = con.prepareStatement(sql);
			if (module != null && module.trim().length() > 0)
				prep.setString(1, module);
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				Items it = new Items();
				it.setId(res.getInt("FPID"));
				it.setName(res.getString("FName"));
				// FLocked is compared case-insensitively after trimming, so "TRUE " also counts as
				// locked.
				if (res.getString("FLocked").toLowerCase().trim().equals("true"))
					it.setLocked(true);
				else
					it.setLocked(false);
				it.setPatchNum(res.getString("FPatchNum"));
				// The key is the trimmed project name. A later row with the same name replaces the
				// earlier one.
				map.put((res.getString("FName")).trim(), it);
			}
			res.close();
			prep.close();
			con.close();
		} catch (SQLException e) {
			// On error the map keeps the projects already read and is still returned.
			KbsPlugin.opeError("从数据库当中获取项目列表出错：", e);
		}
		return map;
	}

	/**
	 * 这里检查是否选择了共享目录下的sql档 检查方法：看客户端的目录是否是共享目录 如果是，表示共享目录没有映射
	 */
	@SuppressWarnings("unchecked")
	public boolean checkPatchSQL(List list) {
		boolean error = false;
		String local = null;
		// The check matches a file path under "\\<local IP>\". If the local host cannot be resolved,
		// local stays null and no entry matches.
		try {
			local = new StringBuffer("\\\\").append(InetAddress.getLocalHost().getHostAddress()).append("\\")
					.toString();
		} catch (UnknownHostException ex) {
			KbsPlugin.opeError("获取本地主机信息时出错：", ex);
		}
		for (int i = 0; i < list.size(); i++) {
			PatchSQL tmpit = (PatchSQL) list.get(i);
			if (local != null && tmpit.getSqlfile().startsWith(local)) {
				error = true;
				break;
			}
		}
		return error;
	}

	/**
	 * 检测是否有metas档的更新而没有选择source_metas_update_list.xls，
	 * 如果是，则返回该xls档的路径
	 * 否则，返回null
	 */
	public String checkHasMetasInfo(List pjlist, List configlist, String url) {
		boolean hasMetas = false;
		boolean hasMetasXls = false;
		String tmpurl = "";
		// Avoids a doubled slash. For example, "cfg/" and "cfg" both give
		// "cfg/source_metas_update_list.xls".
		if (url.endsWith("/"))
			tmpurl = new StringBuffer(url).append("source_metas_update_list.xls").toString();
		else
			tmpurl = new StringBuffer(url).append("/source_metas_update_list.xls").toString();
		// A single project with metas is enough to require the list file.
		for (int i = 0; i < pjlist.size(); i++) {
			Items tmpit = (Items) pjlist.get(i);
			if (tmpit.isHasMetas()) {
				hasMetas = true;
				break;
			}
		}
		if (!hasMetas)
			return null;
		else {
			for (int i = 0; i < configlist.size(); i++) {
				String tmp = configlist.get(i).toString();
				// The match needs the leading "/", so an entry that is only the bare file name
				// does not count as selected.
				if (tmp.endsWith("/source_metas_update_list.xls")) {
					hasMetasXls = true;
					break;
				}
			}
			if (hasMetasXls)
				return null;
			else
				return tmpurl;
		}
	}

	/**
	 * 判断配置档的路径是否是共享目录
	 */
	public String validateShareDir(String path) {
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		// Backslashes become forward slashes, so "\\host\share" is tested as "//host/share".
		path = path.replace('\\', '/');
		if (!path.startsWith("//")) {
			// A non-null return is the message to show. null means the path was accepted or was
			// blank.
			return "  你必须指定一个共享目录,不能指定一个本地目录,否则服务器将无法读取文件,\n" + "请重新指定一个共享目录。";
		} else {
			File tmp = new File(path);
			if (!tmp.exists()) {
				return "  输入的共享目录不存在，你必须指定一个存在的共享目录,否则不能继续操作。";
			} else if (tmp.isFile()) {
				return "  你必须一个共享目录,不能指定一个共享文件,否则不能继续操作。";
			}
		}
		return null;
	}

	/**
	 * 根据模块释放补丁锁定，lockuser为true时只解锁当前用户锁定的模块
	 */
	public boolean unLockModule(String[] names, boolean lockuser) {
		// Nothing to unlock counts as success.
		if (names == null || names.length == 0)
			return true;
		String sql = "";
		// sqlparam is the index of the first module placeholder. It is 2 when index 1 is taken by
		// the lock user.
		int sqlparam = 1;
		if (lockuser) {
			sql = "update T_Projects set FLocked='false' where  FState=1 and FLockUser=? and (";
			sqlparam = 2;
		} else {
			sql = "update T_Projects set FLocked='false' where  FState=1 and (";
			sqlparam = 1;
		}
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].trim().length() > 0)
				sql = new StringBuffer(sql).append(" FModule=? or").toString();
		}
		// Cuts the last "or" and closes the group. For example, two names give "... and (
		// FModule=? or FModule=? )".
		sql = new StringBuffer(sql.substring(0, sql.length() - 2)).append(")").toString();
		Connection con = DB.getConnection();
		try {
			PreparedStatement prep = con.prepareStatement(sql);
			if (lockuser)
				prep.setString(1, this.getHostUser());
			for (int i = 0; i < names.length; i++) {
				// Each non-blank name takes the next placeholder, as the loop above added one
				// "FModule=?" for each of them only.
				if (names[i] != null && names[i].trim().length() > 0)
					prep.setString(sqlparam++, names[i]);
			}
			prep.executeUpdate();
			prep.close();
			con.close();
		} catch (SQLException e) {
			KbsPlugin.opeError("补丁项目解锁出错：", e);
			return false;
		}
		return true;
	}

	// 这里要对数据库里面的T_Projects表进行更新
	public boolean LockedItem(String pnum, String name) {
		// The name argument is matched against FModule, so every project row of that module is
		// locked at once.
		String sql = "update T_Projects set FLocked=? , FPatchNum=?, FLockUser=?, FLockAddress=?, FLockTime=? where FModule=? ";
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, "true");
			prep.setString(2, pnum);
			prep.setString(3, getHostUser());
			// User and IP are stored here so that canUnlockModule can later recognise the same
			// host.
			prep.setString(4, getHostAddress());
			prep.setTimestamp(5, new Timestamp(Calendar.getInstance().getTimeInMillis()));
			prep.setString(6, name);
			// The update count is not checked, so true is returned even when no row has this
			// module.
			prep.executeUpdate();
		} catch (SQLException e) {
			KbsPlugin.opeError("补丁项目加锁出错：", e);
			return false;
		} finally {
			try {
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				// A failure while closing is only logged. The method still returns true because
				// the update already ran.
				KbsPlugin.opeError("补丁项目加锁出错：", e);
			}
		}
		return true;
	}

	/**
	 * 获取所给模块中被当前用户锁定的模块，以分号分隔
	 */
	public String getOwnerLockModule(String[] names) {
		if (names == null || names.length == 0)
			return null;
		String name = "";
		// Only locked rows owned by this host's user name and still active are selected.
		String sql = "select distinct FModule from T_Projects where FState=1 and FLocked=? and FLockUser=? and (";
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].trim().length() > 0)
				sql = new StringBuffer(sql).append(" FModule=? or").toString();
		}
		sql = new StringBuffer(sql.substring(0, sql.length() - 2)).append(")").toString();
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		ResultSet res = null;
		try {
			prep = con.prepareStatement(sql);
			// Indices 1 and 2 are fixed, so the non-blank names are bound from 3 on.
			prep.setString(1, "true");
			prep.setString(2, this.getHostUser());
			int param = 3;
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null && names[i].trim().length() > 0)
					prep.setString(param++, names[i].trim());
			}
			res = prep.executeQuery();
			while (res.next()) {
				// Each module is followed by ";", so the result ends with ";". It is "" when
				// nothing matched and null on a query error.
				name = new StringBuffer(name).append(res.getString(1)).append(";").toString();
			}
		} catch (SQLException e) {

			KbsPlugin.opeError("补丁项目解锁条件检测出错：", e);
			return null;
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError("补丁项目解锁条件检测出错：", e);
			}
		}
		return name;
	}

	/**
	 * 获取所给模块中被其他用户锁定的模块，
	 * 格式为"锁定用户--补丁号--模块,"
	 */
	public String getOtherLockModule(String[] names) {
		if (names == null || names.length == 0)
			return null;
		String tmp = "";
		// FLockUser!=? selects locks held by any other user name, whatever their address.
		String sql = "select distinct FModule, FPatchNum,FLockUser from T_Projects where FState=1 and FLocked=? and FLockUser!=? and (";
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].trim().length() > 0)
				sql = new StringBuffer(sql).append("  FModule=? or").toString();
		}
		sql = new StringBuffer(sql.substring(0, sql.length() - 2)).append(")").toString();
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		ResultSet res = null;
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, "true");
			prep.setString(2, this.getHostUser());
			int param = 3;
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null && names[i].trim().length() > 0)
					prep.setString(param++, names[i].trim());
			}
			res = prep.executeQuery();
			while (res.next()) {
				// Columns are written in reverse order of the select, giving
				// "user--patch--module," for each row.
				tmp = new StringBuffer(tmp).append(res.getString(3)).append("--").append(res.getString(2)).append("--")
						.append(res.getString(1)).append(",").toString();
			}
		} catch (SQLException e) {
			KbsPlugin.opeError("补丁项目解锁条件检测出错：", e);
			return null;
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError("补丁项目解锁条件检测出错：", e);
			}
		}
		return tmp;
	}

	/**
	 * 检测是否锁定
	 */
	public String isLockedModule(String module, String patchnum) {
		// Finds rows of the module locked under a patch number other than the given one. A lock
		// under the same patch is not reported.
		String sql = "select FPatchNum,FName,FLockUser from t_projects where fmodule=? and flocked='true' and fpatchnum!=?";
		String lock = "";
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		ResultSet res = null;
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, module);
			prep.setString(2, patchnum);
			res = prep.executeQuery();
			while (res.next()) {
				// Entries read "patch--project--user," with a trailing comma.
				lock = new StringBuffer(lock).append(res.getString(1)).append("--").append(res.getString(2))
						.append("--").append(res.getString(3)).append(",").toString();
			}
		} catch (SQLException e) {
			// No return here, so a query error gives back what was collected, usually "", the same
			// as "not locked".
			KbsPlugin.opeError("补丁项目解锁条件检测出错：", e);
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError("补丁项目解锁条件检测出错：", e);
			}
		}
		return lock;
	}

	/**
	 * 判断锁定信息是不是当前用户的。
	 * 通过判断当前用户名和IP可以判断．
	 * 条件：当前用户存在，当前IP存在，当前模块存在
	 * 如果不符合以上条件，则不能解锁该模块
	 */
	public boolean canUnlockModule(String module) {
		int count = 0;
		try {
			// The row must match user, address and module, but FLocked is not tested. A changed IP
			// or a failed address lookup ("") gives false.
			String sql = "select  count(*) from T_Projects where FLockUser=? and FLockAddress=? and FModule=? ";
			Connection con = DB.getConnection();
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prep.setString(1, this.getHostUser());
			prep.setString(2, this.getHostAddress());
			prep.setString(3, module);
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				count = res.getInt(1);
			}
			res.close();
			prep.close();
			con.close();
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取补丁模块锁出错：", e);
			return false;
		}
		if (count > 0)
			return true;
		else
			return false;
	}

	/**
	 * 根据模块级别获取历史依赖补丁
	 */
	public String getHistoryDepends(String item) {
		String dep = "";
		try {
			// Finished patches of the module, sorted by name so the result list is in ascending
			// order.
			String sql = "select  FName from T_Patches where FModule=? and FComplete=? order by FName asc";
			Connection con = DB.getConnection();
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prep.setString(1, item);
			prep.setString(2, "true");
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				String tmp = res.getString("FName");
				// Duplicates are dropped by a case-insensitive search for the whole ";"-separated
				// entry in the text built so far, so "P1" after "P10" is still listed.
				if ((dep + ";").toUpperCase().indexOf((";" + tmp + ";").toUpperCase()) < 0)
					dep = new StringBuffer(dep).append(";").append(tmp).toString();
			}
			res.close();
			prep.close();
			con.close();
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取历史依赖补丁出错：", e);
			return "";
		}
		// Each entry was added with a leading ";", so the first character is dropped. For example,
		// rows P1, p1, P2 build ";P1;P2", returned as "P1;P2".
		if (dep.indexOf(';') > -1)
			dep = dep.substring(1);
		return dep;
	}

	/**
	 * 根据模块级别获取基础依赖补丁
	 */
	public String getBaseDepends(String module) {
		String dep = "";
		try {
			// Runs the same query as getHistoryDepends for the given module.
			String sql = "select  FName from T_Patches where FModule=? and FComplete=? order by FName asc";
			Connection con = DB.getConnection();
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prep.setString(1, module);
			prep.setString(2, "true");
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				String tmp = res.getString("FName");
				// Uses the same case-insensitive whole-entry check as getHistoryDepends to skip
				// repeated names.
				if ((dep + ";").toUpperCase().indexOf((";" + tmp + ";").toUpperCase()) < 0)
					dep = new StringBuffer(dep).append(";").append(tmp).toString();
			}
			res.close();
			prep.close();
			con.close();
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取基础依赖补丁出错：", e);
			return "";
		}
		// Drops the leading ";" as in getHistoryDepends. With no rows the result stays "".
		if (dep.indexOf(';') > -1)
			dep = dep.substring(1);
		return dep;
	}

	/**
	 * 判断所选择的项目中是否包含其它用户的已经锁定了的项目
	 */
	public String isContainOtherLockedItem(List itemList, String patchNum) {
		if (itemList == null || itemList.size() == 0)
			return null;
		// A row is excluded when its user matches or its address matches this host, since both
		// inequalities must hold. Rows locked under patchNum are excluded as well.
		String sql = "select FName,FPatchNum,FLockUser from T_Projects where FLocked=? and FState=1 and FLockUser!=?  and FLockAddress!=? and FPatchNum!=? and ( ";
		String lock = "";
		for (int i = 0; i < itemList.size(); i++)
			sql = new StringBuffer(sql).append(" FName=? or").toString();
		sql = new StringBuffer(sql.substring(0, sql.length() - 2)).append(")").toString();
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		ResultSet res = null;
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, "true");
			prep.setString(2, this.getHostUser());
			prep.setString(3, this.getHostAddress());
			prep.setString(4, patchNum);
			for (int i = 0; i < itemList.size(); i++) {
				Items tempit = (Items) itemList.get(i);
				// Four fixed parameters come first, so item i takes placeholder i+5.
				prep.setString(i + 5, tempit.getName());
			}
			res = prep.executeQuery();
			while (res.next()) {
				lock = new StringBuffer(lock).append(res.getString(3)).append("--").append(res.getString(2))
						.append("--").append(res.getString(1)).append(",").toString();
			}
		} catch (SQLException e) {
			KbsPlugin.opeError("补丁项目解锁条件检测出错：", e);
			return null;
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError("补丁项目解锁条件检测出错：", e);
			}
		}
		return lock;
	}

	/**
	 * 根据构建服务器的版本获取已经发放的补丁列表
	 */
	public ArrayList getCompletePatchByVersion() {
		ArrayList arr = new ArrayList();
		String sql = "select FPatch_Code from dbo.V_Patch_EasPatchTool where Fproduct_Name = ?"
				+ " and Fversion_num= ? and FStatus_Name = ?" + " order by FPatch_Code,FPatch_sendDate asc";
		// Product and version are both taken from the build server name. For example, "X 8.1.2"
		// gives product "X" and version "8.1.2".
		String v = this.getBuildServerVersion();
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			Properties dmp = new Properties();
			dmp.load(this.getClass().getResourceAsStream("dmp.properties")); // dmp连接信息文件
			Connection con = DriverManager.getConnection(dmp.getProperty("url"), dmp.getProperty("user"), dmp
					.getProperty("pass"));
			PreparedStatement prep = con
					.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prep.setString(1, this.getProductName(v));
			prep.setString(2, this.getVersion(v));
			// Only patches in the issued status are listed, ordered by code and then by send date.
			prep.setString(3, "发放");
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				arr.add(res.getString(1));
			}
			res.close();
			prep.close();
			con.close();
		} catch (SQLException e) {
			// Errors are logged, and the list is returned with whatever was added before the
			// failure.
			KbsPlugin.opeError("获取己发放补丁列表出错：", e);
		} catch (ClassNotFoundException e) {
			KbsPlugin.opeError("找不到数据库驱动类：", e);
		} catch (IOException e) {
			KbsPlugin.opeError("指定的文件不存在：", e);
		}
		return arr;
	}

	/**
	 * 获取版本号
	 */
	public String getVersion(String v) {
		// Keeps only the first three digits, joined by dots. For example, "EAS 7.0.0 SP1" gives
		// "7.0.0". Fewer than three digits are returned as they are, such as "0" for a failed
		// version lookup, which matches no version.
		String tv = "";
		for (int i = 0; i < v.length(); i++) {
			char t = v.charAt(i);
			if (Character.isDigit(t)) {
				tv = new StringBuffer(tv).append(t).toString();
			}
		}
		char[] ch = tv.toCharArray();
		if (ch.length < 3)
			return tv;
		// Each of the three digits becomes one version part. So "10.2.3" gives "1.0.2", because
		// digits are joined before splitting.
		tv = new StringBuffer().append(ch[0]).append(".").append(ch[1]).append(".").append(ch[2]).toString();
		return tv;
	}

	/**
	 * 获取产品名称
	 */
	public String getProductName(String v) {
		String tmp = "";
		for (int i = 0; i < v.length(); i++) {
			char t = v.charAt(i);
			if (Character.isLetterOrDigit(v.charAt(i))) {
				// Only the ASCII letters A–Z and a–z are kept. Digits and other letters pass
				// isLetterOrDigit but fail this range test, so "ab 8.1" gives "AB".
				if ((t > 64 && t < 91) || (t > 96 && t < 123))
					tmp = new StringBuffer(tmp).append(t).toString();
			}
		}
		if (tmp.trim().length() > 0)
			return tmp.toUpperCase();
		else
			return "EAS";

	}

	@SuppressWarnings("unchecked")
	public ArrayList moduleCheck(List items) {
		ArrayList arr = new ArrayList();
		if (items == null || items.size() == 0)
			return arr;
		String sql = "select distinct FModule from T_Projects where FState=1 and FType!=? and ( ";
		for (int i = 0; i < items.size(); i++)
			sql = new StringBuffer(sql).append(" FName=? or").toString();
		sql = new StringBuffer(sql.substring(0, sql.length() - 2)).append(")").toString();
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		ResultSet res = null;
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, "METAS");
			for (int i = 0; i < items.size(); i++) {
				Items tempit = (Items) items.get(i);
				// Placeholder 1 holds the excluded type, so item i binds at i+2.
				prep.setString(i + 2, tempit.getName());
			}
			res = prep.executeQuery();
			while (res.next()) {
				String tmp = res.getString(1);
				if (!arr.contains(tmp)) {
					arr.add(tmp);
				}
			}
		} catch (SQLException e) {
			KbsPlugin.opeError("项目模块分类条件检测出错：", e);
			// On error the list holds any modules read before the failure.
			return arr;
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError("项目模块分类条件检测出错：", e);
			}
		}
		return arr;
	}

	/**
	 * 获取所有的模块分类
	 */
	public String getAllModule() {
		String str = "";
		try {
			String sql = "select  distinct FModule from T_Projects where FState=1 order by FModule";
			Connection con = DB.getConnection();
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				// Module names are trimmed and each is followed by ";". On error the text read so
				// far is returned.
				str = new StringBuffer(str).append(res.getString("FModule").trim()).append(";").toString();
			}
			res.close();
			prep.close();
			con.close();
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取所有的模块分类出错：", e);
			return str;
		}
		return str;
	}

	/**
	 * 根据补丁号获取补丁范围
	 */
	public String getPatchScope(String num) {
		// "all" is returned when the driver, properties or query fail. If no row matches, first()
		// is false, getString throws SQLException and "all" remains.
		String str = "all";
		String sql = "select FPatch_Scope from V_Patch_EasPatchTool where FPatch_Code=?";
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			Properties dmp = new Properties();
			dmp.load(this.getClass().getResourceAsStream("dmp.properties")); // dmp连接信息文件
			Connection con = DriverManager.getConnection(dmp.getProperty("url"), dmp.getProperty("user"), dmp
					.getProperty("pass"));
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prep.setString(1, num);
			ResultSet res = prep.executeQuery();
			res.first();
			str = res.getString(1);
			res.close();
			prep.close();
			con.close();
		} catch (ClassNotFoundException e) {
			KbsPlugin.opeError("找不到驱动类：", e);
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取DMP中的补丁号信息执行出错：", e);
		} catch (IOException e) {
			KbsPlugin.opeError("获取DMP数据库配置信息出错：", e);
		}
		return str;
	}

	/**
	 * 判断所选项目是否在一个模块里面
	 */
	public boolean checkSameModule(String[] names, String module) {
		// An empty name list counts as all in one module.
		if (names == null || names.length == 0)
			return true;
		// Counts named active projects that belong to a module other than the given one. A count
		// of 0 means all of them are in that module.
		String sql = "select count(*) from T_Projects where FState=1 and FModule!=? and ( ";
		for (int i = 0; i < names.length; i++) {
			sql = new StringBuffer(sql).append(" FName=? or").toString();
		}
		sql = new StringBuffer(sql.substring(0, sql.length() - 2)).append(")").toString();
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		ResultSet res = null;
		int count = 0;
		try {
			prep = con.prepareStatement(sql);
			prep.setString(1, module);
			for (int i = 0; i < names.length; i++)
				prep.setString(i + 2, names[i]);
			res = prep.executeQuery();
			while (res.next()) {
				count = res.getInt(1);
			}
		} catch (SQLException e) {
			KbsPlugin.opeError("补丁模块类型检测出错：", e);
			// A query failure reports "not the same module", which blocks the caller's next step.
			return false;
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError("补丁模块类型检测出错：", e);
			}
		}
		if (count == 0)
			return true;
		else
			return false;
	}

	/**
	 * 根据补丁号获取补丁的类型和版本信息
	 */
	public String getPatchTypeAndVersion(String num) {
		String str = "";
		String sql = "select FProduct_Name,FVersion_Num from V_Patch_EasPatchTool where FPatch_Code=?";
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			Properties dmp = new Properties();
			dmp.load(this.getClass().getResourceAsStream("dmp.properties")); // dmp连接信息文件
			Connection con = DriverManager.getConnection(dmp.getProperty("url"), dmp.getProperty("user"), dmp
					.getProperty("pass"));
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prep.setString(1, num);
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				// String.valueOf turns a null product name into "null". The last row wins, giving
				// "PRODUCT/VERSION" in upper case, or "" when there is no row.
				str = new StringBuffer(String.valueOf(res.getString("FProduct_Name"))).append("/")
						.append(res.getString("FVersion_Num")).toString();
			}
			res.close();
			prep.close();
			con.close();
		} catch (ClassNotFoundException e) {
			KbsPlugin.opeError("找不到驱动类：", e);
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取DMP中的补丁号的类型和版本信息执行出错：", e);
		} catch (IOException e) {
			KbsPlugin.opeError("获取DMP数据库配置信息出错：", e);
		}
		return str.toUpperCase();
	}

	/**
	 * 根据补丁号获取补丁类型
	 */
	public String getPatchType(String num) {
		String str = "";
		String sql = "select FProduct_Name from V_Patch_EasPatchTool where FPatch_Code=?";
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			Properties dmp = new Properties();
			dmp.load(this.getClass().getResourceAsStream("dmp.properties")); // dmp连接信息文件
			Connection con = DriverManager.getConnection(dmp.getProperty("url"), dmp.getProperty("user"), dmp
					.getProperty("pass"));
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			prep.setString(1, num);
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				// With several rows the last product name wins. With none, "" is returned.
				str = res.getString("FProduct_Name");
			}
			res.close();
			prep.close();
			con.close();
		} catch (ClassNotFoundException e) {
			KbsPlugin.opeError("找不到驱动类：", e);
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取DMP中的补丁号的类型和版本信息执行出错：", e);
		} catch (IOException e) {
			KbsPlugin.opeError("获取DMP数据库配置信息出错：", e);
		}
		return str.toUpperCase();

	}

	/**
	 * 获取所有有效项目的分类，以分号分隔
	 * 
	 * @return 出错时返回"0"
	 */
	public String getClassfy() {
		String v = "";
		try {
			String sql = "select distinct FClassify from T_Projects where (FState=1) and (FPID>0) ";
			Connection con = DB.getConnection();
			PreparedStatement prep = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				// Values are not trimmed, unlike getAllModule, and each is followed by ";".
				v = new StringBuffer(v).append(res.getString(1)).append(";").toString();
			}
			res.close();
			prep.close();
			con.close();
		} catch (SQLException e) {
			KbsPlugin.opeError("jdbc获取构建服务器版本出错：", e);
			v = "0";
		}
		return v;
	}
}
