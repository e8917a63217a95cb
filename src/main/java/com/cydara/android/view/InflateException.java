package com.cydara.android.view;

/**
 * Define an exception if the layout inflation is not successful.
 * 
 */
public class InflateException extends RuntimeException {
	/**
	 * Unchecked, so layout code can throw it without each caller declaring it; the explicit serial
	 * id keeps serialized forms stable.
	 */
	private static final long serialVersionUID = 1L;

	public InflateException() {
		super();
	}

	public InflateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InflateException(String detailMessage) {
		super(detailMessage);
	}

	public InflateException(Throwable throwable) {
		super(throwable);
	}
}
