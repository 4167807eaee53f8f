/*
 * Holds one row of the task queue as a plain bean whose getters and setters only store and return
 * each field, with no checks, so null strings and any int value pass through unchanged.
 */
package com.dornemex.kbs.bean;

import java.sql.Timestamp;

/**
 * 任务队列中的一行：构建、输出、补丁或配置任务。
 */
public class TaskRow {
	/**
	 * seq and state are primitives, so a newly created row reads 0 for both until they are set,
	 * while the String and Timestamp fields start as null.
	 */
	private int seq;
	private String name;
	private String commituser;
	private String commitIP;
	private Timestamp commitTime;
	private int state;
	private String logfile;
	/**
	 * 任务类型：build, output, patches, config
	 */
	private String catalog;

	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCommituser() {
		return commituser;
	}
	public void setCommituser(String commituser) {
		this.commituser = commituser;
	}
	public String getCommitIP() {
		return commitIP;
	}
	public void setCommitIP(String commitIP) {
		this.commitIP = commitIP;
	}
	public Timestamp getCommitTime() {
		return commitTime;
	}
	public void setCommitTime(Timestamp commitTime) {
		this.commitTime = commitTime;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getLogfile() {
		return logfile;
	}
	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}
	public String getCatalog() {
		return catalog;
	}
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
}
