/*
 * Describes one database script in a patch: its patch number, file name, supported database,
 * separator, ksql flag, serial ID, status, and the SVN author, date and revision of the file.
 * Every member is a plain field with a getter and a setter and no validation. String fields start
 * as null, sqlstatus starts at 0 and ksql starts at false.
 */
package com.dornemex.kbs.bean;

public class PatchSQL {
	/**
	 * 构成补丁的patch编号
	 */
	private String patchnum;
	
	/**
	 * 获取分隔符
	 */
	public String getSqlsplit() {
		// Reads sqlSplit, which is declared further down; the accessor spells split in lower case,
		// unlike the field.
		return sqlSplit;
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

	/**
	 * 设置分隔符
	 * @param split
	 */
	public void setSqlsplit(String split) {
		this.sqlSplit = split;
	}
	/**
	 * sql状态
	 */
	private int sqlstatus;
	/**
	 * Only the int value is stored; no status codes are defined here.
	 */
	public int getSqlstatus() {
		return sqlstatus;
	}
	public void setSqlstatus(int sqlstatus) {
		this.sqlstatus = sqlstatus;
	}
	public String getPatchnum() {
		return patchnum;
	}
	public void setPatchnum(String patchnum) {
		this.patchnum = patchnum;
	}

	/**
	 * 构成补丁的各个数据库脚本文件名
	 */
	private String sqlfile;
	public String getSqlfile() {
		return sqlfile;
	}
	public void setSqlfile(String sqlfile) {
		this.sqlfile = sqlfile;
	}
	
	/**
	 * 表明该脚本支持的数据库
	 */
	private String sqlsupportdb;
	public String getSqlsupportdb() {
		return sqlsupportdb;
	}
	public void setSqlsupportdb(String sqlsupportdb) {
		this.sqlsupportdb = sqlsupportdb;
	}
	
	/**
	 * 标记sql文件是否为ksql类型
	 */
	private boolean ksql;
	
	/**
	 * 标记每个sql的id
	 */
	private String serialID;
	public String getSerialID() {
		return serialID;
	}
	public void setSerialID(String serialID) {
		this.serialID = serialID;
	}
	/**
	 * ksql is a flag separate from sqlsupportdb, so a script marked ksql can carry any database
	 * value.
	 */
	public boolean isKsql() {
		return ksql;
	}
	public void setKsql(boolean ksql) {
		this.ksql = ksql;
	}
	/**
	 * 该SQL的分隔符
	 */
	private String sqlSplit;
	/**
	 * 对于sql文件,svn的最后提交人
	 */
	private String svnauthor;
	/**
	 * 对于sql文件,svn的最后提交时间
	 */
	private String svndate;
	/**
	 * 对于sql文件,svn的最后提交版本
	 */
	private String svnversion;
}
