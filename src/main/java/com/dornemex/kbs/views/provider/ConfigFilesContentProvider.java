package com.dornemex.kbs.views.provider;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * 配置文件列表内容提供者(输入为ConfigFiles的列表)
 */
public class ConfigFilesContentProvider extends ArrayContentProvider {

}
