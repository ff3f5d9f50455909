/*
 * Adapts the DB2 statements for the AS400 variant: columns are looked up in QSYS2.COLUMNS within
 * the configured schema, and no rename statement is produced.
 */
package com.valdador.jdbc.internal;

public class DB2AS400Query extends DB2Query {

	public DB2AS400Query(String schemaName) {
		super(schemaName);
	}

	@Override
	public String columnExist(String tableName, String columnName) {
		// The builder is sized up front for the fixed text plus the two names.
		StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
		query.append("SELECT 1 FROM QSYS2.COLUMNS"); 
		query.append(" WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		// The lookup is limited to the configured schema.
		query.append("') AND upper(table_schema)=upper('");
		query.append(getSchemaName());
		query.append("')");
		return query.toString();
	}

	@Override
	public String renameColumn(String tableName, String columnName, String newColumnName) {
		// A null return makes JdbcServiceImpl skip renaming, and its castColumnBrutal rebuilds the
		// column under its old name instead.
		return null;
	}

}
