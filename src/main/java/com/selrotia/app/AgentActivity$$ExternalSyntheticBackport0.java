/*
 * Helpers that build record-style hash codes and text from field arrays.
 */
package com.selrotia.app;

import java.util.Arrays;

public final class AgentActivity$$ExternalSyntheticBackport0 {
    public static int hash(Class cls, Object[] fields) {
        // Combines the field hashes with the class, e.g. the same values in different classes hash
        // differently.
        return (Arrays.hashCode(fields) * 31) + cls.hashCode();
    }

    public static String toString(Object[] fieldValues, Class clazz, String fieldNames) {
        StringBuilder sb = new StringBuilder();
        // Names are separated by ";", e.g. "a;b" with values {1,2} gives "Name[a=1, b=2]"; there
        // must be at least as many values as names.
        String[] fieldNamesList = (fieldNames.length() == 0) ? new String[0] : fieldNames.split(";");

        sb.append(clazz.getSimpleName()).append("[");

        for (int i = 0; i < fieldNamesList.length; i++) {
            String fieldName = fieldNamesList[i];
            sb.append(fieldName).append("=").append(fieldValues[i]);

            if (i != fieldNamesList.length - 1) sb.append(", ");
        }

        return sb.append("]").toString();
    }
}
