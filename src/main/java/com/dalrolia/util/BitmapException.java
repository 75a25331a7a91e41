/*
 * Checked exception that keeps an ErrorInfo beside the usual message and cause; every constructor
 * ends in the (ErrorInfo, Exception) one.
 */
package com.dalrolia.util;

public class BitmapException extends Exception {
	ErrorInfo error;
	
	public BitmapException(ErrorInfo error) {
		this(error,null);
	}
	
	public BitmapException(int errorCode, String errorMessage) {
		this(new ErrorInfo(errorCode, errorMessage));
	}
	
	public BitmapException(ErrorInfo error, Exception exception) {
		// The message is read from error.getMessage(), so a null error fails here before the field
		// is set.
		super(error.getMessage(),exception);
		
		this.error= error;
	}
	
	public BitmapException(int errorCode, String errorMessage, Exception exception) {
		this(new ErrorInfo(errorCode, errorMessage), exception);
	}

	public ErrorInfo getError() {
		return error;
	}
}
