/*
 * Stand-in for Subclipse (stubs/): opens repository locations through SVNKit (svn:// and file:// URLs).
 */
package org.tigris.subversion.subclipse.core;

import java.util.Properties;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class SVNProviderPlugin {
	private static final SVNProviderPlugin plugin = new SVNProviderPlugin();

	private final Repositories repositories = new Repositories();

	public static SVNProviderPlugin getPlugin() {
		return plugin;
	}

	public Repositories getRepositories() {
		return repositories;
	}

	public static class Repositories {
		/**
		 * Connects to the properties' url with their user and password and reads the root's last
		 * change.
		 */
		public ISVNRepositoryLocation createRepository(Properties properties) throws SVNException {
			SVNRepositoryFactoryImpl.setup();
			FSRepositoryFactory.setup();
			try {
				SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(properties.getProperty("url")));
				repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(properties.getProperty("user"),
						properties.getProperty("password", "").toCharArray()));
				return new RemoteResource.Location(repository, repository.info("", -1));
			} catch (org.tmatesoft.svn.core.SVNException e) {
				throw new SVNException(e.getMessage(), e);
			}
		}
	}
}
