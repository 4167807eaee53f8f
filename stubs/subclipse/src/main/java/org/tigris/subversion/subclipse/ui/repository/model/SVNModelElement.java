/*
 * Stand-in for Subclipse (stubs/): a tree element whose children its subclass computes.
 */
package org.tigris.subversion.subclipse.ui.repository.model;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public abstract class SVNModelElement implements IWorkbenchAdapter {
	public Object[] getChildren(Object o) {
		return internalGetChildren(o, null);
	}

	public abstract Object[] internalGetChildren(Object o, IProgressMonitor monitor);
}
