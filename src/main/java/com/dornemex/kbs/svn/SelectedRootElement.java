/*
 * Shows a repository described by stored SVN properties as the root of a Subclipse repository
 * tree. When the tree asks for children, it builds one repository location from those properties
 * through the provider plugin's repository registry, and returns no children if that fails. It
 * adapts only to the workbench adapter, returning itself, and gives no label, image or parent.
 */
package com.dornemex.kbs.svn;

import java.util.Properties;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.tigris.subversion.subclipse.core.ISVNRepositoryLocation;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.SVNProviderPlugin;
import org.tigris.subversion.subclipse.ui.repository.model.SVNModelElement;

public class SelectedRootElement extends SVNModelElement implements IAdaptable{
	private Properties svnproperties;
	/**
	 * The properties are kept as given and read again on each child request.
	 */
	public SelectedRootElement(Properties svnproperties) {
		this.svnproperties=svnproperties;
	}

	@Override
	public Object[] internalGetChildren(Object o, IProgressMonitor monitor) {
		// A one-element array, so the created location can be returned directly as the children
		// array.
		ISVNRepositoryLocation[] root=new ISVNRepositoryLocation[1];
		SVNProviderPlugin svnprovider=SVNProviderPlugin.getPlugin();
		try {
			// If creation throws, the root has no children to show.
			root[0]=svnprovider.getRepositories().createRepository(svnproperties);
		} catch (SVNException e) {
			e.printStackTrace();
			return new ISVNRepositoryLocation[0];
		}
		return root;
		
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public String getLabel(Object o) {
		return null;
	}

	@Override
	public Object getParent(Object o) {
		return null;
	}

	public Object getAdapter(Class adapter)
	{
		return adapter == IWorkbenchAdapter.class ? this : null;
	}
}
