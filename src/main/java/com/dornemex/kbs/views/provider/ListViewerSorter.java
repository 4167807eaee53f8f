/*
 * Sorts list elements by toString text, case-insensitively, in descending order.
 */
package com.dornemex.kbs.views.provider;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * List视图排序器(按名称倒序,忽略大小写)
 */
public class ListViewerSorter extends ViewerSorter {

	@SuppressWarnings("deprecation")
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = e1.toString().compareToIgnoreCase(e2.toString());
		// Signs are flipped: "b" versus "a" yields -1, so "b" comes first.
		if (rc > 0) {
			rc = -1;
		} else if (rc < 0) {
			rc = 1;
		}
		return rc;
	}

}
