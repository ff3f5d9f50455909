/*
 * Unchecked error for database types or type names that have no dialect.
 */
package com.valdador.jdbc.exception;

public class NotSupportedDBTypeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
