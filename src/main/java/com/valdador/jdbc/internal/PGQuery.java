/*
 * Supplies PostgreSQL syntax, fetching a single row with a trailing limit 1 clause.
 */
package com.valdador.jdbc.internal;

public class PGQuery extends BaseQuery
{

  public PGQuery(String schemaName)
  {
    super(schemaName);
  }

  @Override
  public String oneRow(String tableName, String columnName)
  {
    return "select " + columnName + " from " + tableName + " limit 1";
  }

}
