/*
 * Serializable holder of two strings, h2 and h5, and a list of WordAttribute entries in pr, each
 * read and written through plain accessors.
 */
package com.garrirex.model;

import java.io.Serializable;
import java.util.List;

public class Word implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String h2;
	private String h5;
	
	private List<WordAttribute> pr;

	public String getH2() {
		return h2;
	}

	public void setH2(String h2) {
		this.h2 = h2;
	}

	public String getH5() {
		return h5;
	}

	public void setH5(String h5) {
		this.h5 = h5;
	}

	public List<WordAttribute> getPr() {
		return pr;
	}

	public void setPr(List<WordAttribute> pr) {
		this.pr = pr;
	}

}
