/*
 * Sends widget events through the event servlet with fake requests and checks status codes and
 * per-session values. An auto-updating combo box takes a change for one session only, and a form
 * post hands a named field's value to its input. Widgets use fixed ids with instance "1" and are
 * released in finally blocks, so the ids are free again even after a failure.
 */
package org.welnetra.services.wgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.welnetra.services.webfw.channel.FakeHttp;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.FormActionListener;

public class WEventServletTest {

    /**
     * Runs one GET to /wgui/main with the given query and session, discards the output and returns
     * the status the fake response recorded.
     */
    private int send(String query, HttpSession session) throws Exception {
        int[] status = new int[1];
        new WEventServlet().service(FakeHttp.request("GET", "/wgui/main", query, session),
                FakeHttp.response(new StringWriter(), status));
        return status[0];
    }

    @Test
    public void autoUpdateComboKeepsTheChoicePerSession() throws Exception {
        WComboBox combo = new WComboBox(91010, "1");
        WOption[] options = new WOption[2];
        try {
            // Auto update lets a single change event, eId 300, set the combo's value without a
            // form.
            combo.setAutoUpdate(true);
            for (int i = 0; i < 2; i++) {
                options[i] = new WOption(91011 + i, "1");
                options[i].setText("opt" + (i + 1));
                options[i].setValue("" + (i + 1));
                combo.addOption(options[i]);
            }
            // A value set without a session is the default that every session sees until it
            // changes its own.
            combo.setValue("1");

            // Session S1 picks option 2. S1 now reads "2", while the default and session S2 keep
            // "1".
            assertEquals(200, send("cId=91010&iId=1&eId=300&inputValue=2", FakeHttp.session("S1")));

            assertEquals("2", combo.getValue("S1"));
            assertEquals("1", combo.getValue());
            StringBuffer forS1 = new StringBuffer();
            combo.render(forS1, "S1");
            StringBuffer forS2 = new StringBuffer();
            combo.render(forS2, "S2");
            assertTrue(forS1.toString(), forS1.indexOf("value=\"2\" selected") > 0);
            assertTrue(forS2.toString(), forS2.indexOf("value=\"1\" selected") > 0);
            // the instance id is part of the widget's key; a combo box is not a form
            assertEquals(404, send("cId=91010&iId=2&eId=300&inputValue=2", FakeHttp.session("S1")));
            assertEquals(400, send("cId=91010&iId=1&eId=400", FakeHttp.session("S1")));
        } finally {
            combo.release();
            options[0].release();
            options[1].release();
        }
    }

    @Test
    public void formPostGivesItsValueToAnInputThatTakesNoChanges() throws Exception {
        final WForm form = new WForm(91020, "1");
        final WComboBox combo = new WComboBox(91021, "1");
        final String[] seen = new String[1];
        try {
            combo.setName("LEVEL");
            form.addInput(combo);
            // The listener reads the value for S1 while the submit is handled, so it sees what the
            // post delivered.
            form.addFormActionListener(new FormActionListener() {
                public void formSubmitted(ActionEvent event) {
                    seen[0] = (String) combo.getValue("S1");
                }

                public void formReset(ActionEvent event) {
                }
            });
            // eId 400 is a form submit; the LEVEL parameter matches the combo's name, so its value
            // goes to the combo for S1.
            assertEquals(200, send("cId=91020&iId=1&eId=400&LEVEL=2", FakeHttp.session("S1")));
            assertEquals("2", seen[0]);
            // The post set only the session value, and no default was ever set, so the default is
            // still null.
            assertEquals(null, combo.getValue());
        } finally {
            form.release();
            combo.release();
        }
    }
}
