package Quavora.NCache.Caching;

import java.util.HashMap;

/**
 * Values that travel with one cache operation, each under its field name.
 */
public class OperationContext
{
	private HashMap _fields = new HashMap();

	public OperationContext(OperationContextFieldName fieldName, Object fieldValue)
	{
		// Holds exactly one field, the one given here.
		_fields.put(fieldName, fieldValue);
	}
}
