/*
 * Releases patch locks on the modules of up to 20 selected tree items. The distinct module names
 * go to Info, which returns the locks held by this user and those held by others. Admins release
 * both kinds without an owner check and get a fixed message. Other users release only their own
 * locks and are told which locks were and were not released.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.Items;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

public class UnLockAction extends Action {
	
	private TreeViewer viewer;
	
	public UnLockAction(TreeViewer tv){
		this.viewer = tv;
		this.setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/unlock.gif")));
	}
	
	public void run(){
		TreeItem[] it = viewer.getTree().getSelection();	
		// Selecting more than 20 items aborts before any module is read.
		if(it.length > 20){
			MessageDialog.openWarning(this.viewer.getControl().getShell(), "KBS警告", "  你一次选择要解锁的项目数量超出限制[一次最多可以同时解锁20个项目]，请分成多次提交。");
			return ;			
		}
		
		String mlist = "";
		for(int i =0;i < it.length;i++){
			Items data = (Items)it[i].getData();
			String tmpm = data.getModule();
			// Deduplication looks for the whole ";"-separated entry in the joined list, so a
			// module whose name occurs inside an earlier one is still added.
			if((";" + mlist).indexOf(";" + tmpm + ";") < 0){
				mlist = new StringBuffer(mlist).append(tmpm).append(";").toString();
			}
		}
		
		
		
		// Removing the trailing ';' lets split(';') yield just the module names.
		if(mlist.endsWith(";")){
			mlist = mlist.substring(0, mlist.length() - 1);
		}
		
		Info info = new Info();
		String ownerlock=info.getOwnerLockModule(mlist.split(";"));
		String otherlock=info.getOtherLockModule(mlist.split(";"));
		String dialogMsg="";
		
		if(ownerlock !=null &&(ownerlock.trim().length()>0)){
			// The last character of the returned lock list is dropped before it is shown.
			dialogMsg=new StringBuffer("    你申请的[") .append(ownerlock.substring(0, ownerlock.length()-1)).append("]这些项目解锁成功.").toString();
			
		}else{
			dialogMsg="  没有发现你提交的任何补丁锁，你不需要进行模块解锁。";
		}
		if(otherlock !=null &&(otherlock.trim().length()>0)){
			dialogMsg=new StringBuffer(dialogMsg).append("\n    你申请的[")
			.append(otherlock.substring(0, otherlock.length()-1)).append("]这些模块不能解锁，因为这些模块的补丁锁不是你添加的。")
			.append("\n\n警告：").append("\n     只能解锁自己提交的补丁锁，不能解锁其它人提交的补丁锁(锁格式:提交人域帐号--加锁补丁号--模块名称)。").toString();
						
		}		
		
		// Admins unlock with the second argument false, while other users pass true; admins get a
		// fixed message and return, so dialogMsg is never shown to them.
		if(info.isAdmin()){ //系统管理员不需要匹配提交人与加锁时的是否相同
		   System.out.println("owdfdsfsdfdsf");
			  if(ownerlock !=null&&(ownerlock.trim().length()>0)){
				System.out.println("owner:"+ownerlock);
				  info.unLockModule(ownerlock.split(";"), false);
			  }
				if(otherlock !=null&&(otherlock.trim().length()>0)){
					// Other users' locks are split on ',' and the module is taken after the last
					// '--', e.g. 'u1--P1--m1,u2--P2--m2' gives 'm1;m2;'.
					String[] lock=otherlock.split(",");
					String modulelist="";
					for(int i=0;i<lock.length;i++){
						modulelist+=lock[i].substring(lock[i].lastIndexOf("--")+2,lock[i].length())+";";
					}
					System.out.println(modulelist);
					info.unLockModule(modulelist.split(";"), false);
				}
				MessageDialog.openInformation(viewer.getControl().getShell(), "KBS提示", "管理员项目解锁完成");
				return;
		   
		  
		}else{//普通开发者匹配提交人与加锁补丁为同一个人才行

			if(ownerlock !=null &&(ownerlock.trim().length()>0)){
			   // If unlocking fails, the whole message is replaced by a retry hint that lists the
			   // requested locks.
			   if(!info.unLockModule(ownerlock.split(";"), true)){
				   dialogMsg=new StringBuffer(" 你申请的[").append(ownerlock).append("]这些项目解锁失败，请重新提交一次试试能否解锁。").toString();
			   } 
							
			}

	
		}
		MessageDialog.openInformation(viewer.getControl().getShell(), "KBS提示", dialogMsg);

	
		
	}
}
