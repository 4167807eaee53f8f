/*
 * Turns the items selected in the tree into a patch-backup task. run checks the user's permission
 * and requires every selected item to share one module. It then opens PatchesDialog and rejects a
 * patch number already submitted (patchesFilter). Unless the module is exempt, it takes a lock
 * through Info before storing the task rows with patchesTask. After the rows are committed it
 * sends "patches;" to the server and refreshes the task view, so the server learns of the task
 * only once it is stored.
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

public class OutPatchesAction extends Action
{
	private TreeViewer viewer;
	private Info info;

	public OutPatchesAction(TreeViewer viewer){
		this.viewer=viewer;
		setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin
				.getDefault().getBundle().getEntry("icons/patches.gif")));
		info=new Info();
	}
	public void run(){
		// Admins always pass; anyone else needs patch permission, and the refusal message appends
		// the reason text supplied by Info.
		if ( (!info.isAdmin()) && (!info.isAllowPatch())){
			MessageDialog.openInformation(this.viewer.getControl().getShell(), "KBS提示", new StringBuffer()
			.append("很抱歉,您不能进行 ").append(" [制作补丁] 操作,").append(info.getAllowPatchComment()).toString());
			
			return;
		}		
	
		// When the dialog's module is one of the names in this semicolon-separated parameter, the
		// lock step below is skipped.
		String fModule=info.getFParameterValue("LockedModule");
		TreeItem[] it = viewer.getTree().getSelection();

		// An entry is added only when a module not yet seen appears, so the map's size is the
		// number of distinct modules. Example: A(m1), B(m1), C(m2) gives "A;"→m1 and "A;B;C;"→m2,
		// size 2. itName collects every name as "A;B;C;", and tmpModule keeps the last new module.
		HashMap tmap = new HashMap();
		String itName = "";
		String tmpModule = "";
		for (int i = 0; i < it.length; i++){
			Items data = (Items) it[i].getData();
			itName = new StringBuffer(itName).append(data.getName()).append(";").toString();
			if (!tmap.containsValue(data.getModule())){
				tmap.put(itName, data.getModule());
				tmpModule = data.getModule();
			}
	
		}

	
		// Two or more distinct modules stop the action; the warning shows the map entries.
		if (tmap.size() > 1){
			MessageDialog.openWarning(this.viewer.getControl().getShell(), "KBS警告", new StringBuffer()
			.append("  按照目前的补丁备份策略，每个补丁只能包含同一个模块的项目,").append(tmap.entrySet().toString())
			.append(",检测到你选择的项目模块分类不是唯一的,按新的补丁策略,同一个补丁中不能含有其它模块的项目，如果要求包含其它模块的项目，请分通过补丁依赖进行解决。").toString());

			tmap.clear();
			return;
		}
		tmap.clear();
		// Drops the trailing separator, so "A;B;" becomes "A;B" before it is handed to the dialog.
		if (itName.endsWith(";")){
			itName=itName.substring(0,itName.length()-1);
		}
			
		PatchesDialog dia=new PatchesDialog(this.viewer.getControl().getShell(),itName,tmpModule);

		dia.open();
		// Nothing is stored when the user cancels.
		if(dia.getReturnCode()==Window.CANCEL){
			
			dia.close();
			return;
		}
		// Rejects a patch number that already has a row in state 4 or 104, checked in upper case as
		// it is stored. A failed lookup (null) has been reported and stops here.
		Boolean free=patchesFilter(dia.getPatchNum().toUpperCase());
		if(free==null)
			return;
		if(!free.booleanValue()){
			MessageDialog.openWarning(this.viewer.getControl().getShell(), "KBS警告", new StringBuffer()
			.append(" ").append(dia.getPatchNum()).append(" 这个补丁己经被提交，你不能重复提交同一个补丁编号的补丁备份任务。").toString());
				return;
		}
		
		// Locking is the default, including when the parameter is null or empty.
		boolean locked=true;
		if(fModule!=null&&fModule.length()>0){
			String[] module = fModule.split(";");
			for(int i=0;i<module.length;i++){
				if(dia.getModule().equals(module[i])){
					locked=false;
				}
			}
		}
		if(locked){
			// When Info refuses the lock, nothing has been stored yet, so returning here leaves no
			// task behind.
			if(!info.LockedItem(dia.getPatchNum(),dia.getModule()))
				return;
		}
		List tmpIt = dia.getItemsList();
		String jars="";
		String metas="";
		String bostools="";
		// Each name is put in front of the earlier ones, so items X, Y give jars "Y;X;" in reverse
		// order. Only jar names are trimmed; metas and bostools hold only the flagged items.
		for(int i=0;i<tmpIt.size();i++){
			Items tmpitem=(Items)tmpIt.get(i);
			jars=new StringBuffer(tmpitem.getName().trim()).append(";").append(jars).toString();
			if(tmpitem.isHasMetas()){
				metas=new StringBuffer(tmpitem.getName()).append(";").append(metas).toString();
			}
			if(tmpitem.isOutBOSTools()){
				bostools=new StringBuffer(tmpitem.getName()).append(";").append(bostools).toString();
			}
		}
			

		// The patch number is upper-cased here as in the duplicate check, while getPatchScope
		// receives it as typed.
		if(!patchesTask(dia.getPatchNum().toUpperCase(),jars,metas,dia.getSqlList(),dia.getConfigList(),bostools,dia.getModule(),dia.getDepends(),
				info.getPatchScope(dia.getPatchNum()),dia.getPatchLog(),dia.getPatchPermission())){
			// Nothing was stored, so the lock taken for this patch is released again.
			if(locked)
				info.unLockModule(new String[] { dia.getModule() }, true);
			return;
		}
			
		// A result below 1 means the server was not reached. The task is already committed, so the
		// user is asked to cancel it, and the dialog still closes and the view refreshes.
		if (info.sendCommand("patches;")<1)
	      MessageDialog.openError(this.viewer.getControl().getShell(), "KBS错误", new StringBuffer()
	      		.append(" 和服务器通信失败，无法通过服务器开始处理,因此请您取消刚才提交的补丁任务。").toString());
		dia.close();
		freshTaskView();
	}
	/**
	 * Stores one T_Patches row in state 4 and, when SQL files are attached, one t_patchsql row for
	 * each, both or neither. Errors are reported, not thrown, and give false.
	 */
	private boolean patchesTask(String patchNumber, String jars, String metas,List sqls, ArrayList config, String bosTools,String module,String depends,String scope,String log,String permission)
	{
		// Each config file becomes "path#author#date#version;", e.g. "a/b.xml#u#d#12;". No config
		// files gives an empty string.
		String pname="";
		for(int i=0;i<config.size();i++){
			ConfigFiles cf=(ConfigFiles)config.get(i);
			pname=new StringBuffer(pname).append(cf.getSvnpath()).append("#").append(cf.getSvnauthor()).append("#").append(cf.getSvndate()).append("#").append(cf.getSvnversion()).append(";").toString();
		}
		
	    String insert="insert into T_Patches (FName,FJars,FMetas,FConfig,FlogFileName,FCommitUser,FCommitTime,FCommitIP,FState,FBOSTools,FModule,FDepend,FScope,FIncludeLog,FIncludePermission,FTest) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";	    
	  
	  	  
	    Connection con=DB.getConnection();

	    PreparedStatement prep=null;
	    try{
	      // Closing the connection without the commit below rolls the rows back.
	      con.setAutoCommit(false);
	      prep=con.prepareStatement(insert);

	      prep.setString(1,patchNumber);
	      prep.setString(2, jars);
	      prep.setString(3,metas);
	      prep.setString(4,pname);
	      // The log file name is built as patchNumber_hostUser_logFileName.
	      prep.setString(5,
	        new StringBuffer(patchNumber).append("_")
	        .append(this.info.getHostUser()).append("_").append(this.info.getLogFileName()).toString());
	      prep.setString(6,this.info.getHostUser());
	      Timestamp stamp=new Timestamp(Calendar.getInstance().getTimeInMillis());
	      prep.setTimestamp(7,stamp);
	      prep.setString(8,this.info.getHostAddress());
	      // State 4 is one of the two states patchesFilter counts as already submitted.
	      prep.setInt(9,4);
	      prep.setString(10,bosTools);
	      prep.setString(11,module);
	      prep.setString(12,depends);
	      prep.setString(13, scope);
	      prep.setString(14,log);
	      prep.setString(15,permission);
	      prep.setString(16,"true");
	      prep.execute();
	      String psql;
	      PatchSQL tmpsql;
	      if((sqls!=null)&&(sqls.size()>0)){
	    	  psql = "INSERT INTO t_patchsql (FName,FSqlFile,FSqlType,FSqlSupportDB,FState,FSplit,FLatestModifyUser,FLatestModifyTime,FLatestVersion) VALUES (?,?,?,?,?,?,?,?,?)";	    	
	    	  // The T_Patches statement is closed before the SQL insert is prepared, so the
	    	  // finally block closes only the statement current at that point.
	    	  prep.clearParameters();
	    	  prep.clearWarnings();
	    	  prep.clearBatch();
	    	  prep.close();
	    	  prep=con.prepareStatement(psql);
	    	  
	    	  for(int i=0;i<sqls.size();i++){
	    		  tmpsql=(PatchSQL)sqls.get(i);
	    		  prep.setString(1, tmpsql.getPatchnum());
	    		  prep.setString(2, tmpsql.getSqlfile());
	    		  // The boolean is stored as the text "true" or "false".
	    		  prep.setString(3, String.valueOf(tmpsql.isKsql()));
	    		  prep.setString(4, tmpsql.getSqlsupportdb());
	    		  prep.setInt(5, tmpsql.getSqlstatus());
	    		  prep.setString(6, tmpsql.getSqlsplit());
	    		  prep.setString(7, tmpsql.getSvnauthor());
	    		  prep.setString(8, tmpsql.getSvndate());
	    		  prep.setString(9, tmpsql.getSvnversion());
	    		  prep.addBatch();
	    	  }
	    	  // The batch runs only after the T_Patches row has been inserted, in the same
	    	  // transaction.
	    	  prep.executeBatch();
	      }
	      con.commit();
	      
	    }
	    catch(SQLException e)
	    {
	      KbsPlugin.opeError("提交任务时出错：",e);
	      return false;
	    }
	    finally
	    {
	      try
	      {
	        if(prep!=null)
	          prep.close();
	        con.close();
	      }
	      catch(SQLException e)
	      {
	        // A close failure is only reported; the result decided above is kept.
	        KbsPlugin.opeError(" 不能关闭数据连接出错:",e);
	      }
	    }
	    return true;
	}
	/**
	 * Returns true only when no submitted (state 4 or 104) patch with this name exists, and null
	 * when the query fails.
	 */
	private Boolean patchesFilter(String patchNumber){
		int count=0;
	    String insert="select count(*) from  T_Patches where FName=? and ( FState=4 or FState=104 )";	    	  
	  	  
	    Connection con=DB.getConnection();

	    PreparedStatement prep=null;
	    try{
	      prep=con.prepareStatement(insert);
	      prep.setString(1,patchNumber);
	      ResultSet res=prep.executeQuery();
	      // count(*) returns a single row; if no row came back, count would stay 0.
	      while(res.next()){
	    	  count=res.getInt(1);
	      }	      
	    }
	    catch(SQLException e)
	    {
	      KbsPlugin.opeError("提交任务时出错：",e);
	      return null;
	    }
	    finally
	    {
	      try
	      {
	        if(prep!=null)
	          prep.close();
	        con.close();
	      }
	      catch(SQLException e)
	      {
	        KbsPlugin.opeError(" 不能关闭数据连接出错:",e);
	        // A failure to close also yields null, so run stops even when the count was read.
	        return null;
	      }
	    }
	    if(count>0){
	    	return false;
	    }
	    else{
	    	return true;
	    }
	}
	  private void freshTaskView()
	  {
	    // Refreshes the task view so the new task appears; a closed one lists the tasks when it is
	    // opened again.
	    IViewPart part = KbsPlugin.getDefault().getWorkbench()
	    .getActiveWorkbenchWindow().getActivePage()
	    .findView("com.dornemex.kbs.views.TaskView");
	    if(part==null)
	      return;
	    // The cast relies on the view registered under this id being a TaskView.
	    part.setFocus();
	    ((TaskView)part).fresh();
	  }
}
