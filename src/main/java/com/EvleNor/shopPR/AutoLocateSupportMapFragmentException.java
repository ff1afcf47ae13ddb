package com.EvleNor.shopPR;

/**
 * Exception thrown by AutoLocateSupportMapFragment
 * 
 */
public class AutoLocateSupportMapFragmentException extends Exception {
	/**
	 * Message body to be notified to the user
	 */
	protected String mMessageNotified;
	
	/**
	 * Get the message to be notified to the user
	 * 
	 * @return message to be notified
	 */
	public String getMessageNotified() {
		// Null unless set by setMessageNotified or the two-string constructor.
		return mMessageNotified;
	}
	
	/**
	 * Set the message to be notified to the user
	 * @param msg message to be notified
	 */
	public void setMessageNotified(String msg) {
		mMessageNotified = msg;
	}
	
	/**
	 * Default Constructor
	 */
	public AutoLocateSupportMapFragmentException() {
		super();
	}
	
	/**
	 * Constructor with a message
	 * 
	 * @param message
	 */
	public AutoLocateSupportMapFragmentException(String message) {
		super(message);
	}
	
	/**
	 * Constructor with Map Exception message and the message notified to the user
	 * 
	 * @param message message for Map Exception
	 * @param messageNotified message to be notified to the user
	 * @see setMessageNotified()
	 */
	public AutoLocateSupportMapFragmentException(String message, String messageNotified) {
		// The first string is kept as the exception message for logs; the second is the text shown
		// to the user in the dialog.
		super(message);
		setMessageNotified(messageNotified);
	}
	
	/**
	 * Constructor with a message and a cause
	 * 
	 * @param message message for the exception
	 * @param throwable throwable object
	 */
	public AutoLocateSupportMapFragmentException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	/**
	 * Constructor with a throwable object
	 * 
	 * @param throwable throwable object
	 */
	public AutoLocateSupportMapFragmentException(Throwable throwable) {
		super(throwable);
	}
}
