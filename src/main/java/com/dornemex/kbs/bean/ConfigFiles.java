/*
 * Carries the SVN metadata of one configuration file (author, date, revision, type and file name)
 * plus a path still to be resolved, all as plain strings set and read through getters and setters
 * with no checks. Every field is null until its setter is called.
 */
package com.dornemex.kbs.bean;

public class ConfigFiles {
	
	/**
	 * SVN信息
	 */
	private String svnauthor;
	private String svndate;
	private String svnversion;
	private String svntype;
	private String svnfilename;
	
	public String getSvnfilename() {
		return svnfilename;
	}
	public void setSvnfilename(String svnfilename) {
		this.svnfilename = svnfilename;
	}
	public String getSvntype() {
		return svntype;
	}
	public void setSvntype(String svntype) {
		this.svntype = svntype;
	}
	public String getSvnauthor() {
		return svnauthor;
	}
	public void setSvnauthor(String svnauthor) {
		this.svnauthor = svnauthor;
	}
	public String getSvndate() {
		return svndate;
	}
	public void setSvndate(String svndate) {
		this.svndate = svndate;
	}
	public String getSvnversion() {
		return svnversion;
	}
	public void setSvnversion(String svnversion) {
		this.svnversion = svnversion;
	}
		
	/*
	 * 待定的svn路径，可以是文件夹，也可能是三种类型文件的具体路径。
	 */
	private String svnpath;

	
	/**
	 * svnpath is kept apart from the SVN fields, and setting one never changes the others.
	 */
	public String getSvnpath() {
		return svnpath;
	}
	public void setSvnpath(String svnpath) {
		this.svnpath = svnpath;
	}

}
