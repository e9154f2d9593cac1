// Stand-in for the AR System Java API (not served by any registry here): the kinds of field value.
package com.bmc.arsys.api;

public enum DataType {
	CHAR, ATTACHMENT
}
