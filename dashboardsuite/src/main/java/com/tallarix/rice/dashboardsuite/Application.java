package com.tallarix.rice.dashboardsuite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The DashBoard application: runs the workbench with the DashBoard's advisor.
 *
 */
public class Application implements IApplication {

	private static final String PROP_SPLASH_HANDLE = "org.eclipse.equinox.launcher.splash.handle";

	private static final String PROP_SPLASH_LOCATION = "org.eclipse.equinox.launcher.splash.location";

	/**
	 * The display key under which the workbench looks for its splash shell.
	 */
	private static final String DATA_SPLASH_SHELL = "org.eclipse.ui.workbench.splashShell";

	/**
	 * {@inheritDoc}
	 */
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			createSplashShell(display);
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART)
				return IApplication.EXIT_RESTART;
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}

	/**
	 * Without the native launcher nobody has opened a splash window yet: open
	 * one the size of the splash image named by the launcher, for the
	 * workbench to show its splash handler in.
	 */
	private static void createSplashShell(Display display) {
		String location = System.getProperty(PROP_SPLASH_LOCATION);
		if (System.getProperty(PROP_SPLASH_HANDLE) != null || location == null)
			return;
		ImageData image;
		try (InputStream in = new FileInputStream(location)) {
			image = new ImageData(in);
		} catch (IOException | RuntimeException e) {
			Activator.logError("Unable to read the splash image " + location, e);
			return;
		}
		Shell splash = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
		Rectangle screen = display.getPrimaryMonitor().getBounds();
		splash.setBounds(screen.x + (screen.width - image.width) / 2, screen.y + (screen.height - image.height) / 2, image.width,
				image.height);
		display.setData(DATA_SPLASH_SHELL, splash);
		System.setProperty(PROP_SPLASH_HANDLE, "0");
	}
}
