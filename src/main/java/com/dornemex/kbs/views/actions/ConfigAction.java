/*
 * Lets a user submit configuration files: run checks that the user is an admin or allowed to
 * submit configuration, and it may ask for a change number. It then opens ConfigFilesDialog with
 * SVN and permission settings taken from Info. When the dialog returns OK, storeConfigTask writes
 * the chosen entries as one row of T_Output, and only after that succeeds is "config;" sent to the
 * server. The comment field carries the change number from run into the inserted row.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.DB;
import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.ConfigFiles;
import com.dornemex.kbs.dialogs.ConfigFilesDialog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;

public class ConfigAction extends Action {
	private TreeViewer viewer;
	private Info info;
	/**
	 * Written into FCommitComment; it is set only when Info asks for a change number.
	 */
	private String comment = "";

	public ConfigAction(TreeViewer tv) {
		super();
		viewer = tv;
		setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/ConfigFiles.gif")));
		info = new Info();
	}

	public void run() {
		// Either flag is enough to pass; otherwise the refusal message ends with the reason text
		// that Info supplies.
		if (!(info.isAdmin() || info.isAllowConfig())) {
			MessageDialog.openInformation(viewer.getControl().getShell(), "KBS提示", new StringBuffer("很抱歉,您不能进行  [提交配置文件] 操作,").append(info.getAllowConfigComment()).toString());
			return;
		}
		if (info.getCommitComment()) {
			InputDialog input = new InputDialog(viewer.getControl().getShell(), "变更号码", " 在DMP里面申请的变更号，如：CDC005426", "", null);
			input.open();
			comment = input.getValue();
			// A cancelled InputDialog yields null, so cancelling and a blank entry both stop here,
			// before any dialog or database work.
			if (comment == null || comment.trim().length() == 0) {
				MessageDialog.openWarning(viewer.getControl().getShell(), "KBS警告", "  你没有输入变更号码，任务不能被提交。");
				return;
			}
		}
		// These properties are the dialog's only input: the SVN address and credentials, the file
		// and folder permission flags and their messages. History display is fixed on and both
		// patch flags are fixed off for this action.
		Properties configproperties = new Properties();
		configproperties.setProperty("svnurl", info.getConfigSvnUrl());
		configproperties.setProperty("svnuser", info.getSvnUser());
		configproperties.setProperty("svnpassword", info.getSvnPassword());
		configproperties.setProperty("allowfile", String.valueOf(info.isAllowCommitFile()));
		configproperties.setProperty("allowfolder", String.valueOf(info.isAllowCommitFolder()));
		configproperties.setProperty("isadmin", String.valueOf(info.isAdmin()));
		configproperties.setProperty("showhistory", String.valueOf(true));
		configproperties.setProperty("isverifypatch", String.valueOf(false));
		configproperties.setProperty("ispatch", String.valueOf(false));
		configproperties.setProperty("verifypatchstring", "");
		configproperties.setProperty("filecomment", info.getAllowCommitFileComment());
		configproperties.setProperty("foldercomment", info.getAllowCommitFolderComment());
		ConfigFilesDialog cfgdia = new ConfigFilesDialog(viewer.getControl().getShell(), configproperties);
		cfgdia.open();
		if (cfgdia.getReturnCode() == InputDialog.OK) {
			// The row is stored before the server is notified, so a failed insert means no command
			// is sent.
			if (!storeConfigTask(cfgdia.getSvnlist()))
				return;
			// A result below 1 counts as failure; by then the row is already stored, which is why
			// the message asks the user to cancel the submission.
			if (info.sendCommand("config;") < 1) {
				MessageDialog.openError(viewer.getControl().getShell(), "KBS错误", " 和服务器通信失败，无法通过服务器开始处理,因此请您取消刚才提交的项目。");
			}
		} else {
			cfgdia.close();
		}
	}

	/**
	 * Joins every selected entry into one FName value as path#author#date#version followed by ";".
	 * For example, two entries give "a#u#d#1;b#u#d#2;". An empty list still inserts a row with an
	 * empty name. The row has state 400, the log name output_<hostUser>_<logFileName>, the current
	 * time and the host address.
	 */
	private boolean storeConfigTask(ArrayList svnlist) {
		int i = 0;
		String pname = "";
		String insert = "insert into T_Output (FName,FlogFileName,FCommitUser,FCommitTime,FCommitIP,FState,FCommitComment) values(?,?,?,?,?,?,?)";
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		while (i < svnlist.size()) {
			ConfigFiles cf = (ConfigFiles) svnlist.get(i);
			pname = new StringBuffer(pname).append(cf.getSvnpath()).append("#").append(cf.getSvnauthor()).append("#").append(cf.getSvndate()).append("#").append(cf.getSvnversion()).append(";").toString();
			i++;
		}
		try {
			prep = con.prepareStatement(insert);
			prep.setString(1, pname);
			prep.setString(2, new StringBuffer("output_").append(info.getHostUser()).append("_").append(info.getLogFileName()).toString());
			prep.setString(3, info.getHostUser());
			Timestamp stamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
			prep.setTimestamp(4, stamp);
			prep.setString(5, info.getHostAddress());
			prep.setInt(6, 400);
			prep.setString(7, comment);
			prep.executeUpdate();
		} catch (SQLException e) {
			// Returning false makes run skip the server command.
			KbsPlugin.opeError("提交任务时出错：", e);
			return false;
		} finally {
			// Runs on both paths; a close failure is only reported and does not change the
			// returned value.
			try {
				if (prep != null) {
					prep.close();
				}
				con.close();
			} catch (SQLException e) {
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
			}
		}
		return true;
	}
}
