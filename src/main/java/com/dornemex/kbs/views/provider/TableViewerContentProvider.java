package com.dornemex.kbs.views.provider;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * 任务队列表内容提供者(输入为TaskRow的列表)
 */
public class TableViewerContentProvider extends ArrayContentProvider {

}
