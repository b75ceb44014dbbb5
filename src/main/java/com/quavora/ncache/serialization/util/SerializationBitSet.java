package com.quavora.ncache.serialization.util;

/**
 * A byte of flags that describe how a value is stored.
 */
public class SerializationBitSet
{
	public static final byte Compressed = 1;

	private byte _bitset;

	public SerializationBitSet(byte bitset)
	{
		_bitset = bitset;
	}

	public byte getData()
	{
		return _bitset;
	}

	public void setData(byte value)
	{
		_bitset = value;
	}

	public boolean IsBitSet(byte bit)
	{
		// True only when every bit of the mask is set; for example, 3 with mask 1 is true.
		return (_bitset & bit) == bit;
	}
}
