/*
 * Builds a configuration tree holding one table row whose NAME is "Kitchen" and wraps it in an
 * object with OperatorTest.objectWith. It then describes a table of one string column whose
 * default is "Room", and runs a SetCellOperation that writes that default into cell 0,0. The test
 * expects "Room" to be read back after execute and "Kitchen" after undo. Class setup and teardown
 * reuse the registry helpers of DataPointDescriptorHandlerTest.
 */
package com.zennotec.ipp.core.properties.table;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.OperatorTest;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor.DataType;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.properties.xml.DataPointDescriptorHandlerTest;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A table cell set back to its column default shows the default, and undo brings the old value
 * back.
 */
public class SetCellOperationTest {

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// The shared helper installs an empty default registry only when no provider is set yet,
		// so the order in which test classes run does not matter.
		DataPointDescriptorHandlerTest.emptyRegistry();
	}

	@AfterClass
	public static void releaseRegistry() {
		// The helper releases the provider only if its static flag shows that it installed one,
		// and that flag is shared by every class that calls it.
		DataPointDescriptorHandlerTest.releaseRegistry();
	}

	@Test
	public void cellSetBackToDefault() throws Exception {
		// The tree follows the table id set below: root CP-TEST-TBL, then ROWS, then ROW1. ROW1's
		// NAME property is the cell that the assertions read at row 0, column 0.
		ConfigNode root = new ConfigNode();
		root.setName("CP-TEST-TBL");
		ConfigNode rows = new ConfigNode();
		rows.setName("ROWS");
		root.addChild(rows);
		ConfigNode row = new ConfigNode();
		row.setName("ROW1");
		row.setProperty("NAME", "Kitchen");
		rows.addChild(row);
		IObject obj = OperatorTest.objectWith(root);

		PropertyDescriptorImpl column = new PropertyDescriptorImpl();
		column.setType(DataType.STRING);
		column.setDefaultValue("Room");
		TablePropertyDescriptor table = new TablePropertyDescriptor();
		table.setId("CP-TEST-TBL.ROWS.ROW");
		// Both fields are assigned directly, with one entry each, so column 0 pairs the string
		// descriptor, whose default is "Room", with the property name NAME.
		table.columnPds = Arrays.<PropertyDescriptor>asList(column);
		table.propertyNames = new String[] { "NAME" };

		// The value written is equal to the column default, which is the case this class checks.
		SetCellOperation op = new SetCellOperation(table, obj, "Room", 0, 0);
		// Both arguments are null for execute and for undo, and the result is only observed
		// through the table descriptor's getCurrentValue.
		op.execute(null, null);
		assertEquals("Room", table.getCurrentValue(obj, 0, 0));
		// Undo has to restore the value held before execute, even though the value it replaces is
		// equal to the default.
		op.undo(null, null);
		assertEquals("Kitchen", table.getCurrentValue(obj, 0, 0));
	}
}
