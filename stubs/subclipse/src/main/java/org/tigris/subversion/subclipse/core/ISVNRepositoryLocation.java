/*
 * Stand-in for Subclipse (stubs/): the root of a repository, opened at a URL.
 */
package org.tigris.subversion.subclipse.core;

public interface ISVNRepositoryLocation extends ISVNRemoteFolder {
}
