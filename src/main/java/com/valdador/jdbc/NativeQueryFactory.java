/*
 * Creates a new dialect-specific query builder for the given database type and passes it the
 * schema name it uses in lookups.
 */
package com.valdador.jdbc;

import com.valdador.jdbc.exception.NotSupportedDBTypeException;
import com.valdador.jdbc.internal.DB2AS400Query;
import com.valdador.jdbc.internal.DB2Query;
import com.valdador.jdbc.internal.MSQuery;
import com.valdador.jdbc.internal.OracleQuery;
import com.valdador.jdbc.internal.PGQuery;

public class NativeQueryFactory {

	/**
	 * A fresh instance comes back on each call; JdbcServiceImpl keeps the one it gets in
	 * setDatabaseType.
	 */
	public static NativeQuery getInstace(DatabaseType type, String schemaName) {
		if (type == DatabaseType.MSSQL) {
			return new MSQuery(schemaName);
		} else if (type == DatabaseType.POSTGRESQL) {
			return new PGQuery(schemaName);
		} else if (type == DatabaseType.ORACLE) {
			return new OracleQuery(schemaName);
		} else if (type == DatabaseType.DB2) {
			return new DB2Query(schemaName);
		}else if (type == DatabaseType.DB2AS400) {
			return new DB2AS400Query(schemaName);
		} else {
			// A null type also ends here, because no comparison above matches it.
			throw new NotSupportedDBTypeException();
		}
	}
	
}
