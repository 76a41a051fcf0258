/*
 * Serializable holder of a string h3 and a list of strings ol, read through getters only; nothing
 * here assigns them.
 */
package com.garrirex.model;

import java.io.Serializable;
import java.util.List;

public class WordAttribute implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String h3;
	private List<String> ol;

	public String getH3() {
		return h3;
	}

	public List<String> getOl() {
		return ol;
	}
}
