/*
 * Step switch of step type 1. It adds library and room-view icons and the minimum and maximum
 * bubble sizes for the two room views.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;

/**
 * A Step Switch operation object.
 */
public class StepSwitch1 extends StepSwitch {

	/**
	 * Matched by newOfStepType when loading, and compared in getWidth, which adds no extra column
	 * for this type.
	 */
	protected static final Byte STEP_TYPE = Byte.valueOf((byte) 1);

    public StepSwitch1() throws IPPObjectOperationException {
        this(null, -1, true);
    }

    /**
     * The icon and size properties are set after the base constructor has stored the step type and
     * default icons.
     */
    public StepSwitch1(IGenericContainer parent, int id, boolean libraryTemplate) throws IPPObjectOperationException {
        super(parent, id, libraryTemplate, STEP_TYPE);
        setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_neutral_1.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_1_neutral.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon2", "IP_CF_room_view_size_2_neutral.png");
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.min.size", IOperation.BubbleSize.SIZE_46_46);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view9.max.size", IOperation.BubbleSize.SIZE_95_46);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.min.size", IOperation.BubbleSize.SIZE_70_70);
        setIppProperty("com.zennotec.ipp.objects.operations.room.view12.max.size", IOperation.BubbleSize.SIZE_140_70);
    }
}
