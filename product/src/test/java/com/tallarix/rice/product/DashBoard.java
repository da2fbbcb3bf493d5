package com.tallarix.rice.product;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The DashBoard started in this JVM as the launcher starts it (one start per
 * JVM: the failsafe plug-in forks one per test class), for integration tests.
 * The bundles' classes are reached through {@link #bundle(String)} and
 * reflection; {@link #syncExec(Runnable)} runs code on the workbench's UI
 * thread.
 */
public class DashBoard {

	private final BundleContext context;

	private final Thread application;

	private final AtomicReference<Object> result = new AtomicReference<Object>();

	private final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();

	private Object workbench;

	/**
	 * Starts the DashBoard and waits (up to 60 s) until its workbench window is
	 * open.
	 *
	 * @param data the workspace folder
	 */
	public DashBoard(Path data) throws Exception {
		String[] args = Launcher.prepare(new String[] { "-data", data.toString() }, Launcher.findProductHome());
		// startup only boots the framework. run blocks until the application ends, so it runs on
		// its own thread while this one polls for the window.
		context = EclipseStarter.startup(args, null);
		application = new Thread(() -> {
			try {
				result.set(EclipseStarter.run(null));
			} catch (Throwable e) {
				// Kept so that a failed start shows up as the cause of the exception below, or is
				// thrown by close().
				failure.set(e);
			}
		}, "DashBoard");
		application.start();
		// The workbench classes come from the bundle's class loader, not from this test's class
		// path, hence the reflection.
		Class<?> platformUI = bundle("org.eclipse.ui.workbench").loadClass("org.eclipse.ui.PlatformUI");
		Object[] window = new Object[1];
		// Polls every 100 ms, at most 600 times (60 s). It stops early once the application thread
		// has ended, for example after a failed start.
		for (int i = 0; i < 600 && window[0] == null && application.isAlive(); i++) {
			Thread.sleep(100);
			if ((Boolean) platformUI.getMethod("isWorkbenchRunning").invoke(null)) {
				workbench = platformUI.getMethod("getWorkbench").invoke(null);
				// Asked on the UI thread. The loop treats a null window as not open yet and keeps
				// polling.
				syncExec(() -> window[0] = call(workbench, "getActiveWorkbenchWindow"));
			}
		}
		if (window[0] == null)
			throw new IllegalStateException("The DashBoard's workbench did not start", failure.get());
	}

	/**
	 * @return the workbench (an org.eclipse.ui.IWorkbench)
	 */
	public Object getWorkbench() {
		return workbench;
	}

	/**
	 * @return the DashBoard's product tree manager (a
	 *         com.tallarix.rice.dashboardsuite.ProductTreeManager)
	 */
	public Object productTreeManager() throws ReflectiveOperationException {
		Object activator = bundle("com.tallarix.rice.dashboardsuite").loadClass("com.tallarix.rice.dashboardsuite.Activator")
				.getMethod("getDefault").invoke(null);
		return call(activator, "getProductTreeManager");
	}

	/**
	 * @param name a bundle's symbolic name
	 * @return the installed bundle
	 */
	public Bundle bundle(String name) {
		// Returns the first installed bundle with that symbolic name.
		for (Bundle b : context.getBundles()) {
			if (name.equals(b.getSymbolicName()))
				return b;
		}
		throw new IllegalStateException("No bundle " + name);
	}

	/**
	 * Runs code on the UI thread and waits for it.
	 */
	public void syncExec(Runnable runnable) throws ReflectiveOperationException {
		Object display = call(workbench, "getDisplay");
		display.getClass().getMethod("syncExec", Runnable.class).invoke(display, runnable);
	}

	/**
	 * Runs code on the UI thread, waits for it and gives its result.
	 */
	public Object syncCall(Callable<Object> callable) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		// An exception from the callable is rethrown on the calling thread instead of escaping on
		// the UI thread.
		if (failure[0] != null)
			throw failure[0];
		return result[0];
	}

	/**
	 * @return the widgets of a class (simple name) under a control, in their
	 *         order (call on the UI thread)
	 */
	public static List<Object> widgets(Object control, String className) {
		List<Object> found = new ArrayList<Object>();
		if (control.getClass().getSimpleName().equals(className))
			found.add(control);
		try {
			// Depth-first search, each control before its children. A control without a public
			// getChildren counts as a leaf.
			for (Object child : (Object[]) control.getClass().getMethod("getChildren").invoke(control))
				found.addAll(widgets(child, className));
		} catch (ReflectiveOperationException e) {
			// not a composite
		}
		return found;
	}

	/**
	 * Closes the workbench as File &gt; Exit does and waits for the DashBoard
	 * to end.
	 *
	 * @return the application's exit code (0 for a normal end)
	 */
	public Object close() throws Exception {
		try {
			Object display = call(workbench, "getDisplay");
			// Queued with asyncExec, so this thread does not block on the UI thread while the
			// workbench closes. The join waits up to 60 s for run to return.
			display.getClass().getMethod("asyncExec", Runnable.class).invoke(display, (Runnable) () -> call(workbench, "close"));
			application.join(60000);
			if (failure.get() != null)
				throw new IllegalStateException("The DashBoard failed", failure.get());
			// Null when the application thread is still running after the 60 s wait.
			return result.get();
		} finally {
			// The framework is shut down even when the wait or the run failed.
			EclipseStarter.shutdown();
		}
	}

	/**
	 * Calls a public method through the public interface or class that
	 * declares it (the implementations are internal classes).
	 *
	 * @param target the object
	 * @param name the method's name
	 * @param args the arguments, matched by their classes' assignability
	 * @return the result
	 */
	public static Object call(Object target, String name, Object... args) {
		try {
			// Walks from the runtime class upward. At each level, the public class is tried first,
			// then the interfaces it directly implements. Invoking through a non-public class
			// would fail with an access error.
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				Method m = find(c, name, args);
				if (m == null) {
					for (Class<?> i : c.getInterfaces()) {
						if ((m = find(i, name, args)) != null)
							break;
					}
				}
				if (m != null)
					return m.invoke(target, args);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("No public method " + name + " on " + target.getClass());
	}

	private static Method find(Class<?> c, String name, Object[] args) {
		if (!java.lang.reflect.Modifier.isPublic(c.getModifiers()))
			return null;
		for (Method m : c.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.length)
				continue;
			boolean fits = true;
			for (int i = 0; i < args.length; i++)
				fits &= args[i] == null || wrap(m.getParameterTypes()[i]).isInstance(args[i]);
			if (fits)
				return m;
		}
		return null;
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive())
			return c;
		// MethodType.wrap maps a primitive to its box, for example int to Integer.
		return java.lang.invoke.MethodType.methodType(c).wrap().returnType();
	}
}
