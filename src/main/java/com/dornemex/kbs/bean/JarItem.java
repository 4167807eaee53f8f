/*
 * Pairs a jar file name with its output path, both plain strings with no checks, set and read
 * through getters and setters.
 */
package com.dornemex.kbs.bean;

public class JarItem {
	public String getJarName() {
		return jarName;
	}
	public void setJarName(String jarName) {
		this.jarName = jarName;
	}
	public String getJarOutPath() {
		return jarOutPath;
	}
	public void setJarOutPath(String jarOutPath) {
		this.jarOutPath = jarOutPath;
	}
	private String jarName;
	private String jarOutPath;
}
