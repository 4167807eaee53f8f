package com.dornemex.kbs.views.provider;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * 补丁项目表内容提供者(输入为Items的列表)
 */
public class PatchItemContentProvider extends ArrayContentProvider {

}
