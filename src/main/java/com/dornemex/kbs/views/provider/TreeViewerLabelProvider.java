/*
 * Labels tree viewer elements with their toString text and a workbench shared icon, folder for
 * Nodes and file otherwise.
 */
package com.dornemex.kbs.views.provider;

import com.dornemex.kbs.Nodes;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * 树视图标签提供者
 */
public class TreeViewerLabelProvider extends LabelProvider {

	/**
	 * getImage()方法在元素更新时被调用。
	 * 
	 * @param element
	 *            这个元素可以在视图中进行选择
	 * @return Image 返回给定元素的图标
	 */
	@Override
	public Image getImage(Object element) {
		// Shared images belong to the workbench, so this provider must not dispose them; any
		// non-Nodes element, including Items, gets the file icon.
		String imageKey = ISharedImages.IMG_OBJ_FILE;
		if (element instanceof Nodes) {
			imageKey = ISharedImages.IMG_OBJ_FOLDER;
		}
		return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
	}

	/**
	 * getText()方法在元素更新时被调用，返回元素的toString()表现。
	 * 
	 * @param element
	 *            这个元素可以在视图中进行选择
	 * @return String 返回给定元素的字符串
	 */
	@Override
	public String getText(Object element) {
		return element.toString();
	}
}
