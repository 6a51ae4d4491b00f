/*
 * Hands out numeric IDs to objects and maps link type names to the IObject classes registered for
 * them, through one instance shared by the whole process. ID counters are kept per name of the
 * object's config node: getNextID either continues a counter or raises it to the caller's hint.
 * Closing a project clears every counter, so numbering restarts, while the two type tables
 * (application and non-application) persist. addLinkType fills the type tables, and
 * getIObjectClass reads them, falling back to the other table.
 */
package com.zennotec.ipp.impl.objects;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.listeners.IProjectListener;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;

import java.util.HashMap;

public class IObjectManager implements IProjectListener {

    private static int SYSTEM_CONTAINER_ID = 12345;

    private static IObjectManager instance = new IObjectManager();

    /**
     * Highest ID handed out or seen so far, keyed by config node name.
     */
    private HashMap<String, Integer> ids = new HashMap<String, Integer>();
    private HashMap<String, Class<?>> linkTypes = new HashMap<String, Class<?>>();
    private HashMap<String, Class<?>> applicationLinkTypes = new HashMap<String, Class<?>>();

    static {
        // Static initializers run in textual order, so instance is already built here; registering
        // it lets projectClosed reset the counters.
        IPPCore.getInstance().addProjectListener(instance);
    }

    private IObjectManager() {
    }

    public static final IObjectManager getInstance() {
        return instance;
    }

    /**
     * Returns an ID value that can be used for an object.
     *
     * @param object
     *            to assign the id to
     * @param IDhint
     *            a hint for the ID value or -1 if no hint available
     * @return the ID value that can be directly assigned to the object
     */
    public synchronized int getNextID(IObject object, int IDhint) {
        String cfgName = object.getNode().getName();
        // With no hint, the first call for a name returns 1, and each later call returns the
        // stored value plus one and stores it; for example, stored 4 yields 5.
        if (IDhint == -1) {
            if (!ids.containsKey(cfgName)) {
                ids.put(cfgName, 1);
                IDhint = 1;
            }
            else {
                int id = ids.get(cfgName).intValue();
                IDhint = id + 1;
                if (id < IDhint) {
                    // overflow ignored
                    ids.put(cfgName, IDhint);
                }
            }
        }
        else {
            // A MAX_VALUE hint is returned as is and leaves the counters untouched.
            if (IDhint == Integer.MAX_VALUE)
                return IDhint; // not tracked
            else if (IDhint == SYSTEM_CONTAINER_ID && "CP-CONT".equals(cfgName)) {
                // reserved id for the system container
                IDhint++;
            }

            // A hint only ever raises the stored value, so later unhinted calls continue above the
            // largest hint; with 7 stored, hint 3 returns 3 and 7 stays stored.
            if (!ids.containsKey(cfgName))
                ids.put(cfgName, IDhint);
            else {
                int id = ids.get(cfgName).intValue();
                if (id < IDhint) // overflow ignored
                    ids.put(cfgName, IDhint);
            }
        }
        return IDhint;
    }

    public synchronized void addLinkType(String type, IObject o,
            boolean application) {
        HashMap<String, Class<?>> table = application ? applicationLinkTypes
                : linkTypes;
        // A null object is ignored, and the first class registered for a type is kept.
        if (o != null && !table.containsKey(type)) {
            table.put(type, o.getClass());
        }
    }

    public Class getIObjectClass(String type, boolean application)
            throws NotSupportedFeatureException {
        Class res = null;
        // The requested table is searched first, then the other; with application true and the
        // type only in linkTypes, that class is returned.
        res = application ? applicationLinkTypes.get(type) : linkTypes
                .get(type);
        if (res == null)
            res = application ? linkTypes.get(type) : applicationLinkTypes
                    .get(type);
        if (res == null)
            throw new NotSupportedFeatureException(
                    "Object cannot be loaded: " + type);
        return res;
    }

    public void projectClosed(Project project) {
        ids.clear();
    }

    public void projectOpened(Project project) {

    }

    public void translationImported(Project project) {
    }
}
