/*
 * Unchecked error raised when a query result lacks the requested column.
 */
package com.valdador.jdbc.exception;

public class ColumnNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
