// Stand-in for the AR System Java API (not served by any registry here): one field's value.
package com.bmc.arsys.api;

public class Value {

	private final DataType dataType;
	private final Object value;

	public Value(DataType dataType, Object value) {
		this.dataType = dataType;
		this.value = value;
	}

	public DataType getDataType() {
		return this.dataType;
	}

	public Object getValue() {
		return this.value;
	}
}
