/*
 * A tree node that holds a list of Items children and keeps each child's parent link in step as
 * children are added or removed.
 */
package com.dornemex.kbs;

import com.dornemex.kbs.bean.Items;

import java.util.ArrayList;

/**
 * Model中的Nodes是父节点，其下可以拥有多个Items。
 * */
public class Nodes extends Items {
	// 用来保存子结点
	private ArrayList children;

	public Nodes() {
		// 为集合初始化
		children = new ArrayList();
	}

	// 添加孩子
	public void addChild(Items child) {
		children.add(child);
		child.setParent(this);
	}

	// 删除孩子
	public void removeChild(Items child) {
		children.remove(child);
		child.setParent(null);
	}

	/**
	 * Returns a new array, so callers that change it leave the child list untouched.
	 */
	public Items[] getChildren() {

		// 先建一个与子节点个数相等的Items数组
		// 然后利用ArrayList的toArray返回一个数组
		return (Items[]) children.toArray(new Items[children.size()]);
	}

	// 判断是否包括孩子
	public boolean hasChildren() {
		if (children.size() > 0)
			return true;
		return false;
	}
}
