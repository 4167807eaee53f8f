package com.dornemex.kbs.views.provider;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * 补丁SQL表内容提供者(输入为PatchSQL的列表)
 */
public class PatchSQLContentProvider extends ArrayContentProvider {

}
