/*
 * Fires two events inside a batch; while the batch is replayed, the listener opens a batch of its
 * own, and the expected order shows that the nested batch is delivered at its own end, before the
 * outer replay goes on.
 */
package com.zennotec.ipp.core.objects;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Events held in a batch (an undoable edit) and delivered when it ends.
 */
public class IObjectEventDispatcherTest {

	@Test
	public void listenerThatBatchesDuringTheReplayGetsEveryEvent() {
		final IObjectEvent added = new IObjectEvent(null, null, IObjectEvent.Type.IOBJECT_ADD, 0);
		final IObjectEvent renamed = new IObjectEvent(null, null, IObjectEvent.Type.IOBJECT_NAME_CHANGE, 0);
		final IObjectEvent updated = new IObjectEvent(null, null, IObjectEvent.Type.IOBJECT_CONFIGURATION_UPDATED, 0);
		final List<IObjectEvent> seen = new ArrayList<IObjectEvent>();
		// answers the first event with an edit of its own
		IObjectListener listener = new IObjectListener() {
			public void iObjectStateChanged(IObjectEvent evt) {
				seen.add(evt);
				if (evt == added) {
					// This runs only while the outer batch is delivering added, so the nested
					// batch starts in the middle of the replay.
					IObjectEventDispatcher.startEventBatch();
					IObjectEventDispatcher.fireEvent(updated, Collections.<IObjectListener>singletonList(this));
					IObjectEventDispatcher.endEventBatch();
				}
			}
		};
		List<IObjectListener> listeners = Collections.singletonList(listener);

		IObjectEventDispatcher.startEventBatch();
		IObjectEventDispatcher.fireEvent(added, listeners);
		IObjectEventDispatcher.fireEvent(renamed, listeners);
		IObjectEventDispatcher.endEventBatch();

		// updated lands between added and renamed, so it is neither queued behind renamed nor
		// lost.
		assertEquals(Arrays.asList(added, updated, renamed), seen);
	}
}
