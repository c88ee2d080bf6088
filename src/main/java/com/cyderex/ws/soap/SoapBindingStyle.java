/*
 * Lists the supported binding styles; each pairs a display label and a lookup value with a message
 * style and a body usage. get resolves a value string through a map that is filled once when the
 * enum loads.
 */
package com.cyderex.ws.soap;

import java.util.HashMap;
import java.util.Map;

public enum SoapBindingStyle {
    RPC_LITERAL("RPC Literal", "rpcLiteral", SoapMessageStyle.RPC, SoapBodyUsage.LITERAL),
    DOCUMENT_LITERAL("Document Literal", "documentLiteral", SoapMessageStyle.DOCUMENT, SoapBodyUsage.LITERAL);

    public final String label;
    public final String value;
    public final SoapMessageStyle message;
    public final SoapBodyUsage bodyUsage;
    private static Map<String, SoapBindingStyle> styleMap = new HashMap<String, SoapBindingStyle>();
    /**
     * Used when no style is chosen: RPC with literal body.
     */
    public static final SoapBindingStyle DEFAULT = RPC_LITERAL;

    static {
        for (SoapBindingStyle soapBindingStyle : values()) {
            styleMap.put(soapBindingStyle.value, soapBindingStyle);
        }
    }

    private SoapBindingStyle(String label, String value, SoapMessageStyle messageStyle, SoapBodyUsage bodyUsage) {
        this.label = label;
        this.value = value;
        this.message = messageStyle;
        this.bodyUsage = bodyUsage;
    }

    public static SoapBindingStyle get(String styleName
    ) {
        // The lookup uses the value string, such as 'documentLiteral', not the label; an unknown
        // or null name returns null.
        return styleMap.get(styleName);
    }

}
