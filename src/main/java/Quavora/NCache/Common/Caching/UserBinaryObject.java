package Quavora.NCache.Common.Caching;

/**
 * The bytes of one cached value.
 */
public class UserBinaryObject
{
	private byte[] _data;

	public UserBinaryObject(byte[] data)
	{
		_data = data;
	}

	public byte[] getFullObject()
	{
		// Returns the array itself, so changes to it change this object.
		return _data;
	}
}
