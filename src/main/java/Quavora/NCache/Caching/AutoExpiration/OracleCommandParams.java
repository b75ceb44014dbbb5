/*
 * Holds one parameter of a stored-procedure command: its Oracle type, its value and its direction,
 * all fixed by the constructor and read back through getters.
 */
package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.ncache.runtime.dependencies.OracleCmdParamsType;

/**
 * One stored-procedure parameter; direction 0 is input, 1 output.
 */
public class OracleCommandParams
{
	private OracleCmdParamsType _type;

	private Object _value;

	/**
	 * Only 0 and 1 have a meaning; any other number is stored as given.
	 */
	private int _direction;

	public OracleCommandParams(OracleCmdParamsType type, Object value, int direction)
	{
		_type = type;
		_value = value;
		_direction = direction;
	}

	public int getDirection()
	{
		return _direction;
	}

	public Object getValue()
	{
		return _value;
	}

	public OracleCmdParamsType getType()
	{
		return _type;
	}
}
