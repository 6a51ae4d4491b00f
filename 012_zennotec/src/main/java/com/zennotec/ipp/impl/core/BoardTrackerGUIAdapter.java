/*
 * A single adapter instance is registered with the panel tracker while at least one listener is
 * present, and it relays each tracker event to the static listener list on the UI thread. A new
 * listener first receives the current LAN status and a REGISTERED event for each known board, and
 * is then added to the list. Removing the last listener unregisters the adapter from the tracker.
 */
package com.zennotec.ipp.impl.core;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This class adapts between the ComfortPanelTracker events and any
 * interested GUI elements.
 * <br/>
 * It forwards the event updates from the ComfortPanelTracker to the
 * registered listeners on the display thread.
 */
public class BoardTrackerGUIAdapter implements IComfortPanelListener {

    private static Vector<IComfortPanelListener> listeners = new Vector<IComfortPanelListener>(4);
    private static BoardTrackerGUIAdapter instance = null;
    /**
     * One runnable is reused for every event; its fields hold the board and event type being
     * delivered.
     */
    private static RunnableImpl runnableImpl;


    private BoardTrackerGUIAdapter() {
        runnableImpl = new RunnableImpl();
    }


    public static BoardTrackerGUIAdapter getInstance() {
        if(instance == null)
            instance = new BoardTrackerGUIAdapter();
        return instance;
    }


    /**
     * Forwards the event to all registered listeners on the display thread.
     */
    public void comfortPanelChanged(BJEBoard board, int eventType) {
        // Holding the shared runnable's lock while filling it and running the blocking syncExec
        // keeps a second caller from overwriting its fields mid-delivery. When the display is
        // disposed, the event is dropped.
        synchronized(this.runnableImpl) {
            this.runnableImpl.device = board;
            this.runnableImpl.eventType = eventType;

            Display display = PlatformUI.getWorkbench().getDisplay();

            if(! display.isDisposed())
                display.syncExec(this.runnableImpl);
        }
    }

    private class RunnableImpl implements Runnable {

        public BJEBoard device;
        public int eventType;


        public void run() {
            // A listener that throws is logged, and the remaining listeners still get the event.
            for(int i = 0; i < listeners.size(); i++) {
                try {
                    listeners.get(i).comfortPanelChanged(device, eventType);
                } catch(Exception e) {
                    Activator.log(IStatus.ERROR, this.getClass().getName() + " run(): error sending CP changed events to: " + listeners.get(i), e);
                }
            }
        }
    }


    public static void addListener(IComfortPanelListener new_listener) {
        // Only the first listener registers the adapter with the tracker.
        if(listeners.size() == 0) {
            Activator.getDefault().getComfortPanelTracker().addComfortPanelListener(getInstance());
        }

        // Send the current LAN status and a connect event for each known board.
        try {
            // A null board carries the LAN status as the event type. Replay failures are logged,
            // and the listener is still added below.
            new_listener.comfortPanelChanged(null, LANConnectionTracker.getLanStatus());

            BJEBoard[] boards = BoardStorageService.getAllBoards();
            for(int i = 0; i < boards.length; i++) {
                new_listener.comfortPanelChanged(boards[i], ComfortPanelTracker.REGISTERED);
            }
        } catch(Throwable e) {
            Activator.log(IStatus.ERROR, BoardTrackerGUIAdapter.class.getName() + " addListener(): error sending CP con/decon events to: " + new_listener, e);
        }

        listeners.add(new_listener);
    }


    public static void removeListener(IComfortPanelListener listener) {
        listeners.remove(listener);

        // Once the last listener leaves, the adapter gets no tracker events until addListener is
        // called again.
        if(listeners.size() == 0) {
            Activator.getDefault().getComfortPanelTracker().removeComfortPanelListener(getInstance());
        }
    }
}
