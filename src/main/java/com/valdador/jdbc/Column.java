package com.valdador.jdbc;

/**
 * Column definition for createTable. An explicit SQL type wins; a blank one is filled from the
 * dynamic type.
 */
public class Column {

	private String name;
	private String type;
	private ColumnType dynamicType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ColumnType getDynamicType() {
		return dynamicType;
	}

	public void setDynamicType(ColumnType dynamicType) {
		this.dynamicType = dynamicType;
	}

}
