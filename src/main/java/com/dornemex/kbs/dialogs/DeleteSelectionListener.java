/*
 * Removes the selected rows from the dialog's list when the 删除 button is clicked, then refreshes
 * the table.
 */
package com.dornemex.kbs.dialogs;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DeleteSelectionListener extends SelectionAdapter {

	final ConfigFilesDialog dialog;

	private final TableViewer tableViewer;

	DeleteSelectionListener(ConfigFilesDialog dialog, TableViewer tableViewer) {
		this.dialog = dialog;
		this.tableViewer = tableViewer;
	}

	public void widgetSelected(SelectionEvent e) {
		int[] index = tableViewer.getTable().getSelectionIndices();
		
		// 如果没有选中任何节点,则返回
		if (index.length <= 0) {
			return;
		}

		// Walks the indices from last to first; for ascending indices such as [1, 3], removing 3
		// first keeps index 1 on the same entry.
		for (int i = index.length - 1; i >= 0; i--) {
			this.dialog.svnlist.remove(index[i]);
		}
		tableViewer.refresh();
		return;

	}
}
