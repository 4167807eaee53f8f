/*
 * Feeds a tree viewer from a Nodes model: the input's children become the roots, Nodes expand into
 * their children, and Items report their parent. Any other object is treated as a leaf with no
 * children.
 */
package com.dornemex.kbs.views.provider;

import com.dornemex.kbs.Nodes;
import com.dornemex.kbs.bean.Items;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 树视图内容提供者
 */
public class TreeViewerContentProvider implements IStructuredContentProvider, ITreeContentProvider {

	/**
	 * 无需释放资源
	 */
	public void dispose() {
	}

	/**
	 * 输入对象变化时不做处理
	 * 
	 * @param oldInput
	 *            输入旧的根对象
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	/**
	 * getElements()方法在输入对象变化时被调用以显示一个模型的内容。获取根元素
	 * 
	 * @param inputElement
	 *            待输入的对象
	 * @return 元素数组
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		// Only a Nodes input produces roots, and they are simply its children; any other input
		// gives an empty tree.
		if (inputElement instanceof Nodes) {
			if (inputElement == null)
				return new Object[0];
			return getChildren(inputElement);
		}
		return new Object[0];
	}

	/**
	 * getChildren()方法在元素被展开时被调用并获取节点的子节点
	 * 
	 * @return Object[] 返回给定元素的子元素
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Nodes) {
			return ((Nodes) parentElement).getChildren();
		}
		return new Object[0];
	}

	/**
	 * getParent()方法被调用来显示一个给定元素的父元素
	 * 
	 * @return Object 返回给定元素的父元素
	 */
	@Override
	public Object getParent(Object element) {
		// Only Items know their parent; Nodes and other elements return null, meaning no parent
		// can be computed.
		if (element instanceof Items) {
			return ((Items) element).getParent();
		}
		return null;
	}

	/**
	 * hasChildren()方法被调用来判断元素是否有子节点。
	 * 
	 * @return boolean 如果是返回true 否则返回false（树形结构）
	 */
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof Nodes)
			return ((Nodes) element).hasChildren();
		return false;
	}
}
