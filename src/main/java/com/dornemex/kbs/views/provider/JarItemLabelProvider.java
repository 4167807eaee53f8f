/*
 * Gives each JarItem row its text: column 0 the jar name, column 1 the output path and any other
 * column an empty string. No column gets an image.
 */
package com.dornemex.kbs.views.provider;

import com.dornemex.kbs.bean.JarItem;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * jar/metas输出表(文件名称,输出位置),标签提供者，列的顺序同ColName.JARPROPS
 */
public class JarItemLabelProvider extends LabelProvider implements ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		JarItem it = (JarItem) element;
		switch (columnIndex) {
		case 0:// jar文件名称
			return it.getJarName();
		case 1:// 输出位置(相对pt)
			return it.getJarOutPath();
		default:
			return "";
		}
	}
}
