/*
 * Starts an OSGi framework taken from the first FrameworkFactory that ServiceLoader finds, keeping
 * its storage in a temporary directory. It installs every class-path jar that isEclipseBundle
 * accepts, installs the plug-in by reference to target/classes and starts it. It then reaches the
 * activator through the plug-in's own class loader and checks its static instance, bundle, default
 * accessor and ID. The framework is stopped in finally, so a failed assertion still shuts it down.
 */
package com.talmetra.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * An Equinox framework installs and starts the plug-in from target/classes beside
 * org.eclipse.core.runtime and the bundles it requires.
 */
class ActivatorTest {

	@Test
	void frameworkCreatesTheActivator(@TempDir Path storage) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		// Cleans the storage on first init so that no bundles survive from an earlier run.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				if (entry.endsWith(".jar") && isEclipseBundle(entry))
					context.installBundle(new File(entry).toURI().toString());
			}
			// The reference: scheme has the framework use the directory in place instead of
			// copying it.
			Bundle plugin = context.installBundle("reference:" + new File("target/classes").toURI());
			plugin.start();

			// Loaded through the bundle, because the test's own Activator class comes from another
			// loader whose static fields the framework never set.
			Class<?> activator = plugin.loadClass(Activator.class.getName());
			Field shared = activator.getDeclaredField("plugin");
			shared.setAccessible(true);
			Object created = shared.get(null);
			assertNotNull(created, "the framework did not construct the activator");
			assertSame(plugin, activator.getMethod("getBundle").invoke(created));
			assertSame(created, activator.getMethod("getDefault").invoke(null));
			assertEquals("com.talmetra.geometry", activator.getField("ID").get(null));
			// The ID constant must also equal the symbolic name the bundle declares.
			assertEquals(plugin.getSymbolicName(), activator.getField("ID").get(null));
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/** Bundles of the Eclipse runtime and its OSGi services; the framework itself is already running. */
	private static boolean isEclipseBundle(String jar) throws Exception {
		try (JarFile file = new JarFile(jar)) {
			// A jar without a manifest yields null here and is skipped.
			String name = file.getManifest() == null ? null
					: file.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			return name != null && (name.startsWith("org.eclipse.") || name.startsWith("org.osgi."))
					&& !name.startsWith("org.eclipse.osgi");
		}
	}
}
