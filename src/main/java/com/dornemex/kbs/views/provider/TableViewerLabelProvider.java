/*
 * Gives the cell texts of a task queue table whose rows are TaskRow objects, covering sequence,
 * name, submitter, submit address and time, state, log file and category. Columns outside 0 to 7
 * show an empty string, and no column has an image.
 */
package com.dornemex.kbs.views.provider;

import com.dornemex.kbs.bean.TaskRow;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * 任务队列表(序号,任务名称),标签提供者
 */
public class TableViewerLabelProvider extends LabelProvider implements ITableLabelProvider {

	public Image getImage(Object obj) {
		return null;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return getImage(element);
	}

	public String getColumnText(Object element, int columnIndex) {
		TaskRow row = (TaskRow) element;
		switch (columnIndex) {
		case 0:
			return String.valueOf(row.getSeq());
		case 1:
			return row.getName();
		case 2:// 提交人
			return row.getCommituser();
		case 3:// 提交IP
			return row.getCommitIP();
		case 4:// 提交时间
			return row.getCommitTime().toString();
		case 5:// 任务状态
			String str = "";
			// Only states 4 and 400 show the waiting label; any other value, for example 1, shows
			// the processing label.
			if (row.getState() != 4 && row.getState() != 400) {
				str = "正在处理";
			} else {
				str = "等待状态";
			}
			return str;
		case 6:
			return row.getLogfile();
		case 7:
			String fdc = "";
			// Each known catalog key maps to a task-type label; an unrecognised key leaves the
			// cell empty.
			if (row.getCatalog().equals("build")) {
				fdc = "提交构建任务";
			} else if (row.getCatalog().equals("update")) {
				fdc = "文件更新任务";
			} else if (row.getCatalog().equals("output")) {
				fdc = "项目输出任务";
			} else if (row.getCatalog().equals("patches")) {
				fdc = "补丁备份任务";
			} else if (row.getCatalog().equals("config")) {
				fdc = "配置文件任务";
			}
			return fdc;
		default:
			return "";
		}
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}
}
