/*
 * Checks that EncryptionUtil's type map survives conversion to a protocol string and back, and
 * that data encrypted under AES settings built from such a string differs from the input and
 * decrypts back to it.
 */
package Quavora.NCache.Util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class EncryptionUtilTest
{
	@Test
	void typeMapRoundTripsThroughProtocolString()
	{
		HashMap typeMap = new HashMap();
		typeMap.put("provider", "AES");
		typeMap.put("key", "0123456789abcdef");

		assertEquals(typeMap, EncryptionUtil.GetTypeMapFromProtocolString(EncryptionUtil.GetProtocolStringFromTypeMap(typeMap)));
	}

	@Test
	void dataRoundTripsThroughAesEncryption()
	{
		HashMap settings = new HashMap();
		settings.put("provider", "AES");
		settings.put("key", "0123456789abcdef");
		String properties = EncryptionUtil.GetProtocolStringFromTypeMap(settings);
		byte[] data = "cached value".getBytes(StandardCharsets.UTF_8);

		byte[] encrypted = EncryptionUtil.EncryptData(data, properties);

		// Comparing with the plain bytes catches an EncryptData that returns its input unchanged,
		// which would still pass the round trip.
		assertFalse(Arrays.equals(data, encrypted));
		assertArrayEquals(data, EncryptionUtil.DecryptData(encrypted, properties));
	}
}
