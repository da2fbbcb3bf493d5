package com.tallarix.rice.dashboardsuite.branding.splash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The splash handler in a bare splash shell, without a product: the progress
 * bar and message take the default rectangles, the message the default colour,
 * and no build id is drawn.
 */
class VersionInfoSplashHandlerTest {

	@Test
	void splashShowsProgressAtDefaultPlaces() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display, SWT.NO_TRIM);
		shell.setSize(400, 250);
		VersionInfoSplashHandler handler = new VersionInfoSplashHandler();
		try {
			// init runs on a bare shell with no product, so the handler takes its default
			// rectangles and colour.
			handler.init(shell);
			// The monitor is also the composite that holds the progress bar and the message label.
			IProgressMonitor monitor = handler.getBundleProgressMonitor();
			monitor.beginTask("Starting", 10);
			monitor.worked(5);

			Rectangle progress = null;
			Label message = null;
			for (Control c : ((Composite) monitor).getChildren()) {
				if (c instanceof ProgressIndicator)
					progress = c.getBounds();
				else if (c instanceof Label)
					message = (Label) c;
			}
			// The message label sits 25 pixels below the bar, at the same x and with the same 300
			// × 15 size.
			assertEquals(new Rectangle(10, 10, 300, 15), progress);
			assertEquals(new Rectangle(10, 35, 300, 15), message.getBounds());
			assertEquals(new RGB(0xD2, 0xD7, 0xFF), message.getForeground().getRGB());
			// without a product there is no build id to draw
			assertEquals(0, ((Composite) monitor).getListeners(SWT.Paint).length);
		} finally {
			// The handler is disposed before its shell, and both are disposed even when an
			// assertion fails.
			handler.dispose();
			shell.dispose();
		}
	}
}
