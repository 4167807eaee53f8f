/*
 * Lets a table viewer edit the name and output path of JarItem rows, with every column editable.
 * getValue reads the bean for the editor, and modify writes the edited text back and refreshes the
 * viewer.
 */
package com.dornemex.kbs.views.provider.cell;

import com.dornemex.kbs.bean.JarItem;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Item;

/**
 * 列表修改者(jar的文件名称,输出位置),支持修改
 */
public class JarItemCellModifier implements ICellModifier {

	//表选择器
	private TableViewer viewer = null;

	public JarItemCellModifier(TableViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public boolean canModify(Object element, String property) {
		return true;
	}

	@Override
	public Object getValue(Object element, String property) {
		JarItem it = (JarItem)element;
		if("jar文件名称".equals(property)){
			return it.getJarName();
		}
		else if("输出位置(相对pt)".equals(property)){
			return it.getJarOutPath();
		}
		return null;
	}

	@Override
	public void modify(Object element, String property, Object value) {
		Object data = null;
		// The viewer passes the table Item here, not the bean, so the JarItem is taken from the
		// item's data.
		if (element instanceof Item) {
			data = ((Item) element).getData();
		}
		JarItem it = (JarItem)data;
		if("jar文件名称".equals(property)){
			it.setJarName(value.toString());
		}
		else if("输出位置(相对pt)".equals(property)){
			it.setJarOutPath(value.toString());
		}
		this.viewer.refresh();
	}

}
