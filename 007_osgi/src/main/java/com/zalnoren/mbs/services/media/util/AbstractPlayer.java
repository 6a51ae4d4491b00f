/*
 * Holds a player's state and drives the Player lifecycle, calling the subclass's do-methods only
 * on the matching transition. Each forward step first runs the one before it, so start on an
 * unrealized player realizes, prefetches and starts in turn. Close deallocates first, stopping a
 * started player, before doClose. The state changes only after a do-method returns, so an
 * exception leaves the previous state. Listeners hear STARTED, STOPPED and CLOSED.
 */
package com.zalnoren.mbs.services.media.util;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.osgi.framework.BundleContext;

/**
 * Base of the media players: the player states and their order (realize, prefetch, start, stop,
 * deallocate, close) and the listeners. A subclass does the work of each step.
 */
public abstract class AbstractPlayer implements Player {

	/** Context of the media bundle that made the player. */
	public BundleContext bc;

	/**
	 * Goes UNREALIZED, REALIZED, PREFETCHED, STARTED and back down; CLOSED is final.
	 */
	private int state = UNREALIZED;
	private long mediaTime;
	private final Vector listeners = new Vector();

	protected abstract void doRealize() throws MediaException;

	protected abstract void doPrefetch() throws MediaException;

	protected abstract void doStart() throws MediaException;

	protected abstract void doStop() throws MediaException;

	protected abstract void doDeallocate();

	protected abstract void doClose();

	public synchronized void realize() throws MediaException {
		checkNotClosed();
		// On a realized or later player this does nothing, so repeated calls are harmless.
		if (state == UNREALIZED) {
			doRealize();
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		// The nested synchronized calls reenter the lock this method already holds.
		realize();
		if (state == REALIZED) {
			doPrefetch();
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			doStart();
			state = STARTED;
			// The event carries the stored media time, which only setMediaTime changes.
			notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
		}
	}

	public synchronized void stop() throws MediaException {
		checkNotClosed();
		if (state == STARTED) {
			doStop();
			state = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
		}
	}

	public synchronized void deallocate() {
		checkNotClosed();
		// Stopping first sends STOPPED before the resources go; if doStop fails the state stays
		// STARTED, so doDeallocate is skipped.
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
				// the player is deallocated anyway
			}
		}
		if (state == PREFETCHED) {
			doDeallocate();
			state = REALIZED;
		}
	}

	public synchronized void close() {
		// Works from any state and runs only once; a second close sends no event.
		if (state != CLOSED) {
			deallocate();
			doClose();
			state = CLOSED;
			notifyListeners(PlayerListener.CLOSED, null);
		}
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		if (state == UNREALIZED || state == CLOSED)
			throw new IllegalStateException("Player is " + (state == CLOSED ? "closed" : "unrealized"));
		// Negative times are stored as 0, e.g. -5 gives 0.
		mediaTime = now < 0 ? 0 : now;
		return mediaTime;
	}

	public long getMediaTime() {
		return mediaTime;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public void setLoopCount(int count) {
		// Only 0 is rejected; other counts are accepted and not kept.
		if (count == 0)
			throw new IllegalArgumentException("Loop count 0");
	}

	public void addPlayerListener(PlayerListener listener) {
		checkNotClosed();
		// Null and repeated listeners are ignored.
		if (listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		checkNotClosed();
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String type) {
		return null;
	}

	protected void notifyListeners(String event, Object data) {
		// A snapshot, so a listener may add or remove listeners during its own callback.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((PlayerListener) l[i]).playerUpdate(this, event, data);
	}

	private void checkNotClosed() {
		if (state == CLOSED)
			throw new IllegalStateException("Player is closed");
	}
}
