/*
 * Builds the data for a project tree and a task list from database tables. loadData gets active
 * project rows through getTreeNode, which first loads the jar and metas output lists for each
 * project id and attaches them to each row. It then groups the rows under one catalog node per
 * distinct catalog, beneath an invisible root. getTask collects pending rows from the build,
 * output and patch task tables into one list and tags each row with its source. Each query method
 * opens its own connection from DB and closes it before returning, and reports failures through
 * KbsPlugin.opeError instead of throwing them.
 */
package com.dornemex.kbs;

import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.bean.JarItem;
import com.dornemex.kbs.bean.TaskRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 此类用来生成树节点
 * */
public class Model {
	/**
	 * Single shared instance, created when the class loads; the private constructor leaves
	 * getInstance as the only way to reach it.
	 */
	private static Model model = new Model();

	private Model() {

	}

	public static Model getInstance() {
		return model;
	}

	// 填充数据
	public Nodes loadData() {
		// Id -1 marks the hidden root; the catalog nodes below it take -2, -3 and so on.
		Nodes invisibleRoot = new Nodes(); // 不可见的父节点。它不会被显示到树形结构中.
		invisibleRoot.setName("root");
		invisibleRoot.setId(-1);
		invisibleRoot.setCatalog("root");

		// 获取所有的树节点
		ArrayList arr = getTreeNode();
		// A failed query has been reported already; the tree then shows no projects.
		if (arr == null)
			arr = new ArrayList();

		// 根结点下的二级结点(目录)名称
		HashSet set = new HashSet();
		// 保存catalog及对应的对象
		HashMap map = new HashMap();

		// 将所有树节点的catalog字段放到Set中,防止重复
		for (int i = 0; i < arr.size(); i++) {
			String tempName = ((Items) arr.get(i)).getCatalog();
			// set的判断是否含有是用Object的equals方法的.
			if (!set.contains(tempName)) {
				set.add(tempName);
			}
		}
		// 将Set中的元素取出添加到不可见父节点的子节点中
		Iterator itor = set.iterator();
		// Starts at -1 and is decremented before use, so three catalogs give ids -2, -3 and -4;
		// their order follows HashSet iteration, not the ORDER BY of the query.
		int tempIndex = -1;
		while (itor.hasNext()) {
			tempIndex--;
			// 目录名称
			String rootNodeName = (String) itor.next();
			Nodes catalogNode = new Nodes();
			catalogNode.setProperty("canhavechild", "yes");
			catalogNode.setId(tempIndex);
			// The display name is upper-cased, but the map key below stays lower-case to match the
			// lower-cased, trimmed catalog that getTreeNode stores on each Items, which the lookup
			// in the next loop relies on.
			catalogNode.setName(rootNodeName.toUpperCase());
			catalogNode.setClassfiy("nodes");
			// 将Node保存以方便将其各子节点添加
			map.put(rootNodeName.toLowerCase(), catalogNode);
			invisibleRoot.addChild(catalogNode);
		}

		// Every catalog in the map came from one of these same rows, so the lookup finds a catalog
		// node for each project.
		for (int i = 0; i < arr.size(); i++) {
			Items it = (Items) arr.get(i);
			it.setProperty("canhavechild", "no");
			Nodes parent = (Nodes) map.get(it.getCatalog());
			parent.addChild(it);
		}

		// Only the temporary collections are emptied; the Items stay reachable through the
		// returned tree.
		arr.clear();
		set.clear();
		map.clear();

		return invisibleRoot;
	}

	// 获取树值节点元素
	private ArrayList getTreeNode() {

		// Both maps are keyed by the project id as a string and are loaded before the project
		// query, so each row can pick up its lists.
		HashMap jarout = getJarItem();
		HashMap metasout = getMetasItem();
		ArrayList arr = new ArrayList();

		String sql = "SELECT FPID, FName, FCatalog, FSrc, FMetas, FNameSpace, FOwnerUserName, FOwnerUserMail, FClassify, FPlugindir,FModule,FJspOutPath,FRemark from T_Projects where FState=1 order by FCatalog";
		Connection con = DB.getConnection();
		PreparedStatement pre = null;
		ResultSet result = null;

		try {
			pre = con.prepareStatement(sql);
			result = pre.executeQuery();
			while (result.next()) {
				Items it = new Items();
				it.setId(result.getInt("FPID"));
				// getString gives null for a SQL NULL, so a null name or catalog throws here and
				// lands in the catch, which returns null.
				it.setName(result.getString("FName").trim());
				it.setCatalog(result.getString("FCatalog").toLowerCase().trim());
				it.setSrc(result.getString("FSrc"));
				it.setMetas(result.getString("FMetas"));
				it.setNamespace(result.getString("FNameSpace"));
				// A project with no matching T_JarOut rows gets null from the map, so its jar or
				// metas list is null rather than empty.
				it.setJarOutArr((ArrayList) jarout.get(String.valueOf(it.getId())));
				it.setMetasOutArr((ArrayList) metasout.get(String.valueOf(it.getId())));
				it.setOwnerusername(result.getString("FOwnerUserName"));
				it.setOwnerusermail(result.getString("FOwnerUserMail"));
				it.setPluginDir(result.getString("FPlugindir"));
				it.setClassfiy(result.getString("FClassify"));
				it.setModule(result.getString("FModule"));
				it.setJspOutPath(result.getString("FJspOutPath"));
				it.setRemark(result.getString("FRemark"));
				arr.add(it);
			}
		} catch (Exception e) {
			// Returning null signals failure; loadData treats that as no projects.
			KbsPlugin.opeError("访问数据库中的项目表的记录时出错:", e);
			return null;
		} finally {
			try {
				if (result != null)
					result.close();
				if (pre != null)
					pre.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				// A failure while closing also returns null, and the list already built is
				// dropped.
				return null;
			}
		}

		return arr;
	}

	/**
	 * Results are grouped by source in this order: build, output, patches. They are sorted by
	 * commit time only within each group, and a failed query adds nothing more from its table
	 * while the other queries still run.
	 */
	public ArrayList getTask() {
		ArrayList arr = new ArrayList();
		getBuildTask(arr);
		getOutputTask(arr);
		getPatchesTask(arr);
		return arr;
	}

	// 获取编译任务
	private void getBuildTask(ArrayList arr) {
		// Only states 4 and 104 are listed, and every build row is tagged with the catalog build.
		String sql = "select FSeq,FName,FCommitUser,FCommitIP,FCommitTime,FState,FLogFileName from T_Tasks where FState=4 or FState=104 order by FCommitTime";
		Connection con = DB.getConnection();
		PreparedStatement pre = null;
		ResultSet result = null;

		try {
			pre = con.prepareStatement(sql);
			result = pre.executeQuery();
			while (result.next()) {
				TaskRow it = new TaskRow();
				it.setSeq(result.getInt("FSeq"));
				// The name is lower-cased and trimmed here, the same as in the other two task
				// queries.
				it.setName(result.getString("fname").toLowerCase().trim());
				it.setCommituser(result.getString("FCommitUser"));
				it.setCommitIP(result.getString("FCommitIP"));
				it.setCommitTime(result.getTimestamp("FCommitTime"));
				it.setState(result.getInt("FState"));
				it.setLogfile(result.getString("FLogFileName"));
				it.setCatalog("build");
				arr.add(it);
			}
		} catch (Exception e) {
			// Rows read before the error stay in arr, because each one was added as it was read.
			KbsPlugin.opeError("访问数据库中的构建任务表的记录时出错:", e);
		} finally {
			try {
				if (result != null)
					result.close();
				if (pre != null)
					pre.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
			}
		}
	}

	// 获取输出任务
	private void getOutputTask(ArrayList arr) {
		String sql = "select FSeq,FName,FCommitUser,FCommitIP,FCommitTime,FState,FLogFileName from T_Output where FState=4 or FState=104 or FState=400 order by FCommitTime";
		Connection con = DB.getConnection();
		PreparedStatement pre = null;
		ResultSet result = null;

		try {
			pre = con.prepareStatement(sql);
			result = pre.executeQuery();
			while (result.next()) {
				TaskRow it = new TaskRow();
				it.setSeq(result.getInt("FSeq"));
				it.setName(result.getString("fname").toLowerCase().trim());
				it.setCommituser(result.getString("FCommitUser"));
				it.setCommitIP(result.getString("FCommitIP"));
				it.setCommitTime(result.getTimestamp("FCommitTime"));
				it.setState(result.getInt("FState"));
				it.setLogfile(result.getString("FLogFileName"));
				// FState=4是输出任务,FState=104是处理中的输出任务
				if (result.getInt("FState") == 4 || result.getInt("FState") == 104) {
					it.setCatalog("output");
					// FState=400是配置任务
				} else if (result.getInt("FState") == 400) {
					it.setCatalog("config");
				}
				arr.add(it);
			}
		} catch (Exception e) {
			KbsPlugin.opeError("访问数据库中的输出记录表时出错:", e);
		} finally {
			try {
				if (result != null)
					result.close();
				if (pre != null)
					pre.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
			}
		}
	}

	// 获取补丁包任务
	private void getPatchesTask(ArrayList arr) {
		// Same shape as the build query, but it reads T_Patches and tags rows with patches.
		String sql = "select FSeq,FName,FCommitUser,FCommitIP,FCommitTime,FState,FLogFileName from T_Patches where FState=4 or FState=104 order by FCommitTime";
		Connection con = DB.getConnection();
		PreparedStatement pre = null;
		ResultSet result = null;

		try {
			pre = con.prepareStatement(sql);
			result = pre.executeQuery();
			while (result.next()) {
				TaskRow it = new TaskRow();
				it.setSeq(result.getInt("FSeq"));
				it.setName(result.getString("fname").toLowerCase().trim());
				it.setCommituser(result.getString("FCommitUser"));
				it.setCommitIP(result.getString("FCommitIP"));
				it.setCommitTime(result.getTimestamp("FCommitTime"));
				it.setState(result.getInt("FState"));
				it.setLogfile(result.getString("FLogFileName"));
				it.setCatalog("patches");
				arr.add(it);
			}
		} catch (Exception e) {
			KbsPlugin.opeError("访问数据库中的输出记录表时出错:", e);
		} finally {
			try {
				if (result != null)
					result.close();
				if (pre != null)
					pre.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
			}
		}
	}

	/**
	 * Groups the active jar-type rows of T_JarOut by project id, each list in FSeq order; rows
	 * with FPID 7, 7 and 9 give {"7": [first, second], "9": [third]}.
	 */
	private HashMap getJarItem() {
		HashMap map = new HashMap();
		String sql = "select FPID,FJarName,FOutPath from T_JarOut where FState=1 and FType=? order by FSeq";
		Connection con = DB.getConnection();
		PreparedStatement pre = null;
		ResultSet result = null;
		try {
			pre = con.prepareStatement(sql);
			pre.setString(1, "jar");
			result = pre.executeQuery();
			while (result.next()) {
				int id = result.getInt("FPID");
				JarItem jar = new JarItem();
				jar.setJarName(result.getString("FJarName"));
				jar.setJarOutPath(result.getString("FOutPath"));
				// 先在map中取,如果有则说明之前有了,则向arr中追加在重新放一下覆盖map中的,如果没有则需要创建
				ArrayList arr;
				if (map.containsKey(String.valueOf(id))) {
					arr = (ArrayList) map.get(String.valueOf(id));
					arr.add(jar);
				} else {
					arr = new ArrayList();
					arr.add(jar);
				}
				// When the list already existed, putting it back stores the same object again, so
				// the map is unchanged.
				map.put(String.valueOf(id), arr);
			}
		} catch (Exception e) {
			KbsPlugin.opeError("访问数据库中的sql关联关系表时出错:", e);
			// On failure null is returned instead of a map, the same as when closing fails below.
			return null;
		} finally {
			try {
				if (result != null)
					result.close();
				if (pre != null)
					pre.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				return null;
			}
		}
		return map;
	}

	/**
	 * Same grouping as getJarItem, with FType bound to metas instead of jar.
	 */
	private HashMap getMetasItem() {
		HashMap map = new HashMap();
		String sql = "select FPID,FJarName,FOutPath from T_JarOut where FState=1 and FType=? order by FSeq";
		Connection con = DB.getConnection();
		PreparedStatement pre = null;
		ResultSet result = null;
		try {
			pre = con.prepareStatement(sql);
			pre.setString(1, "metas");
			result = pre.executeQuery();
			while (result.next()) {
				int id = result.getInt("FPID");
				JarItem jar = new JarItem();
				jar.setJarName(result.getString("FJarName"));
				jar.setJarOutPath(result.getString("FOutPath"));
				// 先在map中取,如果有则说明之前有了,则向arr中追加在重新放一下覆盖map中的,如果没有则需要创建
				ArrayList arr;
				if (map.containsKey(String.valueOf(id))) {
					arr = (ArrayList) map.get(String.valueOf(id));
					arr.add(jar);
				} else {
					arr = new ArrayList();
					arr.add(jar);
				}
				map.put(String.valueOf(id), arr);
			}
		} catch (Exception e) {
			KbsPlugin.opeError("访问数据库中的sql关联关系表时出错:", e);
			return null;
		} finally {
			try {
				if (result != null)
					result.close();
				if (pre != null)
					pre.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				return null;
			}
		}
		return map;
	}
}
