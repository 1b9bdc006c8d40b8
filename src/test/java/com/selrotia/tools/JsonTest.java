package com.selrotia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest {
    @Test public void roundTripKeepsNullsOrderAndNumberKinds() {
        Map<String, Object> value = Json.mapOf("b", null, "a", List.of(1, 3_000_000_000L, 1.5, "x\"\n\u0001"),
                "c", Json.mapOf("t", true));
        Map<String, Object> back = Json.object(Json.stringify(value));
        assertEquals(value, back);
        assertEquals(List.of("b", "a", "c"), List.copyOf(back.keySet()));
        List<?> numbers = (List<?>) back.get("a");
        assertTrue(numbers.get(0) instanceof Integer);
        assertTrue(numbers.get(1) instanceof Long);
        assertTrue(numbers.get(2) instanceof Double);
        assertTrue(back.containsKey("b"));
        assertNull(Json.string(back, "b"));
        assertEquals(3, Json.integer(Json.object("{\"n\":3}"), "n", 7));
        assertEquals(7, Json.integer(back, "missing", 7));
        back.put("added", 1);
    }

    @Test public void rejectsMalformedText() {
        for (String bad : List.of("{", "[1,]", "{\"a\" 1}", "01", "\"open", "{} x", "tru"))
            assertThrows(bad, IllegalArgumentException.class, () -> Json.parse(bad));
        assertThrows(IllegalArgumentException.class, () -> Json.object("[1]"));
    }
}
