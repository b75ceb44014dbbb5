/*
 * Converts a map to and from a semicolon-joined string of alternating keys and values, and hands
 * byte arrays with a cache-properties string to EncryptionMgr to encrypt or decrypt.
 */
package Quavora.NCache.Util;

import com.quavora.ncache.security.encryption.EncryptionMgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EncryptionUtil {

    
    public static String GetProtocolStringFromTypeMap(HashMap typeMap )
    {
        String protocolString = "";

		Iterator iterator = typeMap.entrySet().iterator();
		while (iterator.hasNext())
        {
			Map.Entry entry = (Map.Entry)iterator.next();
			
			// Each entry appends "key;value;", so {a=1} gives "a;1;".
			protocolString += entry.getKey().toString();
            protocolString += ";";
            protocolString += entry.getValue().toString();
            protocolString += ";";
        }

        return protocolString;
    }
    
    public static HashMap GetTypeMapFromProtocolString(String protocolString)
    {
        String[] proto = protocolString.split(";");
        HashMap hash = new HashMap();

        // The i + 1 bound drops an odd trailing key, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < proto.length; i += 2)
        {
            hash.put(proto[i], proto[i + 1]);
        }

        return hash;
    }
    
    public static byte[] EncryptData(byte[] data, String cacheProperties){
        // Both crypto methods pass their arguments unchanged to EncryptionMgr.
        return EncryptionMgr.Encryption(data, cacheProperties);
    }
    public static byte[] DecryptData(byte[] data, String cacheProperties)
    {
        return EncryptionMgr.Decrypt(data, cacheProperties);
    }
}
