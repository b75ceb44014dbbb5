/*
 * Inflates a stored value with java.util.zip.Inflater when its flag byte has the Compressed bit,
 * and returns null or uncompressed bytes unchanged.
 */
package Quavora.NCache.Common;

import com.quavora.ncache.serialization.util.SerializationBitSet;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class CompressionUtil
{
	/**
	 * Inflates the bytes when the flag says they are compressed; otherwise returns them as they are.
	 */
	public static byte[] Decompress(byte[] value, SerializationBitSet flag) throws DataFormatException
	{
		if (value == null || !flag.IsBitSet(SerializationBitSet.Compressed))
		{
			return value;
		}
		Inflater inflater = new Inflater();
		inflater.setInput(value);
		// Twice the input length is only a first size; the stream grows as needed.
		ByteArrayOutputStream output = new ByteArrayOutputStream(value.length * 2);
		byte[] buffer = new byte[4096];
		while (!inflater.finished())
		{
			int count = inflater.inflate(buffer);
			// No output while the inflater wants more input means the bytes ended before the
			// stream did; without this check the loop would never finish.
			if (count == 0 && inflater.needsInput())
			{
				throw new DataFormatException("Compressed data is truncated");
			}
			output.write(buffer, 0, count);
		}
		// Frees the native memory the inflater holds.
		inflater.end();
		return output.toByteArray();
	}
}
