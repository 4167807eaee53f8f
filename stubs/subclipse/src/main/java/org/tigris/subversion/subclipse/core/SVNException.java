/*
 * Stand-in for Subclipse (stubs/): the checked error that creating a repository location throws.
 */
package org.tigris.subversion.subclipse.core;

public class SVNException extends Exception {
	private static final long serialVersionUID = 1L;

	public SVNException(String message, Throwable cause) {
		super(message, cause);
	}
}
