/*
 * Submits a patch backup task from the items selected in a tree. run checks the user's patch
 * permission and requires all selected items to share one module, then collects the patch details
 * through PatchesDialog and rejects a patch number already stored. It then may lock the module,
 * writes the task through patchesTask and tells the server to start. patchesFilter and patchesTask
 * each open and close their own database connection, and the one Info instance supplies user,
 * host, lock and parameter data throughout. After a successful submit the task view is refreshed.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.DB;
import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.ConfigFiles;
import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.bean.PatchSQL;
import com.dornemex.kbs.dialogs.PatchesDialog;
import com.dornemex.kbs.views.TaskView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;

/**
 * 制作补丁操作：校验制作补丁的权限和所选项目模块的唯一性，然后提交补丁备份任务。
 */
public class PatchesAction extends Action {
	
	private TreeViewer viewer;
	/**
	 * Created once with the action and reused on every run for permission checks, parameters,
	 * locking and the server command.
	 */
	private Info info;
	public PatchesAction(TreeViewer tv){
		this.viewer = tv;
		this.setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/patches.gif")));
		info = new Info();	
	}
	
	/**
	 * Each step can end the run early with a message, and the order matters: the lock is taken
	 * only after the duplicate check passes, and it is released again only when the insert fails.
	 */
	public void run(){
		// Admins and users allowed to patch continue; everyone else is shown the reason from Info
		// and stops here.
		if(info.isAdmin() || info.isAllowPatch()){
			
		}else{
			MessageDialog.openInformation(this.viewer.getControl().getShell(), 
					"KBS提示", new StringBuffer("很抱歉,您不能进行  [制作补丁] 操作,").append(info.getAllowPatchComment()).toString());
			return;
		}
		// Read before the dialog opens; holds ';'-separated module names that decide below whether
		// the locking step is skipped.
		String fModule = info.getFParameterValue("LockedModule");
		// Maps the item-name list built so far to each newly seen module, so its size counts
		// distinct modules: items a(m1), b(m1) give one entry, and a(m1), b(m2) give two.
		HashMap tmap =new HashMap();
		TreeItem[] it = viewer.getTree().getSelection();
		String itName = "";
		String tmpModule = "";
		for(int i =0;i < it.length;i++){
			Items data = (Items)it[i].getData();
			// itName collects every selected name, each followed by ';', e.g. 'a;b;'.
			itName = new StringBuffer(itName).append(data.getName()).append(";").toString();
			if(!tmap.containsValue(data.getModule())){
				tmap.put(itName, data.getModule());
				// tmpModule keeps the module of the last new entry, which is the only module once
				// the size check passes, and stays empty when nothing is selected.
				tmpModule = data.getModule() ;
			}
		}
		// More than one module aborts, and the map is shown so the user can see which modules are
		// mixed.
		if(tmap.size() > 1){
			MessageDialog.openWarning(viewer.getControl().getShell(), "KBS警告",
			new StringBuffer("  按照目前的补丁备份策略，每个补丁只能包含同一个模块的项目")
			.append(",").append(tmap.entrySet().toString()).append(",")
			.append("检测到你选择的项目模块分类不是唯一的,按新的补丁策略,同一个补丁中不能含有其它模块的项目，如果要求包含其它模块的项目，请分通过补丁依赖进行解决。").toString());
			tmap.clear();
			return ;
		}
		
		tmap.clear();
		
		/*
		 * resolve the last ';' in the items list
		 * */
		
		
		if(itName.endsWith(";")){
			// For example 'a;b;' becomes 'a;b' before it is handed to the dialog.
			itName = itName.substring(0,itName.length()-1);
		}
		// The item list, module and patch details used below are read back from the dialog, not
		// from the tree selection.
		PatchesDialog dia = new PatchesDialog(viewer.getControl().getShell(),itName,tmpModule);		
		dia.open();
		// A cancelled dialog leaves nothing stored or locked.
		if(dia.getReturnCode() == Window.CANCEL){
			dia.close();
			return ;
		}
		// A false result means the number is already submitted; null means the duplicate check
		// itself failed on a database error, which has been reported. Numbers are stored in upper
		// case, so they are checked in upper case.
		Boolean free = this.patchesFilter(dia.getPatchNum().toUpperCase());
		if(free == null)
			return ;
		if(!free.booleanValue()){
			MessageDialog.openWarning(this.viewer.getControl().getShell(), "KBS警告",
					new StringBuffer(" ").append(dia.getPatchNum()).append(" 这个补丁己经被提交，你不能重复提交同一个补丁编号的补丁备份任务。").toString());
			return ;
		}

		//检查模块是否被锁定
		boolean locked =true;
		// locked starts true and turns false only when the chosen module equals one of the
		// LockedModule entries; an empty or missing parameter keeps it true, so the module is
		// locked.
		if(fModule != null && fModule.length()>0){
			String[] module = fModule.split(";");
			for(int i=0;i<module.length;i++){
				if(dia.getModule().equals(module[i])){
					locked = false;
				}
			}//for end
			
		}

		if(locked){//锁定被提交的模块补丁
			// If the lock cannot be taken, the run stops before anything is written.
			if(!info.LockedItem(dia.getPatchNum(),dia.getModule()))
				return ;
		}
		
			List tmpIt = dia.getItemsList();
			Items tmpitem;
			String jars = "";
			String metas = "";
			String bostools = "";
			
			// Names are prepended, so items a and b give jars 'b;a;'. metas and bostools collect
			// only the names flagged for metas or BOS tools, in the same reversed order, and only
			// jars trims the name.
			for(int i = 0; i < tmpIt.size();i ++){
				tmpitem = (Items)tmpIt.get(i);
				jars = new StringBuffer(tmpitem.getName().trim()).append(";").append(jars).toString();
				if(tmpitem.isHasMetas())
					metas = new StringBuffer(tmpitem.getName()).append(";").append(metas).toString();
				if(tmpitem.isOutBOSTools())
					bostools = new StringBuffer(tmpitem.getName()).append(";").append(bostools).toString();
			}
			
			// The patch number is upper-cased to match the duplicate check, while the scope is
			// looked up with the number as typed.
			if(!this.patchesTask(dia.getPatchNum().toUpperCase(),jars,metas,dia.getSqlList(),dia.getConfigList(),bostools,dia.getModule(),dia.getDepends(),info.getPatchScope(dia.getPatchNum()),dia.getPatchLog(),dia.getPatchPermission())){
				// Nothing was stored, so the lock taken for this patch is released again.
				if(locked)
					info.unLockModule(new String[] { dia.getModule() }, true);
				return ;
			}
			
			// A result below 1 means the server was not reached; the task row is already
			// committed, so the user is asked to cancel it.
			if(info.sendCommand("patches;")<1){
				MessageDialog.openError(this.viewer.getControl().getShell(), "KBS错误", " 和服务器通信失败，无法通过服务器开始处理,因此请您取消刚才提交的补丁任务。");
			}
			
			// The task view is refreshed even when the server command failed, so the stored task
			// still shows up.
			dia.close();
			this.freshTaskView();
	}
	
	/**
	 * Stores one T_Patches row for the task and, when sqls is non-empty, one t_patchsql row per
	 * PatchSQL in a single batch, committing both at once. Returns false after reporting an
	 * SQLException; a failure while closing is only reported and still returns true.
	 */
	private boolean patchesTask(String patchNumber,String jars,String metas,List sqls,ArrayList config,String bosTools,String module,String depends,String scope,String log,String permission){	
		String pname = "";
		// Each config file becomes 'path#author#date#version;', so two files give two such groups
		// in list order.
		for(int i = 0; i < config.size() ;i++){
			ConfigFiles cf = (ConfigFiles)config.get(i);
			pname = new StringBuffer(pname).append(cf.getSvnpath()).append("#").append(cf.getSvnauthor()).append("#").append(cf.getSvndate()).append("#").append(cf.getSvnversion()).append(";").toString();
		}
		String insert = "insert into T_Patches (FName,FJars,FMetas,FConfig,FlogFileName,FCommitUser,FCommitTime,FCommitIP,FState,FBOSTools,FModule,FDepend,FScope,FIncludeLog,FIncludePermission) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"; 
		Connection con = DB.getConnection();
        PreparedStatement prep = null;
        try {
			// The task row and its SQL rows are stored together: closing the connection without
			// the commit below rolls both back.
			con.setAutoCommit(false);
			prep = con.prepareStatement(insert);
			prep.setString(1, patchNumber);
			prep.setString(2, jars);		
			prep.setString(3, metas);
			prep.setString(4, pname);
			// The log file name joins patch number, host user and Info's log file name with '_',
			// e.g. parts P1, dev and build.log give 'P1_dev_build.log'.
			prep.setString(5, new StringBuffer(patchNumber).append("_").append(info.getHostUser()).append("_").append(info.getLogFileName()).toString());
			prep.setString(6, info.getHostUser());
			Timestamp stamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
			prep.setTimestamp(7, stamp);
			prep.setString(8, info.getHostAddress());
			// New tasks are stored in state 4, one of the two states patchesFilter counts as
			// already submitted.
			prep.setInt(9, 4);
			prep.setString(10,bosTools);
			prep.setString(11,module);
			prep.setString(12, depends);
			prep.setString(13, scope);
			prep.setString(14, log);
			prep.setString(15, permission);
			prep.execute();
			
			if(sqls != null && sqls.size()>0){
		        String psql = "INSERT INTO t_patchsql (FName,FSqlFile,FSqlType,FSqlSupportDB,FState,FSplit,FLatestModifyUser,FLatestModifyTime,FLatestVersion) VALUES (?,?,?,?,?,?,?,?,?)"; 
		        prep.clearParameters();
		        prep.clearWarnings();
		        prep.clearBatch();
		        // The first statement is closed before prep is reused for the SQL rows, so the
		        // finally block only has the second one left to close.
		        prep.close();
		        prep = con.prepareStatement(psql);
		        PatchSQL tmpsql ;
		        for(int i = 0 ; i < sqls.size() ;i++){
					tmpsql = (PatchSQL)sqls.get(i);
					prep.setString(1,tmpsql.getPatchnum());
					prep.setString(2, tmpsql.getSqlfile());
					// The ksql flag is stored as the text 'true' or 'false'.
					prep.setString(3, String.valueOf(tmpsql.isKsql()));
					prep.setString(4, tmpsql.getSqlsupportdb());
					prep.setInt(5, tmpsql.getSqlstatus());
					prep.setString(6, tmpsql.getSqlsplit());
					prep.setString(7, tmpsql.getSvnauthor());
					prep.setString(8, tmpsql.getSvndate());
					prep.setString(9, tmpsql.getSvnversion());
					prep.addBatch();
				}
				prep.executeBatch();
			}
			con.commit();

		}catch(SQLException e){
			KbsPlugin.opeError("提交任务时出错：", e);
			return false;
		}finally{
			try {
				if(prep != null)
					prep.close();
				con.close();
			}catch(SQLException e){
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
			}
		}
		return true;
	}
	
	/**
	 * Counts T_Patches rows with this name in state 4 or 104 and returns TRUE when there are none
	 * and FALSE when there are any. It returns null after reporting a query or close error, and
	 * the caller stops on null.
	 */
	private Boolean patchesFilter(String patchNumber){
		int count =0;
		String insert = "select count(*) from  T_Patches where FName=? and ( FState=4 or FState=104 )"; 
		Connection con = DB.getConnection();
        PreparedStatement prep = null;
        
        try {
			prep = con.prepareStatement(insert);
			prep.setString(1, patchNumber);
			ResultSet res = prep.executeQuery();
			// count(*) yields a single row, so count ends up holding that total.
			while(res.next())
				count = res.getInt(1);

		}catch(SQLException e){
			KbsPlugin.opeError("提交任务时出错：", e);
			return null;
		}finally{
			try {
				if(prep != null)
					prep.close();
				con.close();
			}catch(SQLException e){
				KbsPlugin.opeError(" 不能关闭数据连接出错:", e);
				// A close failure also returns null, so the caller stops even though the count was
				// read.
				return null;
			}
            
		}
		if(count >0)
			return false;
		return true;
	}
	
	/**
	 * Finds the task view by its id on the active page, focuses it and asks it to reload.
	 */
	private void freshTaskView(){
		IViewPart part = KbsPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.dornemex.kbs.views.TaskView");
		// A closed task view lists the tasks when it is opened again.
		if(part == null)
			return;
		part.setFocus();
		((TaskView)part).fresh();		
	}
}
