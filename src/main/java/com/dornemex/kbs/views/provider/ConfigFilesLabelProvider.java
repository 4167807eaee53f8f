/*
 * Supplies the cells of the configuration file table. Column 0 shows only an icon, a folder or a
 * file depending on the element's Subversion type. Columns 1 to 4 show the path, last author, last
 * date and revision exactly as the ConfigFiles getters return them. Any other column gets an empty
 * string.
 */
package com.dornemex.kbs.views.provider;

import com.dornemex.kbs.bean.ConfigFiles;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * 配置文件列表(图标,路径,最后提交人,最后提交时间,版本),标签提供者
 */
public class ConfigFilesLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * The viewer argument is ignored, and the provider keeps no state.
	 */
	public ConfigFilesLabelProvider(TableViewer viewer) {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex != 0)
			return null;
		// 目录显示文件夹图标，文件显示文件图标
		String imageKey = ISharedImages.IMG_OBJ_FILE;
		// Any type other than exactly "folder", null included, gets the file icon. The literal
		// comes first, so a null type does not throw.
		if ("folder".equals(((ConfigFiles) element).getSvntype())) {
			imageKey = ISharedImages.IMG_OBJ_FOLDER;
		}
		return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
	}

	public String getColumnText(Object element, int columnIndex) {
		ConfigFiles cf = (ConfigFiles) element;
		switch (columnIndex) {
		case 1:// 选中文件
			return cf.getSvnpath();
		case 2:// 最后提交人
			return cf.getSvnauthor();
		case 3:// 最后提交时间
			return cf.getSvndate();
		case 4:// 版本
			return cf.getSvnversion();
		default:
			return "";
		}
	}
}
