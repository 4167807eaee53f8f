/*
 * Supplies the cell texts of a patch SQL table whose rows hold PatchSQL beans. Column 0 is a row
 * number derived from the viewer's current table items, columns 1 to 7 read the bean's file,
 * version-control details, SQL kind, database and separator, and other indexes yield null.
 */
package com.dornemex.kbs.views.provider;

import com.dornemex.kbs.bean.PatchSQL;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

/**
 * 补丁SQL表(包号,项目,sql文件名),标签提供者
 */
public class PatchSQLLabelProvider implements ITableLabelProvider {

	private TableViewer viewer = null;// 表选择器

	public PatchSQLLabelProvider(TableViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@SuppressWarnings("unused")
	@Override
	public String getColumnText(Object element, int columnIndex) {
		PatchSQL it = (PatchSQL) element;
		switch (columnIndex) {
		case 0:
			// The first item whose serial ID equals the element's gives the position; for the
			// third row that is 2.
			int index = 0;
			TableItem[] item = this.viewer.getTable().getItems();
			for (int i = 0; i < item.length; i++) {
				PatchSQL tmp = (PatchSQL) item[i].getData();
				if (tmp.getSerialID().equals(it.getSerialID())) {
					index = i;
					break;
				}
			}
			return String.valueOf(this.viewer.getTable().indexOf(item[index]));
		case 1:// SQL文件
			return it.getSqlfile();
		case 2:// SVN作者
			return it.getSvnauthor();
		case 3:// SVN日期
			return it.getSvndate();
		case 4:// SVN版本
			return it.getSvnversion();
		case 5:// sql类型
			// The flag chooses between the two kind labels; false shows dialect.
			return it.isKsql() ? "ksql" : "dialect";
		case 6:// 支持的数据库
			return it.getSqlsupportdb();
		case 7:// 分隔符
			return it.getSqlsplit();
		default:
			return null;
		}
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

}
