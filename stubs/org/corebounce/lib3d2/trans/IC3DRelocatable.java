/*
 * Stand-in for the outside library org.corebounce, which no package registry serves. It holds
 * only the members this plug-in calls.
 */
package org.corebounce.lib3d2.trans;

/** Something that can be moved by an offset. */
public interface IC3DRelocatable {
	void relocate(double dx, double dy, double dz);
}
