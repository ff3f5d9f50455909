/*
 * Portable column types that each dialect maps to DDL text and java.sql.Types codes.
 */
package com.valdador.jdbc;

public enum ColumnType {
	STRING, INTEGER, DOUBLE
}
