package com.talmetra.cemodel;

import java.util.LinkedHashMap;

/**
 * The attributes of one model object by key, as an attribute patcher receives them.
 */
public class CEObjectAttributeMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
