/*
 * Serializable holder of two strings, t1 and t2, which are read only through getters; nothing here
 * sets them.
 */
package com.garrirex.model;

import java.io.Serializable;

public class SentenceTranslation implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String t1;
	private String t2;

	public String getT1() {
		return t1;
	}

	public String getT2() {
		return t2;
	}
}
