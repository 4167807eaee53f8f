/*
 * Provides a table cell editor whose button opens a file dialog for choosing a patch SQL script.
 * The dialog starts in the folder of the current value. A choice is rejected unless it is on a
 * share path, exists, contains the patch number in its name and begins with the UTF-8 byte order
 * mark. Each rejection shows an error and returns null, which DialogCellEditor treats as leaving
 * the value unchanged.
 */
package com.dornemex.kbs.dialogs;

import com.dornemex.kbs.KbsPlugin;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * <pre>
 * 打开文件对话框的单元格编辑器 
 * </pre>
 */
public class FileCellEditor extends DialogCellEditor {

	/**
	 * 构造方法
	 * 
	 * @param parent
	 */
	public FileCellEditor(Composite parent) {
		this(parent, SWT.NONE);
	}

	public FileCellEditor(Composite parent, int style) {
		super(parent,style);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see DialogCellEditor#openDialogBox(Control)
	 */
	protected Object openDialogBox(Control cellEditorWindow) {

		final FileDialog dialog = new FileDialog(cellEditorWindow.getShell());
		// A single filter entry lists both extensions, so .sql and .ksql files appear together.
		dialog.setFilterExtensions(new String[] { "*.sql;*.ksql" });
		Object object = getValue();
		// The dialog starts in the folder of the current value; a value without a '/' leaves the
		// dialog's own start folder.
		if (object != null) {
			String filename = object.toString().replace('\\', '/');
			if (filename.lastIndexOf('/') > -1)
				dialog.setFilterPath(filename.substring(0, filename
						.lastIndexOf('/')));
		}

		// 获取用户选择的补丁sql文件路径
		Object obj = dialog.open();
		// FileDialog.open returns null when the user cancels.
		if (obj == null) {
			return null;
		}
		// Joins folder and name with a backslash. Once backslashes become slashes, a share path
		// such as \\host\share\a.sql contains "//" and passes, while C:\dir\a.sql does not.
		String strFilePath = new StringBuffer(String.valueOf(dialog.getFilterPath())).append(
				"\\").append(dialog.getFileName()).toString();

		// 判断用户是否选择或填写了共享路径
		if (strFilePath.replace('\\', '/').indexOf("//") < 0) {
			MessageDialog.openError(cellEditorWindow.getShell(), "KBS错误",
					" 不能指定本地路径的文件,必须先选择一个共享文件.");
			return null;
		}

		// 判断共享文件是否存在
		File file = new File(strFilePath);
		if (!file.exists()) {
			MessageDialog.openError(cellEditorWindow.getShell(), "KBS错误",
					" 指定的共享文件不存在,请检查输入的共享文件路径是否正确.");
			return null;
		}

		// 判断补丁中的脚本文件名称是否包含补丁号，以免在合并补丁时同名的数据库脚本文件被覆盖
		String fileName = file.getName();
		// This is a case-insensitive substring test against the trimmed patch number, so the
		// number may appear anywhere in the file name.
		if (fileName.toLowerCase().indexOf(
				PatchesDialog.numForCheck.trim().toLowerCase()) < 0) {
			MessageDialog
					.openError(
							cellEditorWindow.getShell(),
							"KBS错误",
							" 补丁中的脚本文件名称必须以补丁号开头，以免在合并补丁时同名的数据库脚本文件被覆盖的错误,请在数据库脚本文件前面加上补丁号前缀.");
			return null;
		}

		// 判断该脚本文件是否带有UTF-8的BOM头
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[3];
			// A file shorter than three bytes leaves the rest of buf as zeros, so it fails the
			// mark check.
			fis.read(buf);
			String code = new StringBuffer(byteToHexString(buf[0])).append(
					byteToHexString(buf[1])).append(byteToHexString(buf[2]))
					.toString();
			fis.close();
			if (!code.toUpperCase().equals("EFBBBF")) {
				MessageDialog.openError(cellEditorWindow.getShell(), "KBS错误",
						"  检测到指定的sql脚本不是UTF-8格式，请用记事本重新以UTF-8格式来保存脚本，然后再指定此文件。");
				return null;
			}
		} catch (Exception ex) {
			// A read failure is only reported; the method then continues and returns the path.
			KbsPlugin.opeError("sql文件格式检测出错：", ex);
		}

		return strFilePath;
	}

	/**
	 * 将byte转为16进制
	 * 
	 * @param bByte
	 */
	private static String byteToHexString(byte bByte) {

		String[] strDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
				"9", "a", "b", "c", "d", "e", "f" };
		// Adding 256 maps a negative byte into 0..255; for example, -16 becomes 240, which gives
		// the digits 15 and 0, so "f0".
		int nValue = bByte;
		if (nValue < 0) {
			nValue += 256;
		}
		int d1 = nValue / 16;
		int d2 = nValue % 16;

		return new StringBuffer(strDigits[d1]).append(strDigits[d2]).toString();
	}
}
