/*
 * Adds the nodes selected in the repository tree to the dialog's svnlist when the 添加 button is
 * clicked, then refreshes the table showing that list. Each remote file or folder becomes a
 * ConfigFiles record holding its URL, last author, formatted last-change date, last-changed
 * revision, type and name. Switches that ConfigFilesDialog reads from its properties decide what
 * may be added: in patch mode folders are refused and files get name and sql-path checks, while
 * outside patch mode allowfolder and allowfile gate each kind. This listener never adds a path
 * that svnlist already holds.
 */
package com.dornemex.kbs.dialogs;

import com.dornemex.kbs.bean.ConfigFiles;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.tigris.subversion.subclipse.core.ISVNRemoteFile;
import org.tigris.subversion.subclipse.core.ISVNRemoteFolder;
import org.tigris.subversion.subclipse.core.ISVNRepositoryLocation;

/**
 * Keeps the dialog, to read its switches and list, plus the tree it reads the selection from and
 * the table it refreshes.
 */
class AddSelectionListener extends SelectionAdapter {

	final ConfigFilesDialog dialog;

	private final TreeViewer treeViewer;

	private final TableViewer tableViewer;

	AddSelectionListener(ConfigFilesDialog dialog,
			TreeViewer treeViewer, final TableViewer tableViewer) {
		this.dialog = dialog;
		this.treeViewer = treeViewer;
		this.tableViewer = tableViewer;

	}

	/**
	 * Walks the tree selection in order. A repository location ends the handler where it appears,
	 * and a folder always ends it once handled, so in a mixed selection only the files before the
	 * first folder or location are added. A file that fails a check also ends the handler.
	 */
	public void widgetSelected(SelectionEvent e) {
		// 列表显示的内容
		String myurl = "";
		String myauthor = "";
		String mydate = "";
		String myversion = "";
		String myfilename = "";

		IStructuredSelection selection = (IStructuredSelection) treeViewer
				.getSelection();
		for (final Iterator iter = selection.iterator(); iter.hasNext();) {
			final Object object = iter.next();
			if (object instanceof ISVNRepositoryLocation) {
				return;
			} else if (object instanceof ISVNRemoteFolder) {
				if (this.dialog.ispatch) {
					MessageDialog.openInformation(this.dialog.shell, "KBS提示",
							"补丁制作暂不支持提交目录，请重新选择文件");
					return;
				}

				if (!this.dialog.ispatch) {
					ISVNRemoteFolder rf = ((ISVNRemoteFolder) object);
					// The list stores dates with colons in 24-hour time, e.g. a commit at 3:05 pm
					// ends in '15:05:00'.
					DateFormat format1 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					myurl = rf.getUrl().toString();
					myauthor = rf.getAuthor();
					mydate = format1.format(rf.getDate());
					myversion = rf.getLastChangedRevision().toString();
					myfilename = rf.getName();

					// When allowfolder is false, the message quotes the foldercomment property as
					// the reason and nothing is added.
					if (!this.dialog.allowfolder) {
						MessageDialog.openInformation(this.dialog.shell,
								"KBS提示", "由于 "
										+ this.dialog.myfoldercomment
										+ " ,当前构建环境禁止提交目录，如需要该功能请与管理员联系");
						return;
					}
				}

				ConfigFiles tmpcfg = new ConfigFiles();
				tmpcfg.setSvnpath(myurl);
				tmpcfg.setSvnauthor(myauthor);
				tmpcfg.setSvndate(mydate);
				tmpcfg.setSvnversion(myversion);
				tmpcfg.setSvntype("folder");
				tmpcfg.setSvnfilename(myfilename);

				// Duplicates are found by exact string comparison of the full URL, so a path
				// differing only in case or a trailing slash counts as new.
				Iterator myiter = this.dialog.svnlist.iterator();

				while (myiter.hasNext()) {
					ConfigFiles mycf = (ConfigFiles) myiter.next();
					if (mycf.getSvnpath().equals(myurl)) {
						MessageDialog.openInformation(this.dialog.shell,
								"KBS提示", "不允许添加重复的目录,请重新选择");
						return;
					}
				}
				// A refresh is enough because createDialogArea set this same list object as the
				// table input.
				this.dialog.svnlist.add(tmpcfg);
				tableViewer.refresh();
				return;
			} else if (object instanceof ISVNRemoteFile) {
				ISVNRemoteFile rf = ((ISVNRemoteFile) object);
				DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				myurl = rf.getUrl().toString();
				myauthor = rf.getAuthor();
				mydate = format1.format(rf.getDate());
				myversion = rf.getLastChangedRevision().toString();
				myfilename = rf.getName();

				if (this.dialog.ispatch) { // 如果是提交补丁
					// The name check runs only when isverifypatch is set; verifyPatchFile tests
					// the name against the trimmed verifypatchstring prefix.
					if (this.dialog.isverifypatch) {
						if (!this.dialog.verifyPatchFile(myfilename)) { // 校验文件名
							MessageDialog.openWarning(this.dialog.shell,
									"KBS警告", "您提交的文件[" + myfilename + "]不符合补丁文件命名规范，"
											+ "此类文件名必须以[" + dialog.verifypatchstring
											+ "]开头,请修改文件名后再尝试");
							return;
						}
					}
					// When svnurl has no '/sql' anywhere, files under svnurl + '/sql' are refused,
					// e.g. svnurl X and a file at X + '/sql/a.sql'; when svnurl itself contains
					// '/sql' this check is skipped.
					if (dialog.mysvnurl.lastIndexOf("/sql") == -1
							&& myurl.indexOf(dialog.mysvnurl + "/sql") > -1) {
						MessageDialog.openInformation(this.dialog.shell,
								"KBS提示",
								"[提交补丁配置文件] 功能不允许选择sql目录下的文件,请在 [制作补丁] 对话框中使用添加sql文件功能");
						return;
					}
				}

				// Outside patch mode files need allowfile; the filecomment property supplies the
				// reason shown when they are refused.
				if (!this.dialog.ispatch) { // 如果不是提交补丁
					if (!this.dialog.allowfile) {
						MessageDialog.openInformation(this.dialog.shell,
								"KBS提示", "由于 "
										+ this.dialog.myfilecomment
										+ " ,当前构建环境禁止提交文件，如需要该功能请与管理员联系");
						return;
					}
				}

				// 判断本次选中的文件是否已在列表中，如果重复则不允许添加
				ConfigFiles tmpcfg = new ConfigFiles();
				tmpcfg.setSvnpath(myurl);
				tmpcfg.setSvnauthor(myauthor);
				tmpcfg.setSvndate(mydate);
				tmpcfg.setSvnversion(myversion);
				tmpcfg.setSvntype("file");
				tmpcfg.setSvnfilename(myfilename);

				Iterator myiter = this.dialog.svnlist.iterator();

				while (myiter.hasNext()) {
					ConfigFiles mycf = (ConfigFiles) myiter.next();
					if (mycf.getSvnpath().equals(myurl)) {
						MessageDialog.openInformation(this.dialog.shell,
								"KBS提示", "不允许添加重复的文件,请重新选择");
						return;
					}
				}
				// Unlike the folder branch there is no return here, so the loop goes on to the
				// next selected node.
				this.dialog.svnlist.add(tmpcfg);
				tableViewer.refresh();
			}
		}
	}
}
