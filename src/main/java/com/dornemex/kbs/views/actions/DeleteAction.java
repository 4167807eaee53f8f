/*
 * Soft-deletes up to ten selected projects. run gathers the selection keyed by id and refuses the
 * whole request if any id is negative. It then batch-updates T_Projects, setting FState to 0 and
 * recording the user, IP address and time. Only after the update does it dispose the tree items,
 * along with any parent left with no children, so the tree and the database change in that order.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.DB;
import com.dornemex.kbs.Info;
import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.bean.Items;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

public class DeleteAction extends Action {
	private TreeViewer tv;
	private Info info;

	public DeleteAction(TreeViewer tv) {
		this.tv = tv;
		setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/Delete.gif")));
		info = new Info();
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		if (enable) {
			setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/Delete.gif")));
		} else {
			setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/Delete_Gray.gif")));
		}
	}

	public void run() {
		TreeItem[] it = tv.getTree().getSelection();
		// Ten items are still allowed; eleven or more are refused before any lookup.
		if (it.length > 10) {
			MessageDialog.openWarning(tv.getControl().getShell(), "KBS警告", "  你一次删除的项目数量超出限制[一次最多可以删除10个项目]，\n若要删除大量项目，请分成多次提交。");
			return;
		}
		// Keys are id strings, so items with equal ids collapse into one entry; delete compares
		// its row count against this map's size.
		HashMap deletes = new HashMap();
		for (int i = 0; i < it.length; i++) {
			Items data = (Items) it[i].getData();
			deletes.put(String.valueOf(data.getId()), data);
		}
		HashMap notDelete = canNotDelete(deletes);
		if (notDelete.size() > 0) {
			// The message lists entries as id=name, e.g. "[-2=Web]".
			String existsName = notDelete.entrySet().toString();
			MessageDialog.openWarning(tv.getControl().getShell(), "KBS警告", new StringBuffer(" 以下列表中的项目不能被删除：\n").append(existsName).append("\n 你无权删除列表中指出的项目，请选取其它你有权删除的项目。").toString());
			return;
		}
		// A failed update has been reported; the tree keeps the items, as the database does.
		if (!delete(deletes))
			return;
		// Redraw is paused so that disposing many items repaints once.
		tv.getTree().setRedraw(false);
		for (int i = 0; i < it.length; i++) {
			Items item = (Items) it[i].getData();
			item.remove();
			TreeItem parent = it[i].getParentItem();
			it[i].dispose();
			// A parent whose last child was just removed goes too, so an emptied group disappears
			// from the tree.
			if (parent.getItems().length == 0) {
				parent.dispose();
			}
		}
		tv.getTree().setRedraw(true);
		notDelete.clear();
		deletes.clear();
	}

	/**
	 * Adds one batch entry per map entry, each stamped with its own current time. A count mismatch
	 * is only shown as an error and still returns true, so run goes on to remove every selected
	 * item from the tree. False is returned only when an SQLException is thrown.
	 */
	private boolean delete(HashMap deletes) {
		String insert = "update T_Projects set FState=0, FDelUser=?, FDelIP=?, FDelTime=? where FPID=?";
		Connection con = DB.getConnection();
		PreparedStatement prep = null;
		String keyID;
		Items item;
		try {
			prep = con.prepareStatement(insert);
			Iterator itor = deletes.keySet().iterator();
			while (itor.hasNext()) {
				keyID = (String) itor.next();
				item = (Items) deletes.get(keyID);
				prep.setString(1, info.getHostUser());
				prep.setString(2, info.getHostAddress());
				Timestamp stamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
				prep.setTimestamp(3, stamp);
				prep.setInt(4, item.getId());
				prep.addBatch();
			}
			int[] row = prep.executeBatch();
			// executeBatch returns one count per command, so a shorter array means some updates
			// did not run.
			if (row.length != deletes.size()) {
				MessageDialog.openError(tv.getControl().getShell(), "KBS错误", new StringBuffer("部分任务无法删除,删除任务时出错,状态码:").append(row.length).append("-").append(deletes.size()).toString());
			}
		} catch (SQLException e) {
			KbsPlugin.opeError("删除任务时出错：", e);
			return false;
		} finally {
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

	/**
	 * Returns an id-to-name map of the negative ids, which covers group nodes and unsaved new
	 * nodes; an empty map means all may be deleted. For example, ids 5 and -1 give {"-1"=name}.
	 */
	private HashMap canNotDelete(HashMap deletes) {
		HashMap map = new HashMap();
		String keyID;
		Iterator itor = deletes.keySet().iterator();
		Items item;
		while (itor.hasNext()) {
			keyID = (String) itor.next();
			item = (Items) deletes.get(keyID);
			if (item.getId() < 0) {
				map.put(String.valueOf(item.getId()), item.getName());
			}
		}
		return map;
	}
}
