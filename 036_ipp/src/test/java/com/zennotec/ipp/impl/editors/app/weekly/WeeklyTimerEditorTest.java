/*
 * Checks that WeeklyTimerEditor.updateDays spreads the flag bits marked on its 31-by-12 day grid
 * over eight per-interval arrays of 366 days, and that getSpecialDayFlag reads the combined bits
 * back by month and day.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class WeeklyTimerEditorTest {

    @Test
    public void validityIntervalsMarkedOnTheGridAreStoredPerInterval() {
        Shell shell = new Shell(Display.getDefault());
        try {
            WeeklyTimerEditor editor = new WeeklyTimerEditor(shell, 0);
            // There is one array for each of the eight intervals, and each has 366 slots, so 29
            // February has a day index.
            for (int i = 0; i < 8; i++) {
                editor.specialDays.add(new int[366]);
            }
            for (int day = 0; day < 31; day++) {
                for (int month = 0; month < 12; month++) {
                    editor.days[day][month] = new Day();
                }
            }
            // 1 March in intervals 1 and 7, 31 December in interval 0
            editor.days[0][2].setFlags(64 | 1);
            editor.days[30][11].setFlags(128);
            editor.updateDays();

            // Index 60 is 1 March: 31 January days plus 29 February days. Bit 64 is expected in
            // interval 1, bit 1 in interval 7 and bit 128 in interval 0.
            assertEquals(64, editor.specialDays.get(1)[60]);
            assertEquals(1, editor.specialDays.get(7)[60]);
            assertEquals(0, editor.specialDays.get(0)[60]);
            assertEquals(128, editor.specialDays.get(0)[365]);
            // The arguments are a zero-based month and day, so (2, 0) is 1 March, where both
            // flags, 64 | 1 = 65, come back together.
            assertEquals(65, editor.getSpecialDayFlag(2, 0));
            // 30 February is no date
            assertEquals(0, editor.getSpecialDayFlag(1, 29));
        } finally {
            shell.dispose();
        }
    }
}
