/*
 * String-keyed bag of print settings; keys outside the listed set are stored without complaint.
 */
package com.meltatia.printer;

import java.util.HashMap;
import java.util.Map;

/**
 * Print format. Keys: bold, reverse, inversion ("true"/"false"), size ("extra-small", "small",
 * "medium", "large", "extra-large"), align ("left", "center", "right") and, for barcodes,
 * HRI-location ("none", "up", "down", "up-down").
 */
public class Format {
	private final Map<String, String> parameters = new HashMap<String, String>();

	public void setParameter(String key, String value) {
		// A repeated key replaces the earlier value; getParameter returns null for a key that was
		// never set.
		parameters.put(key, value);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}
}
