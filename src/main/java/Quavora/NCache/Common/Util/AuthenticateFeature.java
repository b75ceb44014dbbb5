package Quavora.NCache.Common.Util;

import com.quavora.ncache.runtime.exceptions.OperationFailedException;

/**
 * The licence check for licensed features. No licence exists in this project, so every call is
 * refused.
 */
public class AuthenticateFeature
{
	public static void Authenticate(LanguageContext languageContext) throws OperationFailedException
	{
		// Thrown with no cause; the message names the resolver's language.
		throw new OperationFailedException("No licence allows the " + languageContext + " conflict resolver", null);
	}
}
