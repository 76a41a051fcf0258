/*
 * Serializable wrapper around a list of Word objects, read and written through its two accessors.
 */
package com.garrirex.model;

import java.io.Serializable;
import java.util.List;

public class WordList implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<Word> mWordList;

	public List<Word> getmWordList() {
		return mWordList;
	}

	public void setmWordList(List<Word> mWordList) {
		this.mWordList = mWordList;
	}

}
