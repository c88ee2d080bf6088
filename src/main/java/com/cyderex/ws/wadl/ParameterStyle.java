/*
 * Maps the WADL param style attribute to one of three styles: a blank value means QUERY, and
 * "path" is accepted as TEMPLATE.
 */
package com.cyderex.ws.wadl;

import org.apache.commons.lang.StringUtils;

public enum ParameterStyle {

    HEADER, QUERY, TEMPLATE;

    public String getValue() {
        return name().toLowerCase();
    }

    public static ParameterStyle getByValue(String value) {
        if (StringUtils.isBlank(value)) {
            return QUERY;
        }
        if ("path".equalsIgnoreCase(value)) {
            return TEMPLATE;
        }
        // Any other value, such as "matrix", makes valueOf throw IllegalArgumentException.
        return valueOf(value.toUpperCase());
    }

}
