/*
 * Checks a dotted IPv4 string in three steps: its shape (no empty part), exactly four parts, then
 * each part as a number of up to three characters within its own pair of bounds from minMax.
 */
package com.zennotec.cp.app.web;

import java.util.StringTokenizer;

import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

/**
 * Accepts an IPv4 address "a.b.c.d". Each part lies in its range: {min1, max1, ..., min4, max4},
 * by default 0..255.
 */
public class IPValidator implements Validator {

    private final int[] minMax;

    public IPValidator() {
        this(new int[] {0, 255, 0, 255, 0, 255, 0, 255});
    }

    public IPValidator(int[] minMax) {
        this.minMax = minMax;
    }

    public void validate(String value) throws ValidationException {
        // Needed because StringTokenizer skips empty tokens, so without it "1..2.3.4" would still
        // yield four parts.
        if (value == null || value.startsWith(".") || value.endsWith(".") || value.indexOf("..") != -1) {
            throw new ValidationException("Not an IP address: " + value);
        }
        StringTokenizer st = new StringTokenizer(value, ".");
        if (st.countTokens() != 4) {
            throw new ValidationException("Not an IP address: " + value);
        }
        for (int i = 0; i < 4; i++) {
            String part = st.nextToken();
            int v;
            try {
                if (part.length() > 3) throw new NumberFormatException();
                v = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw new ValidationException("Not an IP address: " + value);
            }
            if (v < minMax[2 * i] || v > minMax[2 * i + 1]) {
                throw new ValidationException("Part " + (i + 1) + " of " + value + " is out of range");
            }
        }
    }
}
