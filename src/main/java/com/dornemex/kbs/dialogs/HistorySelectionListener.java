/*
 * Replaces the dialog's list with the record saved in the plugin's dialog settings when the 导入上次记录
 * button is clicked.
 */
package com.dornemex.kbs.dialogs;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class HistorySelectionListener extends SelectionAdapter {

	final ConfigFilesDialog dialog;

	private final TableViewer tableViewer;

	HistorySelectionListener(ConfigFilesDialog dialog, TableViewer tableViewer) {
		this.dialog = dialog;
		this.tableViewer = tableViewer;
	}

	public void widgetSelected(SelectionEvent e) {
		// Clearing first makes the import replace rather than append; with nothing saved the list
		// ends up empty.
		this.dialog.svnlist.clear();
		this.dialog.loadStatus();
		tableViewer.refresh();
	}
}
