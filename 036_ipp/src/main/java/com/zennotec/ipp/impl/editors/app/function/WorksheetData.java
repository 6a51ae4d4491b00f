/*
 * Holds the state of one worksheet: its name, its schemes and its comment text, plus a second
 * comment field, all initialised empty.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.ipp.impl.editors.app.function.model.Scheme;

import java.util.Vector;

public class WorksheetData {
    public String name;
    public Vector<Scheme> schemes;
    public String comments;
    public String commentsTemp;

    public WorksheetData() {
        name = "";
        comments = "";
        schemes = new Vector<Scheme>();
        commentsTemp = "";
    }
}
