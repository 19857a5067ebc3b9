/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls.
 */
package org.corebounce.rcp;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class IDUtilities {
	/**
	 * The id of the plug-in holding the class: its bundle's symbolic name, or, outside an OSGi
	 * framework, the class's package, which plug-ins take as their id.
	 */
	public static String id(Class<?> c) {
		Bundle bundle = FrameworkUtil.getBundle(c);
		return bundle != null ? bundle.getSymbolicName() : c.getPackageName();
	}
}
