package com.zennotec.ipp.impl.editors.app.irremote;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.ipp.core.objects.GroupAddress;

import org.junit.Test;

public class IRRemoteControlFunctionEditorTest {

    private static Object defaultOf(String type, String function) {
        return IRRemoteControlFunctionEditor.getDefaultDPValue(new GroupAddress("ga", 1, type, function));
    }

    @Test
    public void newAddressStartsWithTheDefaultOfItsDataType() {
        assertEquals(Boolean.FALSE, defaultOf("UINT1", "1.001"));
        assertEquals(0, ((DPDimming) defaultOf("UINT4", "3.007")).getValue());
        assertEquals(1, ((DPDimming) defaultOf("UINT4", "3.001")).getValue());
        assertEquals(Long.valueOf(0), defaultOf("UINT16", "7.001"));
        assertEquals(Double.valueOf(0.0), defaultOf("UINT16", "9.001"));
        assertEquals(Long.valueOf(0), defaultOf("FLOAT", "13.001"));
    }
}
