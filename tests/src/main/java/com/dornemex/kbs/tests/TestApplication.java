package com.dornemex.kbs.tests;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the IDE workbench and, once it is up, the tests inside it on the UI thread; then writes the
 * report to $KBS_RUN/test-report.txt and closes the workbench. Exit code 0 only when all passed.
 */
public class TestApplication implements IApplication, ITestHarness {
	// One class per part of the plug-in, in the order of the jobs.
	private static final String TESTS = "PerspectiveTest,PreferencePageTest,TreeViewTest,DetailMsgViewTest,"
			+ "BuildActionTest,OutputActionTest,PatchesTest,ConfigActionTest,TaskViewTest";

	private TestableObject testable;
	private Result result;
	private String report = "no test ran";

	public Object start(IApplicationContext context) throws Exception {
		testable = PlatformUI.getTestableObject();
		// Set before the workbench starts, so the workbench calls runTests once it is up.
		testable.setTestHarness(this);
		IExtension extension = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS,
				"org.eclipse.ui.ide.workbench");
		// Starts the IDE workbench's own application. The call returns only when the workbench
		// closes, so result is final by the return below.
		IConfigurationElement run = extension.getConfigurationElements()[0].getChildren("run")[0];
		((IApplication) run.createExecutableExtension("class")).start(context);
		// result stays null when runJUnit failed before JUnit ran, which gives exit code 1.
		return Integer.valueOf(result != null && result.wasSuccessful() ? 0 : 1);
	}

	public void stop() {
	}

	public void runTests() {
		testable.testingStarting();
		final Display display = PlatformUI.getWorkbench().getDisplay();
		testable.runTest(new Runnable() {
			public void run() {
				// syncExec waits for runJUnit to finish, so report is set before it is printed and
				// written.
				display.syncExec(new Runnable() {
					public void run() {
						runJUnit();
					}
				});
			}
		});
		System.out.println(report);
		// With KBS_RUN unset, the path becomes "null/test-report.txt". A failed write only prints
		// the trace and leaves the exit code unchanged.
		try (FileWriter out = new FileWriter(System.getenv("KBS_RUN") + "/test-report.txt")) {
			out.write(report + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		testable.testingFinished();
	}

	// The classes are loaded here, on the UI thread, so the plug-in starts where the workbench
	// starts it.
	private void runJUnit() {
		StringBuffer out = new StringBuffer();
		try {
			// The kbs.tests system property replaces the list. Names are trimmed, so "A, B" works.
			String[] names = System.getProperty("kbs.tests", TESTS).split(",");
			Class[] classes = new Class[names.length];
			for (int i = 0; i < names.length; i++)
				classes[i] = Class.forName("com.dornemex.kbs.tests." + names[i].trim());
			// The workbench hides error dialogs under a test harness; the user sees them.
			ErrorDialog.AUTOMATED_MODE = false;
			Dialogs.start(Display.getCurrent());
			result = new JUnitCore().run(classes);
			for (Failure failure : result.getFailures())
				out.append("FAILED ").append(failure.getTestHeader()).append("\n").append(failure.getTrace()).append("\n");
			// For example, 9 run with 2 failures gives "7 passed, 2 failed".
			out.append(result.getRunCount() - result.getFailureCount()).append(" passed, ").append(result.getFailureCount())
					.append(" failed");
		} catch (Throwable e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			// Any throwable, such as an unknown class name, counts as one failure.
			out.append(trace).append("0 passed, 1 failed");
		}
		report = out.toString();
	}
}
