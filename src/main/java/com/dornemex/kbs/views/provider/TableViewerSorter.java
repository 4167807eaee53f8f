package com.dornemex.kbs.views.provider;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * 表视图排序器
 */
public class TableViewerSorter extends ViewerSorter {

}
