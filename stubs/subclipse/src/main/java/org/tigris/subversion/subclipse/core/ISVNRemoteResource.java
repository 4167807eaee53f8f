/*
 * Stand-in for Subclipse (stubs/): what the KBS dialogs read of a file or folder in the repository.
 */
package org.tigris.subversion.subclipse.core;

import java.util.Date;

public interface ISVNRemoteResource {
	String getName();

	String getUrl();

	String getAuthor();

	Date getDate();

	Long getLastChangedRevision();
}
