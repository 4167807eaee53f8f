/*
 * Cancels tasks selected in a table by setting their FState to 0 and recording who undid them,
 * when and from which address. run limits the selection to 20 rows, asks for confirmation, and
 * sorts each row into one of two groups. Rows that may be cancelled are: every row for an admin;
 * otherwise rows committed more than four hours ago, or rows that checkOwnerTask accepts. The rows
 * that may not be cancelled are listed in a warning. cancelTask builds one UPDATE per row against
 * the table for its catalog, and for patches two extra statements. It runs them all as a single
 * batch, after which the table is reloaded from Model.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.DB;
import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.Model;
import com.dornemex.kbs.bean.TaskRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;

public class CancelAction extends Action {

	private TableViewer tv;

	/**
	 * When true, every selected row is cancelled with no time or ownership check.
	 */
	private boolean admincancel;

	public CancelAction(TableViewer tv, boolean isadmin) {
		super();
		this.tv = tv;

		this.admincancel = isadmin;

		this.setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin
				.getDefault().getBundle().getEntry("icons/Delete.gif")));
	}

	/**
	 * Also switches the icon to a gray version while the action is disabled.
	 */
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		if (enable) {
			this.setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin
					.getDefault().getBundle().getEntry("icons/Delete.gif")));
		} else {
			this.setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin
					.getDefault().getBundle()
					.getEntry("icons/Delete_Gray.gif")));
		}
	}

	public void run() {

		TableItem[] it = tv.getTable().getSelection();

		if (it.length > 20) {
			MessageDialog
					.openWarning(tv.getControl().getShell(), "KBS警告",
							"  你一次要求取消的任务数量超出限制[一次最多可以同时取消20个己经提交的任务]，请分成多次提交。");
			return;
		}

		if (!MessageDialog.openQuestion(tv.getControl().getShell(), "KBS询问",
				" 你确定要取消这些任务吗?")) {
			return;
		}

		ArrayList owner = new ArrayList();
		HashMap filter = new HashMap();

		for (int i = 0; i < it.length; i++) {
			TaskRow data = (TaskRow) it[i].getData();

			long committime = data.getCommitTime().getTime();
			long nowtime = Calendar.getInstance().getTimeInMillis();

			if (admincancel) {
				owner.add(data);
			} else {

				// Four hours is 60*60*4*1000 = 14,400,000 ms. Rows older than that are accepted
				// without an ownership check.
				if (nowtime > (committime + (60 * 60 * 4 * 1000))) {
					owner.add(data);
				} else {
					if (checkOwnerTask(data)) {
						owner.add(data);
					} else {
						// The key is seq_catalog, e.g. "15_build", as the warning's format text
						// describes.
						filter.put(new StringBuffer(String.valueOf(data
								.getSeq())).append("_").append(
								data.getCatalog()).toString(), String
								.valueOf(data.getSeq()));
					}
				}
			}

		}// for

		if (filter.size() > 0) {
			String filterKeys = filter.keySet().toString();

			MessageDialog
					.openWarning(
							tv.getControl().getShell(),
							"KBS警告",
							new StringBuffer(
									"  下面列表中的任务不能被取消(信息格式:任务编号_任务类型):\n")
									.append(filterKeys)
									.append(
											"\n 这些任务可能是其它人提交的、己经开始或结束,你不能取消这些任务,你只能取消你自己提交的而且没有结束任务.")
									.toString());
		}

		if (owner.size() == 0) {
			return;
		}

		cancelTask(owner);

		// Runs even when cancelTask reported an error, so the table shows the current database
		// state.
		tv.setInput(Model.getInstance().getTask());
		tv.refresh(tv.getInput());

		owner.clear();
		filter.clear();
	}

	private boolean checkOwnerTask(TaskRow task) {
		boolean validate = false;

		final Info info = new Info();
		final String user = info.getHostUser();
		final String ip = info.getHostAddress();

		// The user name is compared case-insensitively, the IP exactly. Both must match this host
		// before the state is read.
		if (task.getCommituser().toLowerCase().equals(user.toLowerCase())
				&& task.getCommitIP().equals(ip)) {
			validate = true;

			// output and config share T_Output. A catalog outside the five listed leaves the name
			// empty, so the query fails and the method returns false after reporting.
			String tableName = "";

			if (task.getCatalog().toLowerCase().equals("build"))
				tableName = "T_Tasks";

			if (task.getCatalog().toLowerCase().equals("output")
					|| task.getCatalog().toLowerCase().equals("config"))
				tableName = "T_Output";

			if (task.getCatalog().toLowerCase().equals("update"))
				tableName = "T_Update";

			if (task.getCatalog().toLowerCase().equals("patches"))
				tableName = "T_Patches";

			Connection con = DB.getConnection();

			PreparedStatement prep = null;
			ResultSet res = null;
			try {

				final String sql = new StringBuffer("select FState from ")
						.append(tableName).append(" where FSeq=?").toString();

				prep = con.prepareStatement(sql);

				prep.setInt(1, task.getSeq());

				res = prep.executeQuery();

				// Any row for this FSeq whose state is neither 4 nor 400 rejects the task. When no
				// row is found, validate stays true.
				while (res.next()) {
					if (res.getInt(1) != 4 && res.getInt(1) != 400)
						validate = false;
				}

			} catch (SQLException e) {
				KbsPlugin.opeError(" 验证任务状态时出错:", e);
				return false;
			} finally {
				try {
					if (res != null)
						res.close();
					if (prep != null)
						prep.close();
					con.close();
				} catch (SQLException e) {
					KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
					return false;
				}
			}

		} else {
			validate = false;
		}

		return validate;
	}

	// Doubles single quotes so a value can be placed inside a SQL string literal.
	private static String escape(String value) {
		// null passes through. For example, "a'b" becomes "a''b".
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	private void cancelTask(ArrayList selected) {

		ArrayList sqlArr = new ArrayList();

		Info info = new Info();
		String user = escape(info.getHostUser());
		String ip = escape(info.getHostAddress());
		// One timestamp is shared by all statements, so every row cancelled together gets the same
		// FUndoTime. The literal uses Timestamp's yyyy-mm-dd hh:mm:ss.f text form.
		Timestamp stamp = new Timestamp(Calendar.getInstance()
				.getTimeInMillis());

		for (int i = 0; i < selected.size(); i++) {
			String sql = "";

			TaskRow row = (TaskRow) selected.get(i);

			if (row.getCatalog().toLowerCase().equals("build")) {
				sql = new StringBuffer("update T_Tasks set FState=0,FUndoUser='").append(user)
						.append("', FUndoIP='").append(ip)
						.append("', FUndoTime='").append(stamp.toString())
						.append("' where FSeq=").append(row.getSeq())
						.toString();
			}

			
			if (row.getCatalog().toLowerCase().equals("update")) {
				sql = new StringBuffer("update T_Update set FState=0,FUndoUser='").append(user)
						.append("', FUndoIP='").append(ip)
						.append("', FUndoTime='").append(stamp.toString())
						.append("' where FSeq=").append(row.getSeq())
						.toString();
			}
			
			
			if (row.getCatalog().toLowerCase().equals("output")
					|| row.getCatalog().toLowerCase().equals("config")) {
				sql = new StringBuffer("update T_Output set FState=0,FUndoUser='").append(user)
						.append("', FUndoIP='").append(ip)
						.append("', FUndoTime='").append(stamp.toString())
						.append("' where FSeq=").append(row.getSeq())
						.toString();
			}
			
			
			if (row.getCatalog().toLowerCase().equals("patches")) {
				sql = new StringBuffer("update T_Patches set FState=0,FUndoUser='").append(user)
						.append("', FUndoIP='").append(ip)
						.append("', FUndoTime='").append(stamp.toString())
						.append("' where FSeq=").append(row.getSeq())
						.toString();
				
				// For a patch, its name selects the T_PatchSQL rows in state 4 to reset and the
				// T_Projects rows whose FPatchNum equals it to unlock.
				final String patchsql = new StringBuffer("update T_PatchSQL set FState=0 where FState=4 and FName='").append(escape(row.getName())).append("'").toString();
				
				final String locksql =  new StringBuffer("update T_Projects set FLocked='false' where FLocked='true' and FState=1 and FPatchNum='").append(escape(row.getName())).append("'").toString();
				
				// Added before the row's own update, so for a patch the order is unlock, patch
				// SQL, then T_Patches.
				sqlArr.add(locksql);
				sqlArr.add(patchsql);
			}
			
			
			sqlArr.add(sql);

		} // for loop

		Connection con = DB.getConnection();

		Statement stat = null;
		try {

			stat = con.createStatement();

			for (int i = 0; i < sqlArr.size(); i++) {
				String sql = (String) sqlArr.get(i);
				stat.addBatch(sql);
			}

			// Results are not checked. A failure is reported here, and run cannot tell that it
			// happened.
			stat.executeBatch();

		} catch (SQLException e) {
			KbsPlugin.opeError(" 取消提交的任务时出错:", e);
		} finally {
			try {
				if (stat != null)
					stat.close();
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				return;
			}
		}
	}

}
