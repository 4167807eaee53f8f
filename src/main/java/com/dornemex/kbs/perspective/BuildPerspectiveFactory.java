/*
 * Gives the workbench a perspective whose initial layout is left empty, with no views or editors
 * added.
 */
package com.dornemex.kbs.perspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * @see <code>IPerspectiveFactory</code>
 */
public class BuildPerspectiveFactory implements IPerspectiveFactory {

    public void createInitialLayout(IPageLayout layout) {
    }
}
