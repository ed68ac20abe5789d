package com.nortafen.m2m.internal.actions;

/**
 * An action of a server answer could not be made into its ActionHandler.
 */
public class ActionHandlerFactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActionHandlerFactoryException(String message) {
		super(message);
	}

	public ActionHandlerFactoryException(Throwable cause) {
		super(cause);
	}
}
