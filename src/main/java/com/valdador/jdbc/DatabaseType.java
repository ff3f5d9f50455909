/*
 * Supported database kinds; each one selects a NativeQuery dialect in NativeQueryFactory.
 */
package com.valdador.jdbc;

public enum DatabaseType {
	POSTGRESQL, MSSQL, ORACLE, DB2, DB2AS400
}
