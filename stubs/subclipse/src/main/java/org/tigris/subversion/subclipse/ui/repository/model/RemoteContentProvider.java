/*
 * Stand-in for Subclipse (stubs/): a tree of repository elements, through their IWorkbenchAdapter.
 */
package org.tigris.subversion.subclipse.ui.repository.model;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

public class RemoteContentProvider extends BaseWorkbenchContentProvider {
}
