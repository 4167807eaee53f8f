/*
 * Stand-in for Subclipse (stubs/): files and folders of a repository, read through SVNKit and shown
 * in a tree through IWorkbenchAdapter.
 */
package org.tigris.subversion.subclipse.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

public abstract class RemoteResource implements ISVNRemoteResource, IWorkbenchAdapter {
	final SVNRepository repository;
	final RemoteResource parent;
	final String path;
	final SVNDirEntry entry;

	RemoteResource(SVNRepository repository, RemoteResource parent, String path, SVNDirEntry entry) {
		this.repository = repository;
		this.parent = parent;
		this.path = path;
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	public String getUrl() {
		return entry.getURL().toString();
	}

	public String getAuthor() {
		return entry.getAuthor();
	}

	public Date getDate() {
		return entry.getDate();
	}

	public Long getLastChangedRevision() {
		return Long.valueOf(entry.getRevision());
	}

	public Object[] getChildren(Object o) {
		return new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		String key = this instanceof ISVNRemoteFolder ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE;
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(key);
	}

	public String getLabel(Object o) {
		return getName();
	}

	public Object getParent(Object o) {
		return parent;
	}

	static class File extends RemoteResource implements ISVNRemoteFile {
		File(SVNRepository repository, RemoteResource parent, String path, SVNDirEntry entry) {
			super(repository, parent, path, entry);
		}
	}

	static class Folder extends RemoteResource implements ISVNRemoteFolder {
		Folder(SVNRepository repository, RemoteResource parent, String path, SVNDirEntry entry) {
			super(repository, parent, path, entry);
		}

		/**
		 * Lists the folder's entries at the head revision; a failure is printed and gives none.
		 */
		public Object[] getChildren(Object o) {
			ArrayList children = new ArrayList();
			try {
				Collection entries = repository.getDir(path, -1, null, (Collection) null);
				for (Iterator it = entries.iterator(); it.hasNext();) {
					SVNDirEntry child = (SVNDirEntry) it.next();
					String childPath = path.length() == 0 ? child.getName() : path + "/" + child.getName();
					if (child.getKind() == SVNNodeKind.DIR)
						children.add(new Folder(repository, this, childPath, child));
					else
						children.add(new File(repository, this, childPath, child));
				}
			} catch (org.tmatesoft.svn.core.SVNException e) {
				e.printStackTrace();
			}
			return children.toArray();
		}
	}

	static class Location extends Folder implements ISVNRepositoryLocation {
		Location(SVNRepository repository, SVNDirEntry entry) {
			super(repository, null, "", entry);
		}

		public String getLabel(Object o) {
			return repository.getLocation().toString();
		}
	}
}
