/*
 * Sorts viewer elements with ViewerSorter's default label ordering, optionally through a
 * caller-supplied Collator.
 */
package com.dornemex.kbs.views.provider;

import java.text.Collator;

import org.eclipse.jface.viewers.ViewerSorter;

/***
 * 把根元素上的树排序
 */
public class TreeViewerSorter extends ViewerSorter {

	public TreeViewerSorter() {
		super();
	}

	public TreeViewerSorter(Collator collator) {
		super(collator);
	}

}
