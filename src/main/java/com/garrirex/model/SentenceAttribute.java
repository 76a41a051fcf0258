/*
 * Serializable holder of a string h3 and a list of SentenceTranslation entries in ol, read and
 * written through plain accessors.
 */
package com.garrirex.model;

import java.io.Serializable;
import java.util.List;

public class SentenceAttribute implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String h3;
	private List<SentenceTranslation> ol;
	
	public String getH3() {
		return h3;
	}
	public void setH3(String h3) {
		this.h3 = h3;
	}
	public List<SentenceTranslation> getOl() {
		return ol;
	}
	public void setOl(List<SentenceTranslation> ol) {
		this.ol = ol;
	}
}
