/*
 * Looks up boards in the map kept by the panel tracker, by exact IP address, exact description
 * text or service reference, or copies all of them into an array.
 */
package com.zennotec.ipp.impl.core;

import java.util.Collection;
import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * This class provides an access means to all the BJEBoards this
 * computer knows about for other clients in the application to search / query.
 */
public class BoardStorageService {

    public static BJEBoard getBoardByIP(String ip) {
        Map<ServiceReference, BJEBoard> boards = Activator.getDefault().getComfortPanelTracker().getAllBoards();

        // Holds the map's monitor while scanning, so the scan does not interleave with other code
        // that synchronizes on the same map. The first exact match wins, and null means none
        // matched.
        synchronized(boards) {
            for(BJEBoard b : boards.values()) {
                if(b.IP_ADDRESS.equals(ip))
                    return b;
            }
        }

        return null;
    }


    public static BJEBoard getBoardByDescription(String desc) {
        Map<ServiceReference, BJEBoard> boards = Activator.getDefault().getComfortPanelTracker().getAllBoards();

        synchronized(boards) {
            for(BJEBoard b : boards.values()) {
                if(b.DESCRIPTION_TEXT.equals(desc))
                    return b;
            }
        }

        return null;
    }


    public static BJEBoard getBoardByServiceReference(ServiceReference sr) {
        // A single map lookup that returns null for an unknown reference.
        return Activator.getDefault().getComfortPanelTracker().getAllBoards().get(sr);
    }


    public static BJEBoard[] getAllBoards() {
        Map<ServiceReference, BJEBoard> all = Activator.getDefault().getComfortPanelTracker().getAllBoards();

        synchronized(all) {
            Collection<BJEBoard> values = all.values();
            // The returned array is a snapshot: later tracker changes don't alter it, and it is
            // empty when no boards are known.
            BJEBoard[] boards = new BJEBoard[values.size()];

            boards = values.toArray(boards);

            return boards;
        }
    }
}
