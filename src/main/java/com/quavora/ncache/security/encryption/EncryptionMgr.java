package com.quavora.ncache.security.encryption;

import Quavora.NCache.Util.EncryptionUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts cache data with the settings that EncryptionUtil.GetProtocolStringFromTypeMap writes:
 * "provider" names a javax.crypto algorithm (AES, say) and "key" is its key. Without a provider the
 * data passes unchanged.
 */
public class EncryptionMgr
{
	public static byte[] Encryption(byte[] data, String cacheProperties)
	{
		return Apply(Cipher.ENCRYPT_MODE, data, cacheProperties);
	}

	public static byte[] Decrypt(byte[] data, String cacheProperties)
	{
		return Apply(Cipher.DECRYPT_MODE, data, cacheProperties);
	}

	private static byte[] Apply(int mode, byte[] data, String cacheProperties)
	{
		// The settings string is parsed again on every call.
		HashMap settings = EncryptionUtil.GetTypeMapFromProtocolString(cacheProperties);
		String provider = (String) settings.get("provider");
		// Returns the same array, not a copy.
		if (provider == null || provider.isEmpty())
		{
			return data;
		}
		try
		{
			// A bare algorithm name takes the provider's default mode and padding.
			Cipher cipher = Cipher.getInstance(provider);
			// The key is the UTF-8 bytes of the string, and their length must suit the algorithm
			// (16, 24 or 32 bytes for AES) or init fails.
			cipher.init(mode, new SecretKeySpec(String.valueOf(settings.get("key")).getBytes(StandardCharsets.UTF_8), provider));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			// Checked failures become unchecked, so callers need not declare them.
			throw new IllegalStateException("Cache data cannot be " + (mode == Cipher.ENCRYPT_MODE ? "encrypted" : "decrypted") + " with " + provider, e);
		}
	}
}
