package com.dornemex.kbs.views.provider;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * jar/metas输出表内容提供者(输入为JarItem的列表)
 */
public class JarItemContentProvider extends ArrayContentProvider {

}
