/*
 * Opens the log files of up to 20 selected task rows with explorer.exe, each one resolved under
 * the log directory given at construction. A file that resolves outside that directory or does not
 * exist ends the loop with an error, so the later rows are not opened.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.TaskRow;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;

public class ViewLogAction extends Action {

	private String logfiledir = "";
	private TableViewer taskviewer;
	public ViewLogAction(TableViewer tv,String dir){
		this.logfiledir = dir;
		this.taskviewer = tv;
		this.setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/viewlog.gif")));
	}
	
	public void run(){
		TableItem[] it = taskviewer.getTable().getSelection();
		if(it.length > 20){
			MessageDialog.openWarning(this.taskviewer.getControl().getShell(), "KBS警告", "  你一次要求打开的日志数量超出限制[一次最多可以同时打开20个己经提交的任务日志]，请分成多次打开。");
			return ;			
		}
		TaskRow data;
		// Forward slashes become backslashes, so the directory and the file name join with '\'
		// into one Windows-style path.
		logfiledir = logfiledir.replaceAll("\\/","\\\\");
		for(int i =0;i < it.length;i++){
			data = (TaskRow)it[i].getData();
			String fulllogname = new StringBuffer(logfiledir).append("\\").append(data.getLogfile().trim()).toString();
			File buildlogfile = new File(fulllogname);
			if(!isInLogDir(buildlogfile) || !buildlogfile.exists()){
				MessageDialog.openError(this.taskviewer.getControl().getShell(), "KBS错误", new StringBuffer("  无法打开日志文件 [ ")
				.append(fulllogname).append(" ],可能是构建任务未启动或者发生处理异常,请刷新任务视图后重试").toString());
				return ;
			}
			try{
				Runtime.getRuntime().exec(new String[]{"explorer.exe", fulllogname});
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, so a log name whose '..' leaves the directory returns false. The
	 * base gets a trailing separator so that a sibling such as 'logs2' does not match 'logs'. An
	 * I/O error also counts as outside.
	 */
	private boolean isInLogDir(File file){
		try{
			String base = new File(new StringBuffer(logfiledir).append("\\").toString()).getCanonicalPath();
			if(!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
}
