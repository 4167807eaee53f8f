/*
 * Refresh button shared by the tree view and the task view. The constructor overload that is
 * called records which view to refresh; the viewer argument only selects the overload. run finds
 * that view by its id on the active workbench page, gives it focus and calls its refresh method.
 */
package com.dornemex.kbs.views.actions;

import com.dornemex.kbs.KbsPlugin;
import com.dornemex.kbs.views.TaskView;
import com.dornemex.kbs.views.TreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IViewPart;

public class FreshAction extends Action {
	/**
	 * 0 means the tree view and 1 means the task view; no other value is assigned.
	 */
	private int paramType;
	public FreshAction(TreeViewer viewer) {
		paramType = 0;
		setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/Refresh.gif")));
	}
	
	public FreshAction(TableViewer viewer) {
		paramType = 1;
		setImageDescriptor(ImageDescriptor.createFromURL(KbsPlugin.getDefault().getBundle().getEntry("icons/Refresh.gif")));
	}
	
	public void run() {
		IViewPart part = null;
		if (paramType == 0) {
			// The lookup is by view id, and the cast assumes the part registered under that id is
			// a TreeView.
			part = KbsPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.dornemex.kbs.views.TreeView");
			part.setFocus();
			((TreeView) part).refresh();
		} else if (paramType == 1) {
			part = KbsPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.dornemex.kbs.views.TaskView");
			part.setFocus();
			((TaskView) part).fresh();
		}
	}
}
