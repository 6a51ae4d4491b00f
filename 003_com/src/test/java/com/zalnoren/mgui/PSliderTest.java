package com.zalnoren.mgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PSliderTest {

	/** A model set after the model was cleared is the one the slider reads its values from. */
	@Test
	public void newModelAfterNullIsKept() {
		PSlider slider = new PSlider();
		BoundaryModelImpl model = new BoundaryModelImpl(30, 0, 10, 60);
		slider.setModel(null);
		slider.setModel(model);
		assertSame(model, slider.getModel());
		assertEquals(30, slider.getValue());
	}
}
