/*
 * Parses a fixed reply string with a plain Gson into Diversion and checks the nested user, line
 * and rule values. It then checks Diversion.toJson in both of its modes and a round trip back
 * through Gson.
 */
package com.evrizo.mobile.android.rx.services.diversion.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** The diversion rules reply as the server sends it, mapped by Gson through the DTO's field names. */
public class DiversionJsonTest {

    private static final String REPLY = "{\"user\":{\"domain\":\"example.org\",\"userid\":\"anna\"},"
            + "\"userDiversionLineRules\":[{\"lineNumber\":\"+3211\",\"lineOrderType\":\"SECONDARY\",\"lineType\":\"MOBILE\","
            + "\"userDiversionRules\":[{\"lineNumber\":\"+3211\",\"phoneNumber\":\"+3299\","
            + "\"diversionRoutingRulesType\":\"CFWD_ON_BUSY_OR_UNREACHABLE\"}]}]}";

    @Test
    public void parsesRulesPerLine() {
        Diversion diversion = new Gson().fromJson(REPLY, Diversion.class);

        assertEquals("anna", diversion.getUser().getUserId());
        UserDiversionLineRules line = diversion.getUserDiversionLineRules().get(0);
        // Gson maps the enum constant by its name, so the line's "SECONDARY" becomes
        // LineType.SECONDARY.
        assertEquals(UserDiversionLineRules.LineType.SECONDARY, line.getLineOrderType());
        UserDiversionRules rule = line.getUserDiversionRules().get(0);
        assertEquals("+3299", rule.getPhoneNumber());
        assertEquals(UserDiversionRules.RuleType.CFWD_ON_BUSY_OR_UNREACHABLE, rule.getDiversionRoutingRulesType());
        // The rule object in REPLY has no lineOrderType key, so Gson leaves that field null; the
        // next test relies on this null.
        assertNull(rule.getLineOrderType());
    }

    @Test
    public void writesNullFieldsOnlyWithTheConfiguredGson() {
        Diversion diversion = new Gson().fromJson(REPLY, Diversion.class);

        // With true, the rule's null lineOrderType must be left out; with false, it must be
        // written as an explicit null.
        assertFalse(diversion.toJson(true).contains("\"lineOrderType\":null"));
        assertTrue(diversion.toJson(false).contains("\"lineOrderType\":null"));
        // The parsed copy is a different instance, so this only passes if Diversion's equals
        // compares contents.
        assertEquals(diversion, new Gson().fromJson(diversion.toJson(true), Diversion.class));
    }
}
