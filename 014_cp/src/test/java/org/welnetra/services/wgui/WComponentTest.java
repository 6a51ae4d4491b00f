/*
 * Checks that requesting focus on a text field marks it changed and puts a focus call into its
 * update script for a session.
 */
package org.welnetra.services.wgui;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class WComponentTest {

    @Test
    public void aRequestedFocusIsSentWithTheUpdate() {
        WTextField field = new WTextField(91030, "1");
        try {
            field.requestFocus();
            assertTrue(Arrays.asList(WComponent.takeChanged()).contains(field));
            String script = field.getUpdateScript("S1");
            assertTrue(script, script.contains(".focus()"));
        } finally {
            // Released even when an assertion fails.
            field.release();
        }
    }
}
