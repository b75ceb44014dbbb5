/*
 * Pairs each parameter type name with an oracle.jdbc.OracleTypes code, which is fixed per constant
 * and returned by getValue.
 */
package com.quavora.ncache.runtime.dependencies;

import oracle.jdbc.OracleTypes;

/**
 * Type of an Oracle command parameter; its value is the JDBC type code.
 */
public enum OracleCmdParamsType
{
	BFile(OracleTypes.BFILE),
	Blob(OracleTypes.BLOB),
	/**
	 * Byte maps to TINYINT; the Int names map by bit width to SMALLINT, INTEGER and BIGINT.
	 */
	Byte(OracleTypes.TINYINT),
	Char(OracleTypes.CHAR),
	Clob(OracleTypes.CLOB),
	Date(OracleTypes.DATE),
	Decimal(OracleTypes.DECIMAL),
	Double(OracleTypes.DOUBLE),
	Int16(OracleTypes.SMALLINT),
	Int32(OracleTypes.INTEGER),
	Int64(OracleTypes.BIGINT),
	IntervalDS(OracleTypes.INTERVALDS),
	IntervalYM(OracleTypes.INTERVALYM),
	/**
	 * Long is Oracle's long character type, so it maps to LONGVARCHAR rather than BIGINT; LongRaw
	 * is the binary form.
	 */
	Long(OracleTypes.LONGVARCHAR),
	LongRaw(OracleTypes.LONGVARBINARY),
	NChar(OracleTypes.NCHAR),
	NClob(OracleTypes.NCLOB),
	NVarchar2(OracleTypes.NVARCHAR),
	Raw(OracleTypes.RAW),
	/**
	 * RefCursor maps to CURSOR, the type for a result set that a procedure returns.
	 */
	RefCursor(OracleTypes.CURSOR),
	Single(OracleTypes.FLOAT),
	TimeStamp(OracleTypes.TIMESTAMP),
	TimeStampLTZ(OracleTypes.TIMESTAMPLTZ),
	TimeStampTZ(OracleTypes.TIMESTAMPTZ),
	Varchar2(OracleTypes.VARCHAR),
	XmlType(OracleTypes.SQLXML);

	private int _value;

	OracleCmdParamsType(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}
}
