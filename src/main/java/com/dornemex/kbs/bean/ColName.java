/*
 * Holds the column header strings for the project, SQL and jar tables, with one array per table
 * that fixes the column order. Each array is built from the constants, so renaming a header also
 * renames it in its array.
 */
package com.dornemex.kbs.bean;

public class ColName{
	public static final String ITEMSEQ = "项目序号";
	public static final String ITEMNAME = "项目名称";
	public static final String ITEMMETAS  = "输出元数据";
	public static final String ITEMBOSTOOLS  = "输出BOS工具";
	public static final String[] ITEMPROPS = {ITEMSEQ,ITEMNAME,ITEMMETAS,ITEMBOSTOOLS};
	
	//Sql参数
    public static final String SQLSEQ = "sql序号";
	public static final String SQLFILE  = "sql文件";
	public static final String SQLTYPE  = "sql类型";
	public static final String SQLSUPPORTDB = "支持的数据库";
	public static final String SQLSPLIT = "分隔符";
	public static final String SQLSVNAHTHOR =  "最后提交人";
	public static final String SQLSVNDATE = "最后提交时间";
	public static final String SQLSVNVERSION = "版本";
	/**
	 * The column order differs from the declaration order: the three SVN columns come right after
	 * the file, before type, database and separator.
	 */
	public static final String[] SQLPROPS = {SQLSEQ,SQLFILE,SQLSVNAHTHOR,SQLSVNDATE,SQLSVNVERSION,SQLTYPE,SQLSUPPORTDB,SQLSPLIT};
	public static final String[] scriptType = {"ksql","dialect"};
	public static final String[] scriptDB = {"all","sqlserver","oracle","db2","sybase"};
	
	//Jar参数
	public static final String JARNAME = "jar文件名称";
	public static final String JARPATH = "输出位置(相对pt)";
	public static final String[] JARPROPS = {JARNAME,JARPATH};

	
	
}
