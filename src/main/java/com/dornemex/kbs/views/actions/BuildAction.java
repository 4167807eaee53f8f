/*
 * Submits the build items selected in a tree as new rows in T_Tasks, then asks a server to start
 * processing them. run checks permission and selection size, may ask for a change number, and
 * collects the selected Items by id. taskIsExists then finds ids already in T_Tasks with FState 4
 * or 104; run warns about them and drops them. When any remaining item's classification is "bos",
 * a remark is also requested. storeTask inserts one row per item in a single batch, the task view
 * is refreshed, and the joined classifications go to Info.sendCommand. The comment field carries
 * the text from the dialogs in run to storeTask.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.DB;
import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.dialogs.RemarkDialog;
import com.dornemex.kbs.views.TaskView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;

public class BuildAction extends Action {

	private TreeViewer viewer;
	/**
	 * Reset at the start of each run and written to FCommitComment for every inserted row.
	 */
	private String comment = "";

	/**
	 * Created once and reused for the permission check, host user and address, log file name and
	 * sendCommand.
	 */
	private Info info;

	public BuildAction(TreeViewer tv) {
		super();
		this.viewer = tv;
		this.setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin
				.getDefault().getBundle().getEntry("icons/Build.gif")));
		info = new Info();
	}

	public void run() {

		// Blocks only when both checks fail, so an admin passes even without build permission.
		if (!info.isAdmin() && !info.isAllowBuild()) {
			MessageDialog.openInformation(viewer.getControl().getShell(), "KBS提示",
							new StringBuffer("很抱歉,您不能进行  [提交构建] 操作,")
									.append(info.getAllowBuildComment())
									.toString());

			return;
		}

		comment = "";

		TreeItem[] it = viewer.getTree().getSelection();

		// Exactly 20 selected items are still accepted.
		if (it.length > 20) {
			MessageDialog
					.openWarning(viewer.getControl().getShell(),
							"KBS警告",
							"  你一次提交的项目数量超出限制[一次最多可以同时提交20个项目]，请分成多次提交。");
			return;
		}

		// A cancelled dialog returns null, which is rejected the same way as blank input.
		if (info.getCommitComment()) {
			InputDialog input = new InputDialog(viewer.getControl().getShell(),
					"变更号码", " 在DMP里面申请的变更号，如：CDC005426", "", null);

			input.open();

			comment = input.getValue();

			if (comment == null || comment.trim().length() == 0) {
				MessageDialog
						.openWarning(viewer.getControl().getShell(), "KBS警告",
								"  你必须输入变更号码，否则不能提交任务。");
				return;
			}
		}

		// Keyed by the id as a String, so keys match those taskIsExists builds from FPID.
		// Duplicate ids collapse into one entry.
		HashMap selected = new HashMap();
		for (int i = 0; i < it.length; i++) {
			Items data = (Items) it[i].getData();
			selected.put(String.valueOf(data.getId()), data);
		}

		HashMap exists = taskIsExists(selected);

		// The lookup failed and has been reported; nothing is submitted.
		if (exists == null)
			return;

		if (exists.size() > 0) {

			// Lists id=name pairs, e.g. "[12=Core, 15=Web]".
			String existsName = exists.entrySet().toString();

			MessageDialog
					.openWarning(viewer.getControl().getShell(),
							"KBS警告",
							new StringBuffer(
									" 以下列表中的项目己经被提交过了：\n")
									.append(existsName)
									.append(
											"\n 对于己经提交过一次的项目，不允许重复提交，\n系统将会自动的过滤掉这些将会重复被提交的项目。")
									.toString());

			Iterator itor = exists.keySet().iterator();
			while (itor.hasNext()) {
				String keyID = (String) itor.next();
				selected.remove(keyID);
			}

		}

		// Every item was already submitted, so the view is refreshed but nothing is inserted or
		// sent.
		if (selected.size() == 0) {
			exists.clear();
			selected.clear();
			this.freshTaskView();
			return;
		}

		String command = "";

		// Each non-empty classification is lowercased, trimmed and followed by ";". For example,
		// "BOS " and "Web" give "bos;web;".
		Iterator iterator = selected.values().iterator();

		while (iterator.hasNext()) {
			Items idata = (Items) iterator.next();
			if (!idata.getClassfiy().equals(""))
				command += idata.getClassfiy().toLowerCase().trim() + ";";
		}

		if (command.indexOf("bos;") >= 0) {

			RemarkDialog dia = new RemarkDialog(viewer.getControl().getShell());
			dia.open();
			// Cancelling the remark dialog ends the run before anything is stored.
			if (dia.getReturnCode() != dia.OK) {
				return;
			}
			// With no change number requested, the stored comment becomes ";" plus the remark.
			comment += ";" + dia.getContent();
			dia.close();
		}

		// A false result means the insert error was already reported, so no refresh or command
		// follows.
		if (selected.size() > 0 && !storeTask(selected))
			return;

		this.freshTaskView();

		// The rows are already inserted at this point, so a result below 1 only produces a message
		// asking the user to cancel them.
		if (info.sendCommand(command) < 1) {
			MessageDialog
					.openError(
							viewer.getControl().getShell(),
							"KBS错误",
							" 和服务器通信失败，无法通过服务器开始处理,因此请您取消刚才提交的项目。");
		}

		command = null;

		exists.clear();
		selected.clear();
	}

	private boolean storeTask(HashMap selected) {

		final String insert = "insert into T_Tasks (FPID,FName,FlogFileName,FCommitUser,FCommitTime,FCommitIP,FCommitComment,FState) values(?,?,?,?,?,?,?,?)";

		Connection con = DB.getConnection();

		PreparedStatement prep = null;
		try {
			prep = con.prepareStatement(insert);

			Iterator itor = selected.keySet().iterator();
			while (itor.hasNext()) {
				String keyID = (String) itor.next();
				Items item = (Items) selected.get(keyID);

				// The log file name is name_hostUser_logFileName. For example, "Core", "u1" and
				// "b.log" give "Core_u1_b.log".
				prep.setInt(1, item.getId());
				prep.setString(2, item.getName());
				prep
						.setString(
								3,
								new StringBuffer(String.valueOf(
										item.getName())).append("_")
										.append(info.getHostUser()).append(
												"_").append(
												info.getLogFileName()).toString());
				prep.setString(4, info.getHostUser());
				Timestamp stamp = new Timestamp(Calendar.getInstance()
						.getTimeInMillis());
				prep.setTimestamp(5, stamp);
				prep.setString(6, info.getHostAddress());
				prep.setString(7, comment);
				// FState 4 is one of the states taskIsExists matches, so these ids are filtered
				// out on later runs.
				prep.setInt(8, 4);
				prep.addBatch();
			}

			int[] row = prep.executeBatch();

			// A count mismatch is only reported; the method still returns true.
			if (row.length != selected.size()) {
				MessageDialog
						.openError(
								viewer.getControl().getShell(),
								"KBS错误",
								new StringBuffer(
										"部分任务无法提交,提交任务时出错,状态码:")
										.append(row.length).append("-").append(
												selected.size()).toString());
			}

		} catch (SQLException e) {
			KbsPlugin.opeError("提交任务时出错：", e);
			return false;
		} finally {
			try {
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
			}
		}
		return true;
	}

	private HashMap taskIsExists(HashMap pid) {

		HashMap key = new HashMap();

		// The key set "[3, 7]" becomes "(3, 7)" for the IN list.
		String keyStr = pid.keySet().toString().replace('[', '(').replace(']',
				')');

		final String sql = new StringBuffer(
				"select FPID,FName from T_Tasks where (FState=4 or FState=104) and FPID in ")
				.append(keyStr).toString();

		Connection con = DB.getConnection();

		PreparedStatement prep = null;
		ResultSet res = null;
		try {
			prep = con.prepareStatement(sql);

			res = prep.executeQuery();
			while (res.next()) {

				int id = res.getInt("FPID");
				String name = res.getString("FName");

				key.put(String.valueOf(id), name);
			}

		} catch (SQLException e) {
			KbsPlugin.opeError("过滤信息时出错：", e);
			// null tells run that the lookup failed.
			return null;
		} finally {
			try {
				if (res != null)
					res.close();
				if (prep != null)
					prep.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				// A close failure also returns null and discards the rows already read.
				return null;
			}
		}

		return key;
	}

	private void freshTaskView() {

		IViewPart part = KbsPlugin.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().findView(
						"com.dornemex.kbs.views.TaskView");

		// A closed task view lists the tasks when it is opened again.
		if (part == null)
			return;

		// The view gets focus before it reloads its list.
		part.setFocus();

		((TaskView) part).fresh();
	}

}
