/*
 * Declares a key-to-value store of custom document properties whose keys can be enumerated and
 * whose values are untyped.
 */
package com.selnotia;

import java.util.Enumeration;

public interface DocumentCustomProperties {
	public Enumeration getPropsKeys();

	public Object getPropertyValue(String key);

	public void setPropertyValue(String key, Object value);
}
