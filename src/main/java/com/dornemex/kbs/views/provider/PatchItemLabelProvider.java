/*
 * Supplies the cell texts of a patch project table whose rows hold Items beans. The first column
 * shows a row number found by looking the element up in the viewer's table; the other columns read
 * the bean's name and two flags.
 */
package com.dornemex.kbs.views.provider;

import com.dornemex.kbs.bean.Items;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

/**
 * 补丁项目信息(包号,项目),标签提供者
 */
public class PatchItemLabelProvider implements ITableLabelProvider {

	private TableViewer viewer = null;// 表选择器

	public PatchItemLabelProvider(TableViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		Items it = (Items) element;
		switch (columnIndex) {
		case 0:
			// The row is matched by serial ID rather than by identity, taking the first table item
			// with an equal ID; indexOf then returns that position, so the first row shows 0.
			int index = 0;
			TableItem[] item = this.viewer.getTable().getItems();
			for (int i = 0; i < item.length; i++) {
				Items tmp = (Items) item[i].getData();
				if (tmp.getSerialID().equals(it.getSerialID())) {
					index = i;
					break;
				}
			}
			return String.valueOf(this.viewer.getTable().indexOf(item[index]));
		case 1:// 项目名称
			return it.getName();
		case 2:// 输出元数据
			return it.isHasMetas() ? "YES" : "NO";
		case 3:// 输出BOS工具
			return it.isOutBOSTools() ? "YES" : "NO";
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
