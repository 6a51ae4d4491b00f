package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.core.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A special {@link PropertyDescriptor} that represents a collection of properties.
 * The number of properties is stored as a configuration name in the object, but can only be
 * accessed by this pseudo property descriptor. The configuration name is in the format:<br/>
 * &lt;property_name&gt;n (i.e. NumberedNode12), where the property name is replaced by the config
 * name, and where n is a number that represents that particular number node.
 * <p>
 * The properties contained by this class are configured in IDF, and are represented by descriptors.
 * The descriptors here are pseudo descriptors, as only the data type, min, max, and default values
 * need be configured. Each numbered node in the instance will have an individual, dynamically
 * created descriptor with a <b>unique id</b>.
 * </p>
 * <b>Example of dynamic id:</b>
 * If the IDF contains descriptors for TestObject:Parent1.Parent2.Field1 and Field2, and
 * TestObject:Parent1.Parent2 resolves to type 'Multiple' with min=0, max=2 (eg. can have a maximum
 * of 2 entries), then there will be an extra descriptor for TestObject:Parent1.Parent2, which does
 * not contain
 * localization parameters, tab name, section name, etc.; just the number setting. This is a special
 * pd.
 * </p>
 * <p>
 * For every number node created in the object (NumberedNode1, NumberedNode2, etc.), there will be
 * a corresponding property for each property configured in the IDF. Each has a unique id, based on
 * the node,
 * in the format: TestObject:Parent1.Parent2.NumberedNodeN.Field1, TestObject:Parent1.Parent2.
 * NumberedNodeN.Field2,
 * etc where N is in the range 1 to number of nodes. These ids are created dynamically and
 * maintained in the metadata manager.
 * </p>
 */
public class NumberedPropertyDescriptor extends PropertyDescriptorImpl {

    /**
     * The property descriptors for a single instance of this type of
     * numbered property. They will be cloned to each property residing in each numbered node.
     */
    protected List<PropertyDescriptor> subProperties;

    /**
     * The individual lists of properties for each NumberedNode instance. The key corresponds to the
     * config name, so for example, key=2 corresponds to cfg name NumberedNode2. The array index is
     * 1 less than the config name. So index 0 will be the properties for NumberedNode1, etc.
     */
    protected WeakHashMap<Integer, List<PropertyDescriptor>> indexedSubProperties;

    protected boolean crossRefDisabled;

    /**
     * Whether a tab should be created for this {@link NumberedPropertyDescriptor}.
     */
    private boolean createTab = true;

    /**
     * Always returns true as this pd represents a numbered node.
     */
    @Override
    public boolean isNumberedNode() {
        return true;
    }

    /**
     * {@inheritDoc}
     * If the context is not panel download, returns the value of this node as the number of
     * nodes. Otherwise, it is counted from the children.
     */
    @Override
    public int getNumberedNodesCount(IObject obj) {
        // The real object is looked up first, so the count is always read from and stored on that
        // object.
        obj = changeToRealObject(obj);
        // Index 0 stands for node 1, so this throws IndexOutOfBoundsException whenever maxValue is
        // set below 1, before any counting is done.
        checkNumberedNodeIndex(0);

        // Outside a panel download the stored property value is taken as the count, and the config
        // children are not looked at.
        if (CPResourceManager.getSaveContext() != CPResourceManager.SaveContext.PANEL_DOWNLOAD) {
            return ((Number) getCurrentValue(obj)).intValue();
        }

        /*
         * count the children of the parent config node whose names are the config name
         * followed by a number
         */
        int res = 0;
        // The parent path is everything before the last dot, and the numbered prefix is the last
        // segment. For an id "A.B", children of node "A" named "B1" and "B2" give a count of 2.
        ConfigNode base = findConfigNode(obj, id.substring(0, id.lastIndexOf(".")));

        if (base != null) {
            String cfgName = id.substring(id.lastIndexOf(".") + 1);

            for (int i = 0; i < base.getChildrenCount(); i++) {
                ConfigNode child = base.getChildAt(i);
                String name = child.getName();
                // A child named exactly like the prefix, or with a non-numeric suffix such as
                // "Bx", is skipped because the parse below fails.
                if (name == null || !name.startsWith(cfgName)) {
                    continue;
                }

                try {
                    Integer.parseInt(
                            name.substring(cfgName.length()));
                    res++;
                } catch (NumberFormatException nfe) {
                    // not a numbered node
                }
            }

            // store the counted number as the property value
            Object toSet = getValidValue(obj, Integer.toString(res));

            // The counted value is written back so that later reads of the property agree with the
            // config. When the parent node is not found nothing is stored and 0 is returned.
            obj.setProperty(id, toSet);
        }

        return res;
    }

    /**
     * Not supported; use setValue() to remove the last numbered nodes instead.
     * {@inheritDoc}
     */
    @Override
    public boolean deleteNumberedNode(IObject obj, int index) {
        // Always throws; nodes can only be removed from the end by lowering the count.
        throw new UnsupportedOperationException(
            "Deleting numbered nodes at index is not supported, use  "
                + "setValue() to remove last number nodes instead");
    }

    /**
     * {@inheritDoc}
     * Returns a List of {@link PropertyDescriptor}'s for this type.
     */
    @Override
    public List<PropertyDescriptor> getSubProperties(int index) {
        // Valid indexes are 0 to maxValue - 1, or unbounded when no maxValue is set. With a
        // maximum of 2 only indexes 0 and 1 are accepted.
        if (index < 0 || (maxValue != null && index >= ((Number) maxValue).intValue())) {
            throw new IndexOutOfBoundsException(
                Messages.format(
                    "PropertyDescriprorImpl.badIndex", new String[] {"" + index}));
        }

        index++; // so it corresponds to the cfg index

        List<PropertyDescriptor> result = null;
        // Without template sub-properties this method returns null.
        if (subProperties != null) {
            // Created on first use. Entries may be dropped once their Integer key is no longer
            // strongly reachable; a missing entry is rebuilt by the code below.
            if (indexedSubProperties == null) {
                indexedSubProperties = new WeakHashMap<>();
            }

            Integer indexKey = Integer.valueOf(index);
            result = indexedSubProperties.get(indexKey);

            if (result == null) {
                result = new ArrayList<>();
                // For id "A.B" and index 2 this gives "A.B2", and a template "X.Field1" becomes
                // "A.B2.Field1"; only the last segment of the template id is kept.
                String cfgName = id + index;
                PropertyDescriptor helper = null;

                for (PropertyDescriptor pd : subProperties) {
                    PropertyDescriptor newPD = null;

                    String propName = pd.getId().substring(pd.getId().lastIndexOf(".") + 1);
                    String newId = cfgName + "." + propName;

                    // An already registered descriptor is reused, so one id maps to a single
                    // instance across calls and cache rebuilds.
                    newPD = (PropertyDescriptorImpl) MetaDataManager.get(newId);

                    if (newPD == null) {
                        newPD = cloneSubPd(pd, newId, helper, index);
                        // A helper clone is passed only to the clone created right after it, so
                        // template order matters: a helper must directly precede the property it
                        // serves. A reused descriptor leaves helper as it was.
                        helper = newPD instanceof HelperPropertyDescriptor ? newPD : null;

                        MetaDataManager.addDescriptor(newPD.getId(), newPD);
                    }

                    // The numbered parent is set on reused descriptors too.
                    newPD.setNumberedParent(this);
                    result.add(newPD);
                }

                indexedSubProperties.put(indexKey, result);
            }
        }

        return result;
    }

    /**
     * Clones a property into the destination with the given id and helper. Registers it in the
     * metadata manager and returns the new property created.
     *
     * @param src The source pd to clone.
     * @param newId The id to set to the new clone.
     * @param helper Optional helper column to create helper crossrefs for.
     * @return The new property created.
     */
    protected PropertyDescriptor cloneSubPd(
            PropertyDescriptor src, String newId, PropertyDescriptor helper, int index) {
        PropertyDescriptor res = null;

        boolean impl = false;

        try {
            // Only these two descriptor types are cloned, so src is expected to be one of them. A
            // failed clone is logged.
            if (src instanceof PropertyDescriptorImpl) {
                impl = true;
                res = (PropertyDescriptor) ((PropertyDescriptorImpl) src).clone();
            } else if (src instanceof HelperPropertyDescriptor) {
                res = (PropertyDescriptor) ((HelperPropertyDescriptor) src).clone();
            }
        } catch (CloneNotSupportedException cns) {
            Activator.log(IStatus.ERROR, "Unexpected error creating a PD object: "
                + src.getId(), cns);
        }

        // The clone takes its per-node id before any helper rewrite and before it is registered
        // below.
        res.setId(newId);

        if (impl) {
            // the split id is reset for dynamically cloned descriptors
            PropertyDescriptorImpl tmp = (PropertyDescriptorImpl) res;
            tmp.splitId = null;

            // point the cloned dependencies at the clone
            if (tmp.dependencies != null) {
                tmp.dependencies.setHolder(tmp);
            }
        }

        if (helper != null) {
            // Rewrites the clone's helper dependency and any edit or visibility condition that
            // mentions the template helper's id.
            setHelper(res, helper);
        }

        // Registering under the new id makes the clone reachable through MetaDataManager.get,
        // which getSubProperties checks first.
        MetaDataManager.addDescriptor(res.getId(), res);

        return res;
    }

    /**
     * Sets the new helper property for the given descriptor. The dependencies, edit
     * conditions, and visibility condition are updated to account for its new helper id
     * (which may have been dynamically cloned and therefore will not have ids corresponding to
     * the parent numbered node property descriptor id).
     *
     * @param pd The property descriptor to update.
     * @param helper The new helper to set.
     */
    protected void setHelper(PropertyDescriptor pd, PropertyDescriptor helper) {
        pd.setHelper(helper);

        if (!(pd instanceof PropertyDescriptorImpl)) {
            return;
        }

        PropertyDescriptorImpl res = (PropertyDescriptorImpl) pd;
        // PropertyDescriptorImpl instances must have dependencies set here. The cache is cleared
        // before the dependency list is changed.
        res.dependencies.clearCache();
        List<DependencyHolder> deps = res.dependencies.getDependencies();
        if (deps == null) {
            return;
        }

        DependencyHolder oldHelper = null;

        for (DependencyHolder holder : deps) {
            if (holder instanceof HelperPropertyDescriptor) {
                oldHelper = holder;
                break;
            }
        }

        // Only the first HelperPropertyDescriptor in the list is replaced. If none is found,
        // nothing matching is removed and the new helper is still added.
        deps.remove(oldHelper);
        if (helper instanceof DependencyHolder) {
            deps.add((DependencyHolder) helper);
        }

        String cond = res.dependencies.getEditCondition();
        if (cond != null && oldHelper != null && (cond.indexOf(oldHelper.getId()) != -1)) {
            // replaceAll reads the old id as a regular expression and replaces every occurrence.
            // For example, "A.H == 1" with new helper id "A.B2.H" becomes "A.B2.H == 1".
            // Conditions that do not mention the old id are left unchanged.
            cond = cond.replaceAll(oldHelper.getId(), helper.getId());
            res.dependencies.addEditCondition(cond);
        }

        cond = res.dependencies.getVisibilityCondition();
        if (cond != null && oldHelper != null && (cond.indexOf(oldHelper.getId()) != -1)) {
            cond = cond.replaceAll(oldHelper.getId(), helper.getId());
            res.dependencies.addVisibilityCondition(cond);
        }
    }

    /**
     * {@inheritDoc}
     * These are the template descriptors; the per-node descriptors are cloned from them in
     * {@link #getSubProperties(int)}.
     */
    @Override
    public void setSubProperties(List<PropertyDescriptor> l) {
        subProperties = l;

        if (l != null) {
            for (PropertyDescriptor sub : l) {
                sub.setNumberedParent(this);
                // Templates inherit localization from this descriptor, and the per-node clones
                // made from them carry it on.
                if (localized) {
                    sub.setLocalized(true);
                    sub.setDefaultLocalizationLine(defaultLocalizationKey + '='
                        + defaultLocalizationValue);
                }
            }
        }
    }

    /**
     * Checks if the given 0-based index is allowed for this type.
     *
     * @param index The index to validate.
     */
    protected void checkNumberedNodeIndex(int index) {
        // Converts to the 1-based config number. With no maxValue the upper bound is
        // Integer.MAX_VALUE; with maxValue 2, indexes 0 and 1 pass while 2 throws.
        index++;
        int min = 1;
        int max = maxValue == null ? Integer.MAX_VALUE
            :  ((Number) maxValue).intValue();

        if (index < min || index > max) {
            throw new IndexOutOfBoundsException(
                Messages.format(
                    "PropertyDescriptorImpl.indexAllowed", new String[] {
                        "" + index, "" + min, "" + max
                    }));
        }
    }

    @Override
    public String toString() {
        return super.toString() + "NUMBERED PARENT" + '\n';
    }

    /**
     * {@inheritDoc}
     * If the new number of nodes is greater than the current number, then the number node cfg
     * entries are added, and default values of the sub-properties are set without events and
     * without history entries. If it is smaller, then the last numbered nodes are deleted.
     * @param obj The object to modify.
     * @param value The new number of the properties.
     */
    @Override
    public void setValue(IObject obj, Object value) {
        obj = changeToRealObject(obj);
        // The operation runs inside a forward batch, which is closed again right after execute.
        // The old value is passed to it as null.
        DoManager.getInstance().startForwardBatch();

        ConfigNode container = findConfigNode(obj, id.substring(0, id.lastIndexOf(".")));
        // For id "A.B" the container is node "A", and the numbered children are named "B1", "B2"
        // and so on.
        String cfgName = id.substring(id.lastIndexOf(".") + 1);

        SetValueOperation operation = new SetValueOperation(Messages.getString(
                "PropertyDescriptorImpl.setValueOp"), this, obj, value, null, container, cfgName);

        DoManager.getInstance().execute(operation);
        DoManager.getInstance().stopForwardBatch();
    }

    /**
     * An {@link IDoManagerOperation}, specifically for {@link NumberedPropertyDescriptor}s.
     */
    protected class SetValueOperation extends AbstractOperation implements IDoManagerOperation {

        /** The default operation for setting the IObject property. */
        private PDSetValueOperation baseOp;

        /** The IObject containing the changed value. */
        private IObject obj;

        /** The config node containing the numbered nodes. */
        private ConfigNode container;

        /* Keeps track of the  deleted ConfigNodes */
        private Map<Integer, ConfigNode> numberedNodes = new HashMap<Integer, ConfigNode>();

        /** The config name prefix of the numbered nodes. */
        private String cfgName;

        /** The delete {@link DeleteLocalizedPropertyOperation} operation. */
        private Map<Integer, List<DeleteLocalizedPropertyOperation>> delOps;

        /**
         * Creates a new operation for changing the number of properties.
         *
         * @param label The label of this operation.
         * @param pd The {@link PropertyDescriptorImpl} instance.
         * @param obj The {@link IObject} whose value is being changed.
         * @param value The new number of properties.
         * @param oldValue The old number of properties.
         * @param container The config node containing the numbered nodes.
         */
        SetValueOperation(String label, NumberedPropertyDescriptor pd, IObject obj,
            Object value, Object oldValue, ConfigNode container, String cfgName) {
            super(label);

            baseOp = new PDSetValueOperation(
                    Messages.getString("PropertyDescriptorImpl.setValueOp"), pd, obj, value, oldValue);

            this.obj = obj;

            addContext(DoManager.getDefaultContext());

            this.container = container;
            this.cfgName = cfgName;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {

            // Read before the base operation runs, so this is the count before the change.
            int currentCount = getNumberedNodesCount(obj);

            Object newValue = baseOp.value;

            // A null value means the default count.
            if (newValue == null) {
                newValue = getDefaultValue(obj);
            }

            int newCount = ((Number) convertToType(newValue, DataType.INT)).intValue();

            if (newCount < currentCount) {
                // Nodes are removed from the highest number down, so the last node is always the
                // one removed. Each removed node is kept under its 1-based number for undo and
                // redo.
                for (int i = currentCount; i > newCount; i--) {
                    ConfigNode numberedNode = container.getChild(cfgName + i);

                    numberedNodes.put(Integer.valueOf(i), numberedNode);

                    // deleteNumberedNode takes a 0-based index, while i is the 1-based config
                    // number.
                    deleteNumberedNode(obj, i - 1);

                    // The localized entries of the removed node are deleted, and their operations
                    // are kept so undo and redo can replay them.
                    deleteLocalizedProperties(obj, i - 1);
                }
            } else {
                // setup new configuration
                setNumberedConfiguration(obj, currentCount, newCount);

                // create the sub-properties and store their default values
                if (newCount > 0) {
                    createAndInitSubProperties(newCount);
                }
            }

            // The count property is set only after the config nodes have been changed.
            return baseOp.execute(monitor, info);
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {

            // After undo the count is back to the old value. Shrinking repeats the deletions and
            // replays the saved localized deletions. Growing puts back the node instances that
            // undo recorded, skipping numbers with no recorded node.
            int currentCount = getNumberedNodesCount(obj);
            int newCount = ((Number) convertToType(baseOp.redoValue,
                DataType.INT)).intValue();

            if (newCount < currentCount) {
                for (int i = currentCount; i > newCount; i--) {
                    deleteNumberedNode(obj, i - 1);

                    if (delOps != null) {
                        List<DeleteLocalizedPropertyOperation> delOpList = delOps.get(i);
                        if (delOpList != null) {
                            for (DeleteLocalizedPropertyOperation delOp : delOpList) {
                                delOp.redo(null, null);
                            }
                        }
                    }
                }
            } else {
                for (int i = currentCount + 1; i <= newCount; i++) {
                    if (numberedNodes.containsKey(Integer.valueOf(i))
                        && numberedNodes.get(Integer.valueOf(i)) != null) {

                        restoreNumberedNode(obj, i);
                    }
                }
            }

            return baseOp.redo(monitor, info);
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {

            int currentCount = getNumberedNodesCount(obj);
            int oldCount = ((Number) convertToType(baseOp.oldValue,
                DataType.INT)).intValue();

            // Growing back restores the nodes recorded by execute and undoes their localized
            // deletions. Shrinking removes the nodes execute added and records them so redo can
            // restore the same instances.
            if (oldCount > currentCount) {
                for (int i = currentCount + 1; i <= oldCount; i++) {
                    if (numberedNodes.containsKey(Integer.valueOf(i))
                        && numberedNodes.get(Integer.valueOf(i)) != null) {

                        restoreNumberedNode(obj, i);

                        if (delOps != null) {
                            List<DeleteLocalizedPropertyOperation> delOpList = delOps.get(i);
                            if (delOpList != null) {
                                for (DeleteLocalizedPropertyOperation delOp : delOpList) {
                                    delOp.undo(null, null);
                                }
                            }
                        }
                    }
                }
            } else {
                for (int i = currentCount; i > oldCount; i--) {
                    ConfigNode numberedNode = container.getChild(cfgName + i);

                    numberedNodes.put(Integer.valueOf(i), numberedNode);

                    deleteNumberedNode(obj, i - 1);
                }
            }

            // The count property is restored after the nodes.
            return baseOp.undo(monitor, info);
        }

        public IObject getChangedIObject() {
            return obj;
        }

        public List<IObject> getRemovedIObjects() {
            // This operation removes no IObjects; null is returned rather than an empty list.
            return null;
        }

        /**
         * Creates all subproperties and initializes them with default values, if that is required.
         *
         * @param count The number of nodes to create.
         */
        private void createAndInitSubProperties(int count) {
            // Events are switched off and history recording stopped so defaults are stored
            // silently. The finally block restores both even when a setter throws.
            boolean eventsEnabled = MetaDataManager.eventsEnabled;
            MetaDataManager.eventsEnabled = false;

            DoManager.getInstance().stopAddToHistoryState();
            try {
                for (int i = 0; i < count; i++) {
                    List<PropertyDescriptor> newProps = getSubProperties(i);
                    if (newProps == null) {
                        continue;
                    }

                    for (PropertyDescriptor tmp : newProps) {
                        if (!(tmp instanceof PropertyDescriptorImpl)) {
                            continue;
                        }

                        PropertyDescriptorImpl pd = (PropertyDescriptorImpl) tmp;
                        // A default is written only for storeAlways properties that are visible
                        // and editable, have a non-null default, and are either unset or already
                        // equal to that default.
                        if (pd.storeAlways && pd.isVisible(obj) && pd.isEditable(obj)
                                && pd.getDefaultValue(obj) != null
                                && (obj.getProperty(pd.id) == null
                                || pd.getDefaultValue(obj).equals(obj.getProperty(pd.id)))) {

                            pd.setValue(obj, pd.getDefaultValue(obj));
                        }
                    }
                }
            } finally {
                DoManager.getInstance().startAddToHistoryState();
                MetaDataManager.eventsEnabled = eventsEnabled;
            }
        }

        private void restoreNumberedNode(IObject obj, int index) {
            ConfigNode toRestore = numberedNodes.get(Integer.valueOf(index));
            // index is the 1-based config number. Following nodes are renamed from the highest
            // number down so no new name clashes with a node not yet moved; restoring at the end
            // renames nothing.
            int nodeCount = getNumberedNodesCount(obj);

            if (toRestore != null) {
                StringBuilder tmp = new StringBuilder(id);
                // remove the parent path, leaving the numbered node config name

                tmp.delete(0, tmp.lastIndexOf(".") + 1);
                // shift the names of the nodes from nodeCount down to the index up by 1

                for (int i = nodeCount; i >= index + 1; i--) {
                    ConfigNode toUpdate = container.getChild(tmp.toString() + i);

                    if (toUpdate != null) {
                        toUpdate.setName(tmp.toString() + (i + 1));
                    }
                }
                // The recorded instance is added back, not a new node, so its children come back
                // with it.
                container.addChild(toRestore);
            }
        }

        private void deleteNumberedNode(IObject obj, int index)
        throws ExecutionException {

            obj = changeToRealObject(obj);
            // Takes a 0-based index and throws IndexOutOfBoundsException when it is outside the
            // allowed range.
            checkNumberedNodeIndex(index);

            int nodeCount = getNumberedNodesCount(obj);

            if (nodeCount < index) {
                return;
            }

            index++;

            String idToRemove = cfgName + index;
            ConfigNode toRemove = container.getChild(idToRemove);

            if (toRemove != null) {
                // Following nodes are renamed in ascending order, each into the name freed by the
                // one before it.
                container.remove(toRemove);
                // shift the names of the following nodes down by 1
                StringBuilder tmp = new StringBuilder(cfgName);
                for (int i = index + 1; i <= nodeCount; i++) {
                    ConfigNode toUpdate = container.getChild(tmp.toString() + i);

                    if (toUpdate != null) {
                        toUpdate.setName(tmp.toString() + (i - 1));
                    }
                }
            }
        }

        private void deleteLocalizedProperties(IObject obj, int index)
        throws ExecutionException {

            // index becomes the 1-based config number, the key used by indexedSubProperties and
            // delOps. The sub-properties for this node are built by getSubProperties when
            // missing.
            index++;

            List<PropertyDescriptor> subProps = getSubProperties(index - 1);
            if (subProps == null) {
                return;
            }
            for (PropertyDescriptor subProp : subProps) {
                if (!(subProp instanceof PropertyDescriptorImpl)) {
                    continue;
                }

                PropertyDescriptorImpl tmp = (PropertyDescriptorImpl) subProp;
                if (tmp.localized) {
                    if (delOps == null) {
                        delOps = new HashMap<Integer, List<DeleteLocalizedPropertyOperation>>();
                    }
                    if (!delOps.containsKey(index)) {
                        delOps.put(index, new ArrayList<DeleteLocalizedPropertyOperation>());
                    }

                    List<DeleteLocalizedPropertyOperation> current = delOps.get(index);

                    DeleteLocalizedPropertyOperation delOp =
                        new DeleteLocalizedPropertyOperation(obj, subProp.getId());

                    // Only deletions that did not end in an error are kept, so undo and redo
                    // replay just those.
                    if (delOp.execute(null, null).getSeverity() != IStatus.ERROR) {
                        current.add(delOp);
                    }
                }
            }
        }

        private void setNumberedConfiguration(IObject obj, int currentCount, int targetCount) {
            // Only adds nodes. Any missing node from 1 to targetCount is created and existing ones
            // are left alone; going from count 1 to 3 adds "B2" and "B3".
            if (targetCount >= currentCount) {
                for (int i = 1; i <= targetCount; i++) {
                    String idToAdd = cfgName + i;

                    if (container.getChild(idToAdd) == null) {
                        ConfigNode toAdd = new ConfigNode();
                        toAdd.setName(idToAdd);
                        container.addChild(toAdd);
                    }
                }
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(obj.getNode().getName());
            sb.append("][");
            sb.append(ObjectUtil.getPath(obj, '/'));
            sb.append("][");
            sb.append("Set numbered node count");
            sb.append("][");
            sb.append(obj.getNode().getName() + "=" + baseOp.value);
            sb.append(']');

            return sb.toString();
        }
    }

    /**
     * Sets whether this property has cross references disabled.
     *
     * @param crossRefDisabled True to disable cross references.
     */
    public void setCrossRefDisabled(boolean crossRefDisabled) {
        this.crossRefDisabled = crossRefDisabled;
    }

    /**
     * Gets whether this property has cross references disabled.
     *
     * @return True if it is disabled, false otherwise.
     */
    public boolean getCrossRefDisabled() {
        return crossRefDisabled;
    }

    @Override
    public boolean getCreateTab() {
        return createTab;
    }

    @Override
    public void setCreateTab(boolean createTab) {
        this.createTab = createTab;
    }
}
