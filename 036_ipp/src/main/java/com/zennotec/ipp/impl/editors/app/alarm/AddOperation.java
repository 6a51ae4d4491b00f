/*
 * Records an alarm application's configuration as an undoable operation in the DoManager default
 * context. Executing changes nothing. The first undo snapshots the application's config node tree,
 * a clone of its ipp properties and the localized input texts from the resource manager of the
 * nearest panel ancestor, and then calls clearGAs. Redo writes that snapshot back over the live
 * node, properties and texts. The snapshot is taken only once, so every redo restores the state
 * seen at the first undo, and redo needs an undo to have run before it.
 */
package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AddOperation extends AbstractOperation implements IDoManagerOperation {

    /**
     * Localized input texts keyed by INPUT + index + suffix; only keys whose value was non-null at
     * snapshot time are kept.
     */
    private Hashtable<String, String> localizedProps;

    private AlarmApplication application;

    private MetaDataEvent evt;

    /**
     * Deep copy of the application's node taken at the first undo; it stays null until then and
     * marks whether a snapshot exists.
     */
    private ConfigNode initialConfiguration;

    /**
     * Clone of the ipp properties at snapshot time, or null when the application had none.
     */
    private Properties ippProps;

    public AddOperation(String lbl, AlarmApplication appl, MetaDataEvent evt) {
        super(lbl);
        this.application = appl;
        this.evt = evt;
        // Joins the default undo context so the DoManager's history includes this operation.
        this.addContext(DoManager.getDefaultContext());
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Execution applies nothing; only undo and redo act on the application.
        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // restore back to its initialConfiguration
        resetData();
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // The snapshot is taken before clearGAs runs, so it holds the state from before that call.
        storeData();
        application.clearGAs(evt);
        return Status.OK_STATUS;
    }

    @Override
    public IObject getChangedIObject() {
        return null;
    }

    @Override
    public List<IObject> getRemovedIObjects() {
        return null;
    }

    /**
     * Deep-copies src into dst: the name, every property, then each child recursively into a fresh
     * ConfigNode appended to dst. dst is not emptied first, so existing children stay and the
     * copies follow them. For a src with two children that each hold one child, dst gains two
     * children with one child each.
     */
    private void copy(ConfigNode src, ConfigNode dst) {
        dst.setName(src.getName());
        Enumeration<String> sourceProps = src.propertyKeys();
        if (sourceProps != null) {
            while (sourceProps.hasMoreElements()) {
                String key = sourceProps.nextElement();
                dst.setProperty(key, src.getProperty(key));
            }
        }

        int children = src.getChildrenCount();
        if (children > 0) {
            for (int i = 0; i < children; i++) {
                ConfigNode srcChild = src.getChildAt(i);
                ConfigNode dstChild = new ConfigNode();
                copy(srcChild, dstChild);
                dst.addChild(dstChild);
            }
        }
    }

    public void storeData() {
        // A later undo leaves the first snapshot untouched, so redo always returns to the state
        // captured the first time.
        if (initialConfiguration == null) { // We only want to do this the first
                                            // time, when there is no "save"
            initialConfiguration = new ConfigNode();
            copy(application.getNode(), initialConfiguration);
            ippProps = application.getIppProperties() == null ? null : (Properties) application.getIppProperties().clone();

            // localized input texts
            localizedProps = new Hashtable<>();
            IGenericContainer parent = application.oldParent;
            // Walks up from oldParent to the first IPanel ancestor, whose resource manager holds
            // the localized texts; the loop ends with parent null if no panel is found.
            while (parent != null) {
                if (parent instanceof IPanel) {
                    break;
                }
                parent = parent.getParent();
            }
            CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);
            int inputCount = application.getInputCount();
            // Five text keys are looked up per input, so three inputs mean fifteen lookups; null
            // results are skipped, since a Hashtable rejects null values.
            for (int i = 0; i < inputCount; i++) {
                String prop = AlarmApplication.INPUT + i + AlarmApplication.IN_DSC;
                String manProp = manager.get(application, prop);
                if (manProp != null) localizedProps.put(prop, manProp);

                prop = AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_ON;
                manProp = manager.get(application, prop);
                if (manProp != null) localizedProps.put(prop, manProp);

                prop = AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAIL;
                manProp = manager.get(application, prop);
                if (manProp != null) localizedProps.put(prop, manProp);

                prop = AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_RELEASE;
                manProp = manager.get(application, prop);
                if (manProp != null) localizedProps.put(prop, manProp);

                prop = AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAILURE;
                manProp = manager.get(application, prop);
                if (manProp != null) localizedProps.put(prop, manProp);
            }
        }
    }

    public void resetData() {
        // The node must be cleared first because copy only adds children; without this, the
        // restored tree would be appended to the current one.
        application.getNode().clearAll();
        copy(initialConfiguration, application.getNode());

        Properties currentIpp = application.getIppProperties();
        // Refills the existing Properties object in place instead of replacing it; if the
        // application has no properties, the snapshot's values are not applied.
        if (currentIpp != null) {
            currentIpp.clear();
            if (ippProps != null) {
                for (Object key : ippProps.keySet()) {
                    currentIpp.put(key, ippProps.get(key));
                }
            }
        }

        IGenericContainer parent = application.oldParent;
        while (parent != null) {
            if (parent instanceof IPanel) {
                break;
            }
            parent = parent.getParent();
        }
        CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);

        int inputCount = application.getInputCount();
        // Clears all five localized keys of each input before restoring, so texts missing from the
        // snapshot do not survive; inputCount is read only after the node has been restored.
        for (int i = 0; i < inputCount; i++) {
            manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_DSC, null);
            manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_ON, null);
            manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAIL, null);
            manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_RELEASE, null);
            manager.set(application, AlarmApplication.INPUT + i + AlarmApplication.IN_TXT_FAILURE, null);
        }

        // Put back any localized properties we had
        if (localizedProps != null) {
            for (String key : localizedProps.keySet()) {
                manager.set(application, key, localizedProps.get(key));
            }
        }
    }
}
