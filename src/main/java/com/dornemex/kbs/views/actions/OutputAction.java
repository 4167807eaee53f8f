/*
 * Files an output request for the items selected in the tree. run checks permission and allows at
 * most 20 items. When Info requires it, run asks for a change number. storeOutputTask then writes
 * one T_Output row in state 4 naming all items, after which the server is sent "output;" and the
 * task view is refreshed.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.DB;
import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.views.TaskView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;

public class OutputAction extends Action
{
  private TreeViewer viewer;
  private Info info;
  /**
   * Carries the entered change number from run to storeOutputTask. When no prompt is required, it
   * keeps the value of an earlier run, or the initial empty string.
   */
  private String comment="";
  public OutputAction(TreeViewer viewer)
  {
    this.viewer = viewer;
    setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin
      .getDefault().getBundle().getEntry("icons/Output.gif")));

    this.info = new Info();
  }

  public void run()
  {
    if ((!this.info.isAdmin()) && (!this.info.isAllowOutput())) {
      MessageDialog.openInformation(this.viewer.getControl().getShell(), "KBS提示", new StringBuffer()
        .append("很抱歉,您不能进行 ").append(" [申请输出] 操作,").append(this.info
        .getAllowOutputComment()).toString());

      return;
    }
    TreeItem[] it = this.viewer.getTree().getSelection();
    // Exactly 20 items are still accepted; 21 or more are refused.
    if (it.length > 20) {
      MessageDialog.openWarning(this.viewer.getControl().getShell(), "KBS警告", "  你一次提交的项目数量超出限制[一次最多可以同时提交20个项目]，请分成多次提交。");
      return;
    }

    // Keys are the trimmed names, so items with the same name collapse into one entry.
    HashMap selected = new HashMap();
    for (int i = 0; i < it.length; ++i) {
      Items data = (Items)it[i].getData();
      selected.put(data.getName().trim(), data);
    }
    if(this.info.getCommitComment()){
       InputDialog input=new InputDialog(this.viewer.getControl().getShell(),"变更号码"," 在DMP里面申请的变更号，如：CDC005426","",null);
       input.open();
       comment=input.getValue();
       // a cancelled dialog yields no value
       if(comment==null||comment.trim().length()==0){
    	   MessageDialog.openWarning(this.viewer.getControl().getShell(), "KBS警告", "  你没有输入变更号码，任务不能被提交。");
    	   return;
       }
    }
    if (!storeOutputTask(selected))
      return;
    
	      // The row stays stored even when the server cannot be told; the user is asked to cancel
	      // it, and the view is still refreshed.
	      if (this.info.sendCommand("output;")<1)
	        MessageDialog.openError(this.viewer.getControl().getShell(), "KBS错误", new StringBuffer()
	        	.append(" 和服务器通信失败，无法通过服务器开始处理,因此请您取消刚才提交的项目。").toString());
	      
    selected.clear();
    freshTaskView();
  }

  private boolean storeOutputTask(HashMap selected)
  {
	  
    String insert = "insert into T_Output (FName,FlogFileName,FCommitUser,FCommitTime,FCommitIP,FState,FCommitComment) values(?,?,?,?,?,?,?)";
    Connection con = DB.getConnection();
    PreparedStatement prep = null;
    // The key set prints as "[a, b]", which becomes "a; b" after the replacements and trim, with a
    // space after each semicolon. Order follows HashMap iteration, and an empty selection gives
    // "".
    String pname = selected.keySet().toString().replace('[', ' ').replace(']', ' ').replace(',', ';')
    .trim();

    try {
      prep = con.prepareStatement(insert);

      prep.setString(1, pname);
      // Log file name is "output_" + host user + "_" + log file name.
      prep.setString(2, new StringBuffer().append("output_").append(this.info
        .getHostUser()).append("_").append(this.info.getLogFileName()).toString());

      prep.setString(3, this.info.getHostUser());
      Timestamp stamp = new Timestamp(Calendar.getInstance()
        .getTimeInMillis());
      prep.setTimestamp(4, stamp);
      prep.setString(5, this.info.getHostAddress());
      prep.setInt(6, 4);
      prep.setString(7, this.comment);
      prep.executeUpdate();
    }
    catch (SQLException e) {
      KbsPlugin.opeError("提交任务时出错：", e);
      return false;
    }
    finally {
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

  private void freshTaskView()
  {
    IViewPart part = KbsPlugin.getDefault().getWorkbench()
      .getActiveWorkbenchWindow().getActivePage()
      .findView("com.dornemex.kbs.views.TaskView");
    // A closed task view lists the tasks when it is opened again.
    if (part == null)
      return;
    part.setFocus();
    ((TaskView)part).fresh();
  }
}
