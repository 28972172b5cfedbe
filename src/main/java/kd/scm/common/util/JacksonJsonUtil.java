/*
 * Converts objects to JSON text and back through one shared Jackson ObjectMapper; writing turns
 * Jackson's checked processing error into an unchecked IllegalArgumentException, while reading
 * passes IOException on to the caller.
 */
package kd.scm.common.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSON(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJSON(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
