/*
 * Lets a table viewer edit PatchSQL rows: file name and separator as text, the SQL kind as a
 * Boolean, and the supported database as an index into ColName.scriptDB. The sequence column is
 * read-only, and each change refreshes the viewer so the label provider redraws.
 */
package com.dornemex.kbs.views.provider.cell;

import com.dornemex.kbs.bean.ColName;
import com.dornemex.kbs.bean.PatchSQL;

import java.util.Arrays;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Item;

/**
 * 补丁的单元SQL(序号,SQL文件,作者,日期,版本,sql类型,支持的数据库,分隔符),可以修改的
 */
public class PatchSQLCellModifier implements ICellModifier {

	private TableViewer viewer = null;// 表选择器

	public PatchSQLCellModifier(TableViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public boolean canModify(Object element, String property) {
		if ("sql序号".equals(property)) {
			return false;
		}
		return true;
	}

	@Override
	public Object getValue(Object element, String property) {
		PatchSQL it = (PatchSQL) element;
		if ("sql文件".equals(property)) {
			return it.getSqlfile();
		} else if ("sql类型".equals(property)) {
			return new Boolean(it.isKsql());
		} else if ("支持的数据库".equals(property)) {
			// The combo opens on the row's current database, so leaving it without a choice keeps
			// that database.
			return new Integer(Arrays.asList(ColName.scriptDB).indexOf(it.getSqlsupportdb()));
		} else if ("分隔符".equals(property)) {
			return it.getSqlsplit();
		}
		return null;
	}

	@Override
	public void modify(Object element, String property, Object value) {
		Object data = null;
		if (element instanceof Item) {
			// The viewer hands over the table Item rather than the bean, so the PatchSQL is read
			// from its data.
			data = ((Item) element).getData();
		}
		PatchSQL it = (PatchSQL) data;
		if ("sql文件".equals(property)) {
			it.setSqlfile(value.toString());
		} else if ("sql类型".equals(property)) {
			it.setKsql((Boolean) value);
		} else if ("支持的数据库".equals(property)) {
			// The chosen index is turned back into the database name, so index 0 stores the first
			// entry of ColName.scriptDB.
			it.setSqlsupportdb(ColName.scriptDB[Integer.parseInt(value.toString())]);
		} else if ("分隔符".equals(property)) {
			it.setSqlsplit(value.toString());
		}
		this.viewer.refresh();
	}

}
