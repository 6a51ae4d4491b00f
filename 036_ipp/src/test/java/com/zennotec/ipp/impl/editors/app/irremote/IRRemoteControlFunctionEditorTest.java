/*
 * Tests IRRemoteControlFunctionEditor in two ways. First, it checks the default value picked for
 * each data type and function. Second, it checks that a date shown on a row's controls through the
 * private static showValue, called by reflection, is read back equal by getValueFromChannel.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.ipp.core.objects.GroupAddress;

import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class IRRemoteControlFunctionEditorTest {

    /**
     * Wraps the type and function in a GroupAddress named "ga" with address 1.
     */
    private static Object defaultOf(String type, String function) {
        return IRRemoteControlFunctionEditor.getDefaultDPValue(new GroupAddress("ga", 1, type, function));
    }

    @Test
    public void newAddressStartsWithTheDefaultOfItsDataType() {
        assertEquals(Boolean.FALSE, defaultOf("UINT1", "1.001"));
        // For UINT4 the default depends on the function: 3.007 gives a DPDimming of 0 and 3.001
        // one of 1.
        assertEquals(0, ((DPDimming) defaultOf("UINT4", "3.007")).getValue());
        assertEquals(1, ((DPDimming) defaultOf("UINT4", "3.001")).getValue());
        assertEquals(Long.valueOf(0), defaultOf("UINT16", "7.001"));
        // The same UINT16 type yields Long 0 for 7.001 but Double 0.0 for 9.001, while FLOAT with
        // 13.001 yields Long 0.
        assertEquals(Double.valueOf(0.0), defaultOf("UINT16", "9.001"));
        assertEquals(Long.valueOf(0), defaultOf("FLOAT", "13.001"));
    }

    @Test
    public void storedDateIsShownAndReadBack() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        try {
            Channel channel = new Channel();
            channel.setGA(new GroupAddress("ga", 1, "BYTE3", "11.001"));
            channel.setDPValue(new DPDate(24, 12, 2020));
            Controls controls = new Controls(channel.getGA(), shell);
            // the functions overview shows each function's value on its row's controls
            Method show = IRRemoteControlFunctionEditor.class.getDeclaredMethod("showValue", Controls.class,
                    GroupAddress.class, Object.class);
            // showValue is private, so it needs setAccessible; it is invoked with a null receiver
            // because it is static.
            show.setAccessible(true);
            show.invoke(null, controls, channel.getGA(), channel.getDPValue());

            assertEquals(channel.getDPValue(),
                    new IRRemoteControlFunctionEditor(shell, 0).getValueFromChannel(controls, channel));
        } finally {
            shell.dispose();
        }
    }
}
