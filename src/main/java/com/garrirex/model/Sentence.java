/*
 * Serializable holder of a string h2 and a list of SentenceAttribute entries in pr, read and
 * written through plain accessors.
 */
package com.garrirex.model;

import java.io.Serializable;
import java.util.List;

public class Sentence implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String h2;
	private List<SentenceAttribute> pr;
	
	public String getH2() {
		return h2;
	}
	public void setH2(String h2) {
		this.h2 = h2;
	}
	public List<SentenceAttribute> getPr() {
		return pr;
	}
	public void setPr(List<SentenceAttribute> pr) {
		this.pr = pr;
	}
}
