/*
 * Adapts the base statements to DB2 syntax: a VALUES test query, FETCH FIRST in place of TOP, ADD
 * without COLUMN, SET DATA TYPE for casts and a column lookup in user_tab_columns.
 */
package com.valdador.jdbc.internal;

import org.apache.commons.lang3.StringUtils;

public class DB2Query extends BaseQuery {

	public DB2Query(String schemaName) {
		super(schemaName);
	}
	
	@Override
	public String testQuery() {
		return "values 1";
	}

	@Override
	public String oneRow(String tableName, String columnName) {
		StringBuilder query = new StringBuilder();
		query.append("select ");
		query.append(columnName);
		query.append(" from ");
		query.append(tableName);
		query.append(" fetch first 1 rows only");
		return query.toString();
	}

	@Override
	public String addColumn(String tableName, String columnName, String typeName, String defaultValue) {
		String query = super.addColumn(tableName, columnName, typeName, defaultValue);
		// Only the first occurrence is replaced, so ALTER TABLE t ADD COLUMN c integer becomes
		// ALTER TABLE t ADD c integer.
		query = query.replaceFirst(" ADD COLUMN "," ADD ");
		return query;
	}
	
	@Override
	public String columnExist(String tableName, String columnName) {
		StringBuilder query = new StringBuilder();
		// Unlike the base version, this lookup does not use the schema name.
		query.append("SELECT 1 FROM user_tab_columns"); 
		query.append(" WHERE upper(table_name)=upper('");
		query.append(tableName);
		query.append("') AND upper(column_name)=upper('");
		query.append(columnName);
		query.append("')");
		return query.toString();
	}
	
	@Override
	public String castColumn(String tableName, String columnName, String columnType) {
		// There is no USING clause here, and the type is named once, unlike the base form.
		return StringUtils.join("ALTER TABLE ",tableName," ALTER COLUMN ",
				columnName," SET DATA TYPE ",columnType);
	}
	
}
