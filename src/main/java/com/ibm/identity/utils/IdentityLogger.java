package com.ibm.identity.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a class's messages to the java.util.logging logger of that class,
 * naming the class and the method.
 */
public class IdentityLogger {

	private final String className;
	private final Logger logger;

	/**
	 * Every getLogger call makes a new wrapper, but wrappers for one class name share one Logger.
	 */
	private IdentityLogger(String className) {
		this.className = className;
		this.logger = Logger.getLogger(className);
	}

	public static IdentityLogger getLogger(Class<?> cls) {
		return new IdentityLogger(cls.getName());
	}

	public void error(String methodName, String message) {
		// logp records the class and method as passed, not as guessed from the call stack.
		logger.logp(Level.SEVERE, className, methodName, message);
	}

	public void info(String methodName, String message) {
		logger.logp(Level.INFO, className, methodName, message);
	}
}
