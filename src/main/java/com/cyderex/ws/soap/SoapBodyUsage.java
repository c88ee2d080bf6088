/*
 * Maps the names literal and encoded to constants; get returns the constant for an exact value
 * string such as 'literal', or null for any other.
 */
package com.cyderex.ws.soap;

import java.util.HashMap;
import java.util.Map;

public enum SoapBodyUsage {
    LITERAL("literal"),
    ENCODED("encoded");

    public final String value;
    private static Map<String, SoapBodyUsage> usageMap = new HashMap<String, SoapBodyUsage>();

    static {
        for (SoapBodyUsage soapBodyUsage : values()) {
            usageMap.put(soapBodyUsage.value, soapBodyUsage);
        }
    }

    SoapBodyUsage(String value
    ) {
        this.value = value;
    }

    public static SoapBodyUsage get(String value
    ) {
        return usageMap.get(value);
    }

}
