/*
 * Interface through which transition generation records node attributes by key, and asks whether a
 * single-street node may become a cul-de-sac.
 */
package com.talmetra.geometry.streets;

import com.talmetra.cemodel.CEObjectAttributeMap;

public interface IAttributePatcher {
	void put(String key, String c);	
	void put(String key, double c);
	void patch(CEObjectAttributeMap cems);
	boolean allowCulDeSac();
}
