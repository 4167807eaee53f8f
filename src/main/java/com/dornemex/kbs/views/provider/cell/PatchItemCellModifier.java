/*
 * Lets a table viewer edit patch project rows held as Items beans: the project name through an
 * index into PatchesDialog.plist and the two output flags as Booleans. The sequence column stays
 * read-only, and each edit refreshes the viewer.
 */
package com.dornemex.kbs.views.provider.cell;

import com.dornemex.kbs.bean.Items;
import com.dornemex.kbs.dialogs.PatchesDialog;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Item;

/**
 * 补丁项目单元项目(项目名称,是否输出元数据,是否输出BOS工具),可以修改的
 */
public class PatchItemCellModifier implements ICellModifier {

	private TableViewer viewer = null;// 表选择器

	public PatchItemCellModifier(TableViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public boolean canModify(Object element, String property) {
		if ("项目序号".equals(property)) {
			return false;
		}
		return true;
	}

	@Override
	public Object getValue(Object element, String property) {
		Items it = (Items) element;
		if ("项目名称".equals(property)) {
			int size = PatchesDialog.plist.length;
			int index = 0;
			for (int i = 0; i < size; i++) {
				// Names are compared trimmed and lower-cased, so " Foo " matches a list entry
				// "foo"; with no match the editor opens on index 0.
				if (it.getName().trim().toLowerCase().equals(PatchesDialog.plist[i].trim().toLowerCase())) {
					index = i;
					break;
				}
			}
			return new Integer(index);
		} else if ("输出元数据".equals(property)) {
			return new Boolean(it.isHasMetas());
		} else if ("输出BOS工具".equals(property)) {
			return new Boolean(it.isOutBOSTools());
		}
		return null;
	}

	@Override
	public void modify(Object element, String property, Object value) {
		Object data = null;
		if (element instanceof Item) {
			data = ((Item) element).getData();
		}
		Items it = (Items) data;
		if ("项目名称".equals(property)) {
			// The editor's index is mapped back through the same list, so index 2 stores the third
			// entry's text.
			it.setName(PatchesDialog.plist[Integer.parseInt(value.toString())]);
		} else if ("输出元数据".equals(property)) {
			it.setHasMetas((Boolean) value);
		} else if ("输出BOS工具".equals(property)) {
			it.setOutBOSTools((Boolean) value);
		}
		this.viewer.refresh();
	}

}
