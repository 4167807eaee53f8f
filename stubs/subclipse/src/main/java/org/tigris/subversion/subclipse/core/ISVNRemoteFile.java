/*
 * Stand-in for Subclipse (stubs/): a file in the repository.
 */
package org.tigris.subversion.subclipse.core;

public interface ISVNRemoteFile extends ISVNRemoteResource {
}
