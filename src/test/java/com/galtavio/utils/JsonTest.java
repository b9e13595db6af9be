/*
 * Checks that Json getters never throw on absent, null or non-object input but fall back to
 * defaults: "" for strings, 0 for ints, false for booleans and an empty list.
 */
package com.galtavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that YunConnection's push handling rests on. */
public class JsonTest {

    @Test
    public void gettersFallBackToTheirDefaults() {
        Json push = new Json("{\"returnCode\":10,\"y2wMessageId\":null,\"url\":\"127.0.0.1\"}");
        // A number is read as its text "10" by getStr and as 10 by getInt.
        assertEquals("10", push.getStr("returnCode"));
        assertEquals(10, push.getInt("returnCode"));
        assertEquals("127.0.0.1", push.getStr("url"));
        // A JSON null reads as "", not as the text null.
        assertEquals("", push.getStr("y2wMessageId"));
        assertEquals("", push.getStr("missing"));
        assertEquals(0, push.getInt("missing"));
        assertFalse(push.getBool("missing"));

        // With an array at the top level, every key lookup falls back to its default.
        Json notObject = new Json("[10]");
        assertEquals("", notObject.getStr("returnCode"));
        assertEquals(0, notObject.getInt("returnCode"));
        assertFalse(notObject.getBool("returnCode"));
        assertTrue(notObject.getList("returnCode").isEmpty());
    }
}
