/*
 * Stand-in for Subclipse (stubs/): sorts a repository tree with folders before files, each by name.
 */
package org.tigris.subversion.subclipse.ui.repository;

import org.eclipse.jface.viewers.ViewerSorter;
import org.tigris.subversion.subclipse.core.ISVNRemoteFolder;

public class RepositorySorter extends ViewerSorter {
	public int category(Object element) {
		return element instanceof ISVNRemoteFolder ? 0 : 1;
	}
}
