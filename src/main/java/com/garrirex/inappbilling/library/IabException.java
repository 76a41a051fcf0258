/*
 * Checked exception carrying an IabResult whose message becomes the exception message. The public
 * constructors build that result from a response code and message.
 */
package com.garrirex.inappbilling.library;

public class IabException extends Exception {
	IabResult result;

	private IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	private IabException(IabResult r, Exception cause) {
		super(r.message, cause);
		result = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}
}
