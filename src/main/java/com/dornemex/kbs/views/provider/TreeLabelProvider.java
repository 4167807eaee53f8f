/*
 * Labels tree elements with their toString text and a workbench shared icon: a folder for Nodes
 * and a file for anything else, so no images are created or owned here.
 */
package com.dornemex.kbs.views.provider;

import com.dornemex.kbs.Nodes;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * 树标签提供者
 */
public class TreeLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		return element.toString();
	}

	@Override
	public Image getImage(Object element) {
		String imageKey = ISharedImages.IMG_OBJ_FILE;
		if (element instanceof Nodes) {
			imageKey = ISharedImages.IMG_OBJ_FOLDER;
		}
		return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
	}

}
