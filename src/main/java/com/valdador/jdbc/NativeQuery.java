package com.valdador.jdbc;

import java.util.List;

/**
 * Builds database-specific SQL text only. Nothing is executed here.
 */
public interface NativeQuery {

	String testQuery();

	/**
	 * Zwraca zapytanie pobierajace jeden rekord z danej kolumny.
	 */
	String oneRow(String tableName, String columnName);

	/**
	 * Zwraca zapytanie sprawdzajace czy podana kolumna w podanej tabeli istnieje.
	 */
	String columnExist(String tableName, String columnName);

	/**
	 * Metoda dodajaca kolumne. W przypadku pustego defaultValue
	 * nie bedzie ustawiane ograniczenie defaultowe 
	 */
	String addColumn(String tableName, String columnName, String columnType, String defaultValue);

	/**
	 * Metoda usuwajaca kolumne. Jesli operacja nie jest mozliwa,
	 * zostanie zwrocony bialy String albo null. W takim przypadku
	 * zapytanie nie zostanie wykonane
	 */
	String dropColumn(String tableName, String columnName);

	String notNull(String tableName, String columnName, String columnType);

	String castColumn(String tableName, String columnName, String columnType);
	
	String castColumnBrutal(String tableName, String columnName, String columnType);

	String copyColumnSimple(String tableName, String fromColumn, String toColumn);

	String copyColumnCast(String tableName, String fromColumn, String toColumn, String cast);

	/**
	 * May return null or blank where renaming is not possible. Callers then skip execution.
	 */
	String renameColumn(String tableName, String columnName, String newColumnName);

	String createTable(String tableName, List<Column> columns);

	/**
	 * Returns the SQL type name for dynamicType, the counterpart of buildSqlColumnType.
	 */
	String buildColumnType(ColumnType dynamicType);

	/**
	 * Buduje typ zgodny ze stalymi z klasy Types.
	 * Jesli nie mozna okreslic prawidlowego typu rzucone zostanie 
	 * RuntimeException
	 */
	int buildSqlColumnType(ColumnType dynamicType);

}
