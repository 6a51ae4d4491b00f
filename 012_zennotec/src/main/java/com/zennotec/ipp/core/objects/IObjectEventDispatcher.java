package com.zennotec.ipp.core.objects;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>This object handles the event dispatching and batching for {@link IObject}s. While a batch
 * is active all events are held until the {@link #endEventBatch batch is ended}, at which time
 * they are fired.</p>
 */
public class IObjectEventDispatcher
{
    /**
     * Notified of every event, after the per-object listeners. The copy-on-write list lets a
     * listener add or remove global listeners while being notified without disturbing the loop in
     * progress.
     */
    private static final List<IObjectListener> globalObjectListeners = new CopyOnWriteArrayList<IObjectListener>();
    /**
     * Events held while a batch is open, in the order they were first fired. The keys are event
     * instances, so firing the same instance again replaces its listener list but keeps its
     * original place.
     */
    private static Map<IObjectEvent,List<IObjectListener>> batch;
    /**
     * A plain flag, not a depth. A second startEventBatch does not nest, and the first
     * endEventBatch or cancelEventBatch closes the batch.
     */
    private static boolean inBatch = false;
    /**
     * Depth of disableEvents calls. Events are dispatched or held only while this is zero.
     */
    private static int disableCounter = 0;

    /**
     * Delivers one event, or holds it if a batch is open. Listeners run under the class lock. Null
     * events are ignored.
     */
    public static synchronized void fireEvent(IObjectEvent evt,List<IObjectListener> listeners)
    {
        if (evt == null)
            return;

        // Only do this if this operation isn't disabled
        if (disableCounter <= 0)
        {
            // The disabled check comes first, so events fired while disabled are dropped outright
            // rather than held for the batch.
            if (inBatch)
                batch.put(evt,listeners);
            else
            {
                // Object listeners are notified before the global listeners
                if (listeners != null)
                    for (IObjectListener l: listeners)
                        l.iObjectStateChanged(evt);

                // Global listeners always come after the object's own listeners.
                for (IObjectListener l: globalObjectListeners)
                    l.iObjectStateChanged(evt);
            }
        }
    }

    public static synchronized void startEventBatch()
    {
        inBatch = true;
        // Created once and reused; ending or cancelling a batch only clears it.
        if (batch == null)
            batch = new LinkedHashMap<IObjectEvent,List<IObjectListener>>();
    }

    public static synchronized void endEventBatch()
    {
        // Cleared before the replay, or else each fireEvent call below would put its event back
        // into the batch instead of delivering it.
        inBatch = false;
        // Elements that already had a repaint or size-change event delivered in this replay,
        // matched with equals.
        List<IObject> forRepaint = new LinkedList<IObject>();

        // The replay goes through fireEvent, so events held before a later disableEvents are
        // dropped here and then cleared.
        Map<IObjectEvent,List<IObjectListener>> held = new LinkedHashMap<IObjectEvent,List<IObjectListener>>(batch);
        batch.clear();
        for (IObjectEvent evt: held.keySet())
        {
            IObjectEvent.Type evtType =  evt.getType();
            // Both kinds share one record per element, so a size change for an element suppresses
            // a later repaint request for it, and the reverse. For example, three repaint requests
            // for one element produce a single notification.
            if ((evtType == IObjectEvent.Type.CF_REPAINT_REQUEST)
                    || (evtType == IObjectEvent.Type.CF_SIZE_CHANGE))
            {
                // Repaint and size change events are fired only once per source
                IObject changed = evt.getElement();
                // An event with no element cannot be matched to earlier ones, so it is always
                // delivered.
                if (changed != null)
                {
                    // see if this event has been processed yet.
                    if (!forRepaint.contains(changed))
                    {
                        fireEvent(evt,held.get(evt));
                        forRepaint.add(changed);
                    }
                }
                else
                    fireEvent(evt,held.get(evt));
            }
            else
                fireEvent(evt,held.get(evt));
        }
    }


    /**
     * Discards every held event without notifying anyone.
     */
    public static synchronized void cancelEventBatch()
    {
        inBatch = false;
        batch.clear();
    }

    /**
     * <p>
     * Indicates that IObject changed events should be totally
     * disabled. This does not, however, stop model changes
     * </p>
     */
    public static synchronized void disableEvents()
    {
        // Calls nest: two disables need two enables before events flow again.
        disableCounter++;
    }

    /**
     * <p>
     * Re-enables event dispatching.
     * </p>
     */
    public static synchronized void enableEvents()
    {
        // Extra enables are ignored. The counter never goes below zero, so an unmatched enable
        // cannot cancel out a later disable.
        if (disableCounter > 0)
            disableCounter--;
    }

    /**
     * <p>Registers an {@link IObjectListener} that will receive notifications of all IObject events.
     * This listener is notified after any registered with an {@link IObject}.</p>
     *
     * @param listener the listener to register
     */
    public static void addGlobalListener(IObjectListener listener)
    {
        // Not synchronized. A dispatch already in progress keeps iterating its earlier snapshot of
        // the list.
        globalObjectListeners.add(listener);
    }

    /**
     * <p>Unregisters a previously registered  {@link IObjectListener}.</p>
     *
     * @param listener the listener to unregister
     */
    public static void removeGlobalListener(IObjectListener listener)
    {
        globalObjectListeners.remove(listener);
    }

    /**
     * <p>Removes all global listeners.
     *
     */
    public static void clearAll()
    {
        globalObjectListeners.clear();
    }


}
