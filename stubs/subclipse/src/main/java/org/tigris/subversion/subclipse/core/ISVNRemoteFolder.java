/*
 * Stand-in for Subclipse (stubs/): a folder in the repository.
 */
package org.tigris.subversion.subclipse.core;

public interface ISVNRemoteFolder extends ISVNRemoteResource {
}
