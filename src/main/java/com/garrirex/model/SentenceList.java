/*
 * Serializable wrapper around a list of Sentence objects, read and written through its two
 * accessors.
 */
package com.garrirex.model;

import java.io.Serializable;
import java.util.List;

public class SentenceList implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<Sentence> mSentenceList;

	public List<Sentence> getmSentenceList() {
		return mSentenceList;
	}

	public void setmSentenceList(List<Sentence> mSentenceList) {
		this.mSentenceList = mSentenceList;
	}
}
