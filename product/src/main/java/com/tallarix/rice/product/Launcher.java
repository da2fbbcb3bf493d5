package com.tallarix.rice.product;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the DashBoard: an Equinox framework with every bundle of the
 * product's <code>bundles</code> folder, running the DashBoard product in the
 * Eclipse workbench. The class path is only the framework jar and this class.
 * <p>
 * Arguments are passed to Eclipse; <code>-data</code> (the workspace, where the
 * product tree is saved; default <code>~/DashBoard/workspace</code>) may be
 * given, the rest is filled in.
 */
public class Launcher {

	private static final String APPLICATION = "com.tallarix.rice.dashboardsuite.application";

	public static final String PRODUCT = "com.tallarix.rice.dashboardsuite.branding.product";

	/**
	 * The bundle holding the splash image, as the native launcher's
	 * osgi.splashPath names it.
	 */
	private static final String SPLASH_BUNDLE = "com.tallarix.rice.dashboardsuite.branding";

	private static final String SPLASH_IMAGE = "splash.png";

	/**
	 * The p2 profile of the running DashBoard, in its p2 data area (the folder
	 * named by the system property {@value #P2_AREA}, by default
	 * <code>p2</code> beside <code>bundles/</code>).
	 */
	public static final String P2_PROFILE = "DashBoard";

	public static final String P2_AREA = "dashboard.p2.area";

	/**
	 * Bundles started at start, with their start levels (the others are only
	 * installed and activate lazily).
	 */
	private static final Map<String, String> STARTED = new HashMap<String, String>();
	static {
		STARTED.put("org.apache.felix.scr", "@2:start");
		STARTED.put("org.eclipse.equinox.common", "@2:start");
		STARTED.put("org.eclipse.equinox.event", "@2:start");
		STARTED.put("org.eclipse.core.runtime", "@start");
		// the installer offers pending software at start
		STARTED.put("com.tallarix.rice.p2.ui2", "@start");
	}

	public static void main(String[] args) throws Exception {
		String[] eclipseArgs = prepare(args, findProductHome());
		Object result = EclipseStarter.run(eclipseArgs, null);
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}

	/**
	 * Sets the framework's initial properties (the bundles to install and
	 * start, a clean configuration, the splash image) and completes the
	 * arguments.
	 *
	 * @param args the user's arguments
	 * @param home the folder holding <code>bundles/</code>
	 * @return the arguments for {@link EclipseStarter}
	 * @throws IOException if the bundles cannot be read
	 */
	public static String[] prepare(String[] args, File home) throws IOException {
		List<String> list = new ArrayList<String>(Arrays.asList(args));
		// a stale configuration area can hide the application: start from a fresh one
		File configuration = new File(home, "configuration");
		deleteTree(configuration);
		list.add("-configuration");
		list.add(configuration.toURI().toString());
		if (!list.contains("-data")) {
			list.add("-data");
			list.add(new File(System.getProperty("user.home"), "DashBoard/workspace").getAbsolutePath());
		}
		if (!list.contains("-application")) {
			list.add("-application");
			list.add(APPLICATION);
		}
		if (!list.contains("-product")) {
			list.add("-product");
			list.add(PRODUCT);
		}
		list.add("-consoleLog");
		list.add("-clearPersistedState");

		File[] jars = new File(home, "bundles").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0)
			throw new IOException("No bundles in " + new File(home, "bundles") + ": build the product first");
		Arrays.sort(jars, Comparator.comparing(File::getName));
		StringBuilder bundles = new StringBuilder();
		File splash = null;
		for (File jar : jars) {
			String name = getSymbolicName(jar);
			if (name == null)
				continue;
			if (bundles.length() > 0)
				bundles.append(',');
			bundles.append("reference:").append(jar.toURI());
			if (STARTED.containsKey(name))
				bundles.append(STARTED.get(name));
			if (SPLASH_BUNDLE.equals(name))
				splash = extractSplash(jar, configuration);
		}

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("osgi.bundles.defaultStartLevel", "4");
		// javax.* (Swing, XML) from the JVM for bundles that do not import them, as Eclipse does
		properties.put("osgi.compatibility.bootdelegation", "true");
		// p2: the install folder, the data area and the profile of this installation
		properties.put("osgi.install.area", home.toURI().toString());
		File p2 = new File(System.getProperty(P2_AREA, new File(home, "p2").getAbsolutePath()));
		createProfile(p2, home);
		properties.put("eclipse.p2.data.area", p2.toURI().toString());
		properties.put("eclipse.p2.profile", P2_PROFILE);
		if (splash != null)
			properties.put("org.eclipse.equinox.launcher.splash.location", splash.getAbsolutePath());
		EclipseStarter.setInitialProperties(properties);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * @return the folder this launcher was loaded from the parent of (the
	 *         product's target folder)
	 */
	static File findProductHome() throws URISyntaxException {
		File location = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return location.getParentFile();
	}

	/**
	 * @return the bundle's symbolic name without its directives, null if the
	 *         jar is not a bundle
	 */
	private static String getSymbolicName(File jar) throws IOException {
		try (JarFile jf = new JarFile(jar)) {
			Manifest manifest = jf.getManifest();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			return name == null ? null : name.split(";")[0].trim();
		}
	}

	/**
	 * Copies the splash image out of the branding bundle, as the native
	 * launcher does.
	 *
	 * @return the image file, null if the bundle has none
	 */
	private static File extractSplash(File jar, File configuration) throws IOException {
		try (JarFile jf = new JarFile(jar)) {
			ZipEntry entry = jf.getEntry(SPLASH_IMAGE);
			if (entry == null)
				return null;
			File target = new File(configuration, SPLASH_BUNDLE + "/" + SPLASH_IMAGE);
			target.getParentFile().mkdirs();
			try (InputStream in = jf.getInputStream(entry)) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return target;
		}
	}

	/**
	 * Writes an empty p2 profile into the data area unless it has one, as the
	 * installation of an Eclipse product leaves one there.
	 */
	private static void createProfile(File p2, File home) throws IOException {
		File registry = new File(p2, "org.eclipse.equinox.p2.engine/profileRegistry/" + P2_PROFILE + ".profile");
		if (registry.isDirectory())
			return;
		registry.mkdirs();
		long now = System.currentTimeMillis();
		String installFolder = home.getAbsolutePath().replace("&", "&amp;").replace("'", "&apos;");
		Files.write(new File(registry, now + ".profile").toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?profile version='1.0.0'?>\n" + "<profile id='" + P2_PROFILE + "' timestamp='" + now + "'>\n"
				+ "  <properties size='1'>\n"
				+ "    <property name='org.eclipse.equinox.p2.installFolder' value='" + installFolder + "'/>\n"
				+ "  </properties>\n" + "</profile>\n").getBytes("UTF-8"));
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		file.delete();
	}
}
