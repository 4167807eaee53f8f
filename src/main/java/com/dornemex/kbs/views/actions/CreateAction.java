/*
 * Adds an unsaved placeholder node to the project tree. The selected node's id decides where it
 * goes: a positive id puts the new node beside it under the same parent, zero is refused, and a
 * negative id puts the new node under the selected node itself. After the user confirms, a
 * TreeItem is created holding a default Items object. setEnabled swaps the icon for a grey variant
 * when the action is disabled.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.Items;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;

public class CreateAction extends Action {
	private TreeViewer tv;

	public CreateAction(TreeViewer tv) {
		super();
		this.tv = tv;
		setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/NewFile.gif")));
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		if (enable) {
			setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/NewFile.gif")));
		} else {
			setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/NewFile_Gray.gif")));
		}
	}

	public void run() {
		TreeItem[] it = tv.getTree().getSelection();
		// Only a single selection may be used, because the parent is worked out from one node.
		if (it.length > 1) {
			MessageDialog.openWarning(tv.getControl().getShell(), "KBS警告", "  不能同时在多个节点下面执行新建动作，请先选定一个节点，然后再调用新建命令。");
			return;
		}
		Items currentNode = (Items) it[0].getData();
		TreeItem parent;
		// For example, id 12 adds a sibling of that item, id 0 is refused, and id -3 adds a child
		// of the selected node.
		if (currentNode.getId() > 0) {
			parent = it[0].getParentItem();
		} else if (currentNode.getId() >= 0) {
			MessageDialog.openWarning(tv.getControl().getShell(), "KBS警告", "  不能在这个节点下面执行新建动作，请先选定一个其它的节点，然后再调用新建命令。");
			return;
		} else {
			parent = it[0];
		}
		boolean ok = MessageDialog.openQuestion(tv.getControl().getShell(), "KBS询问", "  在新增项目时，请预先联系相应的管理人员获取完整的项目信息，以免在新增过程中出错。\n 你确定你己经获取了完整的项目信息并通知了相应的管理人员吗？");
		if (!ok) {
			return;
		}
		// Only the tree changes here; no database row is written for the new node.
		TreeItem newNode = new TreeItem(parent, SWT.NONE);
		newNode.setText("new Items");
		// The shared resource manager keeps one image for the icon, however many nodes use it.
		newNode.setImage(JFaceResources.getResources().createImage(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/NewFile.gif"))));
		Items newItem = new Items();
		// Being negative, this id also makes DeleteAction's canNotDelete refuse the node.
		newItem.setId(-99999);// 新节点
		// The catalog comes from the parent's label in lower case, e.g. "Web" becomes "web".
		newItem.setCatalog(parent.getText().toLowerCase());
		newItem.setName("new Items");
		newItem.setClassfiy("");
		newItem.setMetas("cvs metas path");
		newItem.setNamespace("com.dornemex.*");
		newItem.setOwnerusermail("@mail.example");
		newItem.setOwnerusername("负责人");
		newItem.setSrc("cvs src path");
		newNode.setData(newItem);
	}
}
