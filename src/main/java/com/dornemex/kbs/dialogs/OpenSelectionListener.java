/*
 * Opens each selected table row with explorer.exe, passing the text of the row's second column,
 * and shows a failed launch in an error box.
 */
package com.dornemex.kbs.dialogs;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenSelectionListener extends SelectionAdapter {

	final ConfigFilesDialog dialog;

	private final TableViewer tableViewer;

	OpenSelectionListener(ConfigFilesDialog dialog, TableViewer tableViewer) {
		this.dialog = dialog;
		this.tableViewer = tableViewer;
	}

	public void widgetSelected(SelectionEvent e) {
		try {
			// 如果没有选中任何内容,则返回
			int myindices[] = tableViewer.getTable().getSelectionIndices();
			if (myindices.length <= 0) {
				return;
			}
			// Starts one process per selected row; an IOException ends the loop, so rows after the
			// failing one are not opened.
			for (int i = 0; i < myindices.length; i++) {
				Runtime.getRuntime().exec(
						"explorer.exe "
								+ (tableViewer.getTable().getSelection()[i])
										.getText(1));
			}

		} catch (IOException e1) {
			MessageDialog.openError(this.dialog.shell, "KBS错误", "无法打开指定路径"
					+ e1.getMessage());
		}
	}

}
