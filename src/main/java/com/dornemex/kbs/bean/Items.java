/*
 * Holds one project's settings for a project tree: names, paths, branches, owner, output lists,
 * patch flags and a free-form Properties map. Most members are plain fields with getters and
 * setters and no checks. toString supplies the tree label from the name. remove detaches the item
 * by asking its parent Nodes to drop it, so parent must be set first.
 */
package com.dornemex.kbs.bean;

import com.dornemex.kbs.Nodes;

import java.util.ArrayList;
import java.util.Properties;

/**
 * 实体类，项目的属性
 */
public class Items {

	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getSrcbranch() {
		return srcbranch;
	}
	public void setSrcbranch(String srcbranch) {
		this.srcbranch = srcbranch;
	}
	public String getMetasbranch() {
		return metasbranch;
	}
	public void setMetasbranch(String metasbranch) {
		this.metasbranch = metasbranch;
	}
	/**
	 * 项目所属的模块
	 */
	private String module;
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	/**
	 * 项目插件所在目录
	 */
	private String pluginDir;
	public String getPluginDir() {
		return pluginDir;
	}
	public void setPluginDir(String pluginDir) {
		this.pluginDir = pluginDir;
	}
	/**
	 * 项目类型
	 */
	private String classfiy;
	
	public String getClassfiy() {
		return classfiy;
	}
	public void setClassfiy(String classfiy) {
		this.classfiy = classfiy;
	}
	/**
	 * 项目责任人
	 */
	private String ownerusername;
	public String getOwnerusername() {
		return ownerusername;
	}
	/**
	 * The parameter has a different name from the field, but its value is stored in ownerusername.
	 */
	public void setOwnerusername(String owner) {
		this.ownerusername = owner;
	}
	/**
	 * 元数据路径
	 */
	private String metas;
	

	
	/**
	 * metas holds the metadata path as a string; the output destinations for that metadata are
	 * kept separately in metasOutArr.
	 */
	public String getMetas() {
		return metas;
	}
	public void setMetas(String metas) {
		this.metas = metas;
	}



	/**
	 * 元数据命名空间
	 */
	private String namespace;
	public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * 元数据输出路径
	 */
	private ArrayList metasOutArr;
	/**
	 * The getter and setter pass the list reference itself, so a caller who changes the list
	 * changes this item's list; the elements are untyped.
	 */
	public ArrayList getMetasOutArr() {
		return metasOutArr;
	}
	public void setMetasOutArr(ArrayList metasOutArr) {
		this.metasOutArr = metasOutArr;
	}
	/**
	 * ksql种子ID
	 */
	
	private int refSqlID;
	/**
	 * 项目源码路径
	 * 
	 * @uml.property name="src"
	 */
	private String src;
	
	/**
	 * refSqlID is a primitive and reads 0 until it is set.
	 */
	public int getRefSqlID() {
		return refSqlID;
	}
	public void setRefSqlID(int refSqlID) {
		this.refSqlID = refSqlID;
	}

	public String getSrc() {
		return src;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	/**
	 * 项目名称
	 * 
	 * @uml.property name="name"
	 */
	private String name;
	
	/**
	 * 存放项目的属性
	 * 
	 * @uml.property name="prop"
	 */
	private Properties prop = new Properties();

	/**
	 * 项目的序列号
	 * 
	 * @uml.property name="id"
	 */
	private int id;

	/**
	 * 该项目属于哪个目录
	 * 
	 * @uml.property name="catalog"
	 */
	private String catalog;

	/**
	 * 指向父目录或者父项目
	 * 
	 * @uml.property name="parent"
	 */
	private Nodes parent;
	
	/**
	 * jar包输出路径
	 */
	private ArrayList jarOutArr;

	//项目责任人邮箱
	private String ownerusermail;	
	
	/**
	 * 该项目上次打补丁的号
	 * 
	 * @uml.property patchNum
	 */
	private String patchNum;
	
	/**
	 * 是否项目锁定
	 * 
	 * @uml.property name="locked"
	 */
	private boolean locked;
	
	/**
	 * 构建补丁或者导出元数据时使用，表示该项目在源码分支上有修改或者新增的元数据
	 */
	private boolean hasMetas;
	
	/**
	 * 构建补丁时使用的属性,表示在构建补丁时，是否输出BOS工具包
	 */
	private boolean outBOSTools;
	
	/**
	 * 构建补丁时,是否产生jsp脚本的输出路径
	 */
	private String jspOutPath;
	
	/**
	 * 属性，序列化ID
	 */
	private String serialID;

	private String srcbranch;

	private String metasbranch;

	private String remark;
	
	/**
	 * serialID is a String and is independent of the numeric id.
	 */
	public String getSerialID() {
		return serialID;
	}
	public void setSerialID(String serialID) {
		this.serialID = serialID;
	}
	/**
	 * outBOSTools, hasMetas and locked are primitives that read false until they are set.
	 */
	public boolean isOutBOSTools() {
		return outBOSTools;
	}
	public void setOutBOSTools(boolean outBOSTools) {
		this.outBOSTools = outBOSTools;
	}
	public boolean isHasMetas() {
		return hasMetas;
	}
	public void setHasMetas(boolean hasMetas) {
		this.hasMetas = hasMetas;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	/**
	 * patchNum is kept as text and is never parsed here.
	 */
	public String getPatchNum() {
		return patchNum;
	}
	public void setPatchNum(String patchNum) {
		this.patchNum = patchNum;
	}
	public String getOwnerusermail() {
		return ownerusermail;
	}
	public void setOwnerusermail(String ownerusermail) {
		this.ownerusermail = ownerusermail;
	}
	/**
	 * The jar output list is shared by reference in the same way as metasOutArr.
	 */
	public ArrayList getJarOutArr() {
		return jarOutArr;
	}
	public void setJarOutArr(ArrayList jarOutArr) {
		this.jarOutArr = jarOutArr;
	}

	/**
	 * 设置项目的父项目或者父目录
	 * @param parent
	 */
	public void setParent(Nodes parent) {
		this.parent = parent;
	}

	/**
	 * 获得项目的父项目或者父目录
	 */
	public Nodes getParent() {
		return parent;
	}

	/**
	 * 项目所属的目录名
	 */
	public String getCatalog() {
		return catalog;
	}

	/**
	 * 设置项目所属的目录名
	 */
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}


	/**
	 * 项目的ID
	 * 
	 * @uml.property name="id"
	 */
	public int getId() {
		return id;
	}

	/**
	 * 项目ID的setter方法
	 * 
	 * @param id
	 * @uml.property name="id"
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * 项目名称
	 * 
	 * @uml.property name="name"
	 */
	public String getName() {
		return name;
	}

	/**
	 * 项目名称的setter方法
	 * 
	 * @param name
	 * @uml.property name="name"
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * jspOutPath stays null until it is set; nothing here derives it from other fields.
	 */
	public String getJspOutPath() {
		return jspOutPath;
	}
	public void setJspOutPath(String jspOutPath) {
		this.jspOutPath = jspOutPath;
	}
	/**
	 * 项目名称作为树节点的名称，在树的label provider 中会使用这个方法去获取其名字;
	 */
	public String toString() {
		// Returns null when no name has been set.
		return getName();
	}

	/**
	 * 获得项目的所有属性
	 * 
	 * @uml.property name="prop"
	 */
	public Properties getProperties() {
		// prop starts as an empty Properties, so getProperty and setProperty work before any call
		// to setProperties.
		return prop;
	}

	/**
	 * 设置项目的属性
	 * 
	 * @param prop
	 * @uml.property name="prop"
	 */
	public void setProperties(final Properties prop) {
		// The given object replaces the map outright; passing null makes getProperty and
		// setProperty throw NullPointerException.
		this.prop = prop;
	}

	/**
	 * 获取项目的某个属性
	 * 
	 * @param key
	 *            属性名
	 * @return 给定属性所对应的值
	 */
	public String getProperty(String key) {
		// Returns null for a key that is absent, as Properties.getProperty does.
		return getProperties().getProperty(key);
	}

	/**
	 * 设置项目属性
	 * 
	 * @param key
	 *            属性的key
	 * @param value
	 *            属性的value
	 */
	public void setProperty(String key, String value) {
		getProperties().setProperty(key, value);
	}

	/**
	 * 删除项目
	 */
	public void remove() {
		// Throws NullPointerException if setParent was never called; Nodes.removeChild decides
		// what removal does to the tree.
		getParent().removeChild(this);
	}
}
