/*
 * Describes one configurable property: its data type, default, bounds, allowed values, editor kind
 * and localization settings, and answers questions about it for a given IObject. Most per-object
 * getters first unwrap an IWrapper to its real object. When the Dependencies hold conditional data
 * types, they then look up an extended Type for that object, in a weak cache filled from
 * Dependencies on a miss, and let it override the static setting. Values are read from the
 * object's ConfigNode tree along the dotted id, and writes go through DoManager as a
 * PDSetValueOperation inside a forward batch. valueChanged reacts to another DependencyHolder
 * changing by clearing, rewriting or retyping the stored value. setType should run before
 * setDefaultValue, setMinValue, setMaxValue and setAllowedValues, because those convert their
 * input using the current type.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.core.runtime.IStatus;

/**
 * Implementation of {@link PropertyDescriptor}.
 */
public class PropertyDescriptorImpl implements Cloneable, PropertyDescriptor, DependencyHolder {

    /**
     * Fallback localization key and value that setLocalized picks when the id contains neither
     * "HEADLINE" nor "TITLE".
     */
    public static final String DEFAULT_KEY = "Default";

    public static final String DEFAULT_STRING = "";

    /**
     * Localization pair that setLocalized chooses when the id contains "HEADLINE"; this check
     * comes before the "TITLE" check, so an id containing both gets the headline pair.
     */
    public static final String DEFAULT_HEADLINE_KEY = "Default.Headline";

    public static final String DEFAULT_HEADLINE_STRING = "<Headline>";

    public static final String DEFAULT_TITLE_KEY = "Default.Title";

    public static final String DEFAULT_TITLE_STRING = "<Title>";

    protected String id;
    /**
     * The id split on dots, computed on first use and then reused. Element 0 names the top config
     * node or panel configuration, and the rest is the path below it, e.g. "A.B.C" gives {"A",
     * "B", "C"}.
     */
    String[] splitId;
    DataType type;
    private String descriptionKey;
    protected Object defaultValue;
    protected Object ippDefaultValue;
    protected Object minValue;
    protected Object maxValue;
    private List<Object> allowedValues;
    private List<Object> allowedValuesLabels;
    private String additionalTypeLabelKey;
    private Object additionalTypeValue;
    private HelperPropertyDescriptor helper;
    private boolean bjeOnly;
    private PropertyEditor propEditor;
    /**
     * Starts true and is forced to false by a SEPARATOR editor, by setLocalized, and by
     * setLoadOnInit while the property is localized.
     */
    private boolean loadOnInit = true;
    /**
     * When set, or when a matching extended type overrides it, getCurrentValue reports BOOLEAN
     * values as byte 2 for true and 1 for false. This is the same index form that
     * getBooleanFromIndex reads.
     */
    private boolean single;
    /**
     * Created on the first addListener call; duplicates are skipped, and copy-on-write allows
     * iteration while listeners are being added.
     */
    CopyOnWriteArrayList<DependencyHolder> listeners;
    private SizeMutator sizeMutator;
    private PropertyDescriptor numberedParent;
    /**
     * Maps parsed condition expressions to description keys; getDescriptionKey uses the first
     * expression that is true, taken in HashMap iteration order.
     */
    private Map<Expression, String> conditionalNameKeys;
    protected boolean localized;
    protected String defaultLocalizationKey;
    protected String defaultLocalizationValue;
    private boolean ignoreState;
    private TimeFormat timeFormat;
    List<String> aliases;
    boolean storeAlways;
    private int singleOffset;
    private boolean guiMutator;
    private boolean hideInvisible;
    /**
     * Created by the first condition setter that needs it; while it is null the property counts as
     * visible and editable and has no conditional values.
     */
    Dependencies dependencies; // lazy
    /**
     * Weak cache from real object to its current extended Type, so entries go away with their
     * objects. Only setDataTypes creates it, which is why readers check it for null.
     */
    WeakHashMap<IObject, Type> iObjectToExtendedType; // lazy
    private int releaseVersion = 1;
    private boolean resetWithDefault;
    /**
     * -1 is stored for any non-positive length given to setCharsLength.
     */
    private int charsLen = -1;
    private NumberedPropertyDescriptor numberedHelper;
    private String numberedHelperProperty;

    /**
     * Object.clone gives a shallow copy, then the copy gets its own Dependencies built from this
     * one with the copy as owner, so conditions evaluated through the clone refer to the clone.
     * Other reference fields, such as the lists, listeners and the extended-type cache, are shared
     * with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        PropertyDescriptorImpl res = (PropertyDescriptorImpl) super.clone();
        res.dependencies = new Dependencies(res, dependencies);
        return res;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    @Override
    public DataType getType() {
        return type;
    }

    /**
     * Returns the static type unless conditional data types exist and an extended Type matches the
     * real object. The match is cached per object, so repeated calls skip evaluating the
     * conditions again. A null object always yields the static type.
     */
    @Override
    public DataType getType(IObject obj) {
        obj = changeToRealObject(obj);
        DataType res = type;
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalDatatypes())) {
            Type extendedType = null;
            if (iObjectToExtendedType != null) {
                extendedType = iObjectToExtendedType.get(obj);
            }
            if (extendedType == null) {
                extendedType = findCurrentExtendedType(obj);
            }
            if (extendedType != null) {
                iObjectToExtendedType.put(obj, extendedType);
                res = extendedType.getType();
            }

            return res;
        }
        return res;
    }

    /**
     * For BOOLEAN the index form is accepted as well as text; other types parse strings through
     * convertToType, so the type must already be set. Example: BOOLEAN with "2" stores true, and
     * INT with "3.7" stores 3.
     */
    @Override
    public void setDefaultValue(Object defaultValue) throws Exception {
        this.defaultValue = (type == DataType.BOOLEAN) ? getBooleanFromIndex(defaultValue) : convertToType(defaultValue,
                type);
    }

    /**
     * With conditional data types and a non-null object, the default comes only from the matching
     * extended type and is null when none matches; otherwise the static default is used. A
     * non-empty String starting with '%' is then replaced by its translation when MetaDataManager
     * finds one.
     */
    @Override
    public Object getDefaultValue(IObject obj) {
        obj = changeToRealObject(obj);
        Object res = null;
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalDatatypes())) {
            Type extendedType = null;
            if (iObjectToExtendedType != null) {
                extendedType = iObjectToExtendedType.get(obj);
            }
            if (extendedType == null) {
                extendedType = findCurrentExtendedType(obj);
            }
            if (extendedType != null) {
                iObjectToExtendedType.put(obj, extendedType);
                res = extendedType.getDefaultValue();
            }
        } else {
            res = defaultValue;
        }

        if ((res != null) && (res instanceof String) && (((String) res).length() > 0) && (((String) res).charAt(0) == '%')) {
            String tmp = MetaDataManager.getLocalizedString((String) res);
            if (tmp != null) {
                res = tmp;
            }
        }

        return res;
    }

    @Override
    public void setIppDefaultValue(Object ippDefaultValue) throws Exception {
        this.ippDefaultValue = (type == DataType.BOOLEAN) ? getBooleanFromIndex(ippDefaultValue) : convertToType(ippDefaultValue,
                type);
    }

    @Override
    public Object getIppDefaultValue() {
        return ippDefaultValue;
    }

    public void setMinValue(Object minValue) {
        this.minValue = convertToType(minValue, type);
    }

    /**
     * Date and time editors have no implicit bound, so an unset minimum stays null for them. For
     * numeric types an unset minimum falls back to the DataType's own minimum. A matching extended
     * type replaces the result entirely, even when its minimum is null.
     */
    @Override
    public Object getMinValue(IObject obj) {
        obj = changeToRealObject(obj);
        if (((propEditor == PropertyEditor.DATE) || (propEditor == PropertyEditor.TIME)) && (minValue == null)) {
            return null;
        }
        Object res = null;
        if (minValue == null) {
            res = type.isNumber() ? type.getMinValue() : null;
        } else {
            res = minValue;
        }
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalDatatypes())) {
            Type extendedType = null;
            if (iObjectToExtendedType != null) {
                extendedType = iObjectToExtendedType.get(obj);
            }
            if (extendedType == null) {
                extendedType = findCurrentExtendedType(obj);
            }
            if (extendedType != null) {
                iObjectToExtendedType.put(obj, extendedType);
                res = extendedType.getMinValue();
            }

            return res;
        }
        return res;
    }

    public void setMaxValue(Object maxValue) {
        this.maxValue = convertToType(maxValue, type);
    }

    /**
     * Mirrors getMinValue for the upper bound, including the date/time early return and the
     * extended-type override.
     */
    @Override
    public Object getMaxValue(IObject obj) {
        obj = changeToRealObject(obj);
        if (((propEditor == PropertyEditor.DATE) || (propEditor == PropertyEditor.TIME)) && (maxValue == null)) {
            return null;
        }
        Object res = null;
        if (maxValue == null) {
            res = type.isNumber() ? type.getMaxValue() : null;
        } else {
            res = maxValue;
        }
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalDatatypes())) {
            Type extendedType = null;
            if (iObjectToExtendedType != null) {
                extendedType = iObjectToExtendedType.get(obj);
            }
            if (extendedType == null) {
                extendedType = findCurrentExtendedType(obj);
            }
            if (extendedType != null) {
                iObjectToExtendedType.put(obj, extendedType);
                res = extendedType.getMaxValue();
            }

            return res;
        }
        return res;
    }

    /**
     * Creates the Dependencies holder on first use, then hands the condition string to it.
     */
    public void setEditCondition(String editCondition) {
        if (dependencies == null) {
            dependencies = new Dependencies(this);
        }
        dependencies.addEditCondition(editCondition);
    }

    /**
     * True when there are no dependencies or Dependencies allows editing. Otherwise an ipp
     * property stored on the object under this id, if present, is cast to Boolean and can turn the
     * answer back to true. This path calls into the object, so the object must be non-null.
     */
    @Override
    public boolean isEditable(IObject obj) {
        obj = changeToRealObject(obj);
        boolean res = dependencies == null || dependencies.isEditable(obj);
        if (!res && obj.getIppProperty(id) != null) {
            res = res || (Boolean) obj.getIppProperty(id);
        }
        return res;
    }

    public void setVisibleCondition(String visibleCondition) {
        if (dependencies == null) {
            dependencies = new Dependencies(this);
        }
        dependencies.addVisibilityCondition(visibleCondition);
    }

    /**
     * Same pattern as isEditable: the Dependencies verdict first, then a Boolean ipp property
     * under this id as an override.
     */
    @Override
    public boolean isVisible(IObject obj) {
        obj = changeToRealObject(obj);
        boolean res = dependencies == null || dependencies.isVisible(obj);
        if (!res && obj.getIppProperty(id) != null) {
            res = res || (Boolean) obj.getIppProperty(id);
        }
        return res;
    }

    public void setBjeOnly(boolean flag) {
        bjeOnly = flag;
    }

    public boolean isBjeOnly() {
        return bjeOnly;
    }

    /**
     * Multi-line dump of the static settings for logging; absent allowed values print as "N/A" and
     * an absent size mutator prints as "no".
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append('\n').append('[').append(getClass().getName()).append(']').append('\n').append("ID: " + id).append('\n')
                .append("Description key: " + descriptionKey).append('\n').append("Type: " + type).append('\n')
                .append("Def val: " + defaultValue).append('\n').append("IPP def val: " + ippDefaultValue).append('\n')
                .append("Min val: " + minValue).append('\n').append("Max val: " + maxValue).append('\n')
                .append("Allowed values: " + (allowedValues == null ? "N/A" : allowedValues.toString())).append('\n')
                .append("Additional type key: " + additionalTypeLabelKey).append('\n')
                .append("Additional type value: " + additionalTypeValue).append('\n').append("Editor: " + propEditor).append('\n')
                .append("BJE only: " + bjeOnly).append('\n').append("Load on init: " + loadOnInit).append('\n')
                .append("Single: " + single).append('\n')
                .append("Size mutator: " + (sizeMutator == null ? "no" : sizeMutator.toString())).append('\n');
        return res.toString();
    }

    public void setDescriptionKey(String description) {
        this.descriptionKey = description;
    }

    /**
     * Each key is parsed once into an Expression here, so evaluation later needs no parsing. A
     * null map leaves any earlier map in place.
     */
    public void setConditionalNameKeys(HashMap<String, String> deps) {
        if (deps != null) {
            this.conditionalNameKeys = new HashMap<Expression, String>();
            for (String s : deps.keySet()) {
                Expression e = new Expression(s);
                conditionalNameKeys.put(e, deps.get(s));
            }
        }
    }

    /**
     * A condition that is true for the real object picks the key, otherwise the static key is
     * used. A result starting with '%' is swapped for its translation when one exists; if not, the
     * raw key is returned.
     */
    @Override
    public String getDescriptionKey(IObject obj) {
        obj = changeToRealObject(obj);
        String res = null;
        if ((obj != null) && (conditionalNameKeys != null)) {
            for (Expression e : conditionalNameKeys.keySet()) {
                if (e.booleanValue(obj)) {
                    res = conditionalNameKeys.get(e);
                    break;
                }
            }
        }

        if (res == null) {
            res = descriptionKey;
        }

        if ((res != null) && (res.indexOf('%') == 0)) {
            String localized = MetaDataManager.getLocalizedString(res);
            if (localized != null) {
                res = localized;
            }
        }

        return res;
    }

    @Override
    public List<Object> getAllowedValues() {
        return allowedValues;
    }

    @Override
    public List<Object> getAllowedValuesLabels() {
        return this.allowedValuesLabels;
    }

    /**
     * A non-null conditional list from Dependencies first replaces the static list. With
     * conditional data types, a matching extended type then replaces the result with its own
     * allowed values and returns at once, even if those are null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Object> getAllowedValues(IObject obj) {
        obj = changeToRealObject(obj);
        List<Object> res = allowedValues;
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalAllowedValues())) {
            List<Object> cond = (List<Object>) dependencies.getAllowedValues(obj);
            res = cond == null ? res : cond;
        }
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalDatatypes())) {
            Type extendedType = null;
            if (iObjectToExtendedType != null) {
                extendedType = iObjectToExtendedType.get(obj);
            }
            if (extendedType == null) {
                extendedType = findCurrentExtendedType(obj);
            }
            if (extendedType != null) {
                iObjectToExtendedType.put(obj, extendedType);
                res = extendedType.getAllowedValues();
            }

            return res;
        }

        return res == null ? getAllowedValues() : res;
    }

    /**
     * Only the conditional labels from Dependencies can override the static labels here; extended
     * data types play no part.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Object> getAllowedValuesLabels(IObject obj) {
        obj = changeToRealObject(obj);
        List<Object> res = allowedValuesLabels;
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalAllowedValuesLabels())) {
            List<Object> cond = (List<Object>) dependencies.getAllowedValuesLabels(obj);
            res = cond == null ? res : cond;
        }

        return res;
    }

    /**
     * Starts from the static allowed values, and a non-null conditional mutator list replaces
     * them.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Object> getMutatorValues(IObject obj) {
        obj = changeToRealObject(obj);
        List<Object> res = allowedValues;
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalMutatorValues())) {
            List<Object> cond = (List<Object>) dependencies.getMutatorValues(obj);
            res = cond == null ? res : cond;
        }

        return res;
    }

    /**
     * Single and BIT properties keep the caller's list object, which localizeValues then edits in
     * place. Other types get a new list with each element converted, e.g. INT with ["1", "2.5"]
     * stores [1, 2]. Entries starting with '%' are then translated.
     */
    public void setAllowedValues(List<Object> allowedValues) {
        if (isSingle() || type == DataType.BIT) {
            this.allowedValues = allowedValues;
        } else {
            this.allowedValues = new ArrayList<Object>();
            for (Object o : allowedValues) {
                this.allowedValues.add(convertToType(o, type));
            }
        }
        localizeValues(this.allowedValues);
    }

    public void setAllowedValuesLabels(List<String> labelKeys) {
        // The keys are copied into a new list, so translating them in place does not touch the
        // caller's list.
        allowedValuesLabels = new ArrayList<Object>(labelKeys);
        localizeValues(allowedValuesLabels);
    }

    /**
     * The stored key is kept untranslated; translation of a '%' key happens on each read.
     */
    public String getAdditionalTypeLabelKey() {
        String res = this.additionalTypeLabelKey;
        if ((res != null) && (res.length() > 0) && (res.indexOf('%') == 0)) {
            String localized = MetaDataManager.getLocalizedString(res);
            if (localized != null) {
                res = localized;
            }
        }
        return res;
    }

    public void setAdditionalTypeLabelKey(String string) {
        this.additionalTypeLabelKey = string;
    }

    public Object getAdditionalTypeValue() {
        return additionalTypeValue;
    }

    public void setAdditionalTypeValue(Object value) {
        this.additionalTypeValue = convertToType(value, type);
    }

    /**
     * Both the label key and the value must be set for the property to count as having an
     * additional type.
     */
    public boolean isMultiType() {
        return (this.additionalTypeLabelKey != null) && (this.additionalTypeValue != null);
    }

    /**
     * The extended type's editor wins only when it defines one, so a conditional type without an
     * editor keeps the static editor.
     */
    @Override
    public PropertyEditor getEditorType(IObject obj) {
        if (obj != null) {
            obj = changeToRealObject(obj);
        }
        PropertyEditor res = propEditor;
        if ((obj != null) && (dependencies != null) && (dependencies.hasConditionalDatatypes())) {
            Type extendedType = null;
            if (iObjectToExtendedType != null) {
                extendedType = iObjectToExtendedType.get(obj);
            }
            if (extendedType == null) {
                extendedType = findCurrentExtendedType(obj);
            }
            if (extendedType != null) {
                iObjectToExtendedType.put(obj, extendedType);
                res = extendedType.getEditorType() == null ? res : extendedType.getEditorType();
            }

            return res;
        }

        return res;
    }

    /**
     * Separators hold no value, so they are excluded from loading on init.
     */
    @Override
    public void setPropertyEditor(PropertyEditor editor) {
        this.propEditor = editor;
        if (editor == PropertyEditor.SEPARATOR) {
            this.loadOnInit = false;
        }
    }

    /**
     * Localized properties take their text from the CPResourceManager of the enclosing panel, with
     * defaultLocalizationValue when no text is stored. Otherwise the value is read along the split
     * id: for a panel, the first segment selects the node; for other objects, their own node is
     * used. The walk then starts at segment index 1.
     */
    @Override
    public Object getCurrentValue(IObject obj) {
        obj = changeToRealObject(obj);
        if (localized) {
            CPResourceManager locMan = getResourceManager(obj);
            String tmp = locMan.get(obj, this);
            return tmp == null ? defaultLocalizationValue : tmp;
        }

        splitId = splitId == null ? id.split("\\.") : splitId;
        Object res = null;
        if (obj != null) {
            res = Expression.extractValue(splitId, (obj.getType() == IObject.Type.PANEL ? ((IPanel) obj)
                    .getNode(splitId[0]) : obj.getNode()), 1);
        }

        // No stored value falls back to the default. A default containing "${" anywhere is
        // resolved as an expression against the object.
        if (res == null) {
            Object defaultValue = getDefaultValue(obj);
            if ((defaultValue instanceof String) && (((String) defaultValue).indexOf("${") >= 0)) {
                res = Expression.resolve((String) defaultValue, obj);
            } else {
                res = defaultValue;
            }
        }

        // Booleans are turned into presentation form: BIT becomes "1" or "0", and a single BOOLEAN
        // becomes byte 2 or 1. getType(obj) just above fills the extended-type cache when a type
        // matches, which is what the lookup below reads.
        if ((res != null) && (res instanceof Boolean)) {
            DataType type = getType(obj);
            if (type == DataType.BIT) {
                Boolean boolRes = (Boolean) res;
                res = boolRes ? "1" : "0";
            }

            if (type == DataType.BOOLEAN) {
                Boolean boolRes = (Boolean) res;
                Type extendedType = null;
                if (iObjectToExtendedType != null) {
                    extendedType = iObjectToExtendedType.get(obj);
                }
                // The extended type's single flag applies only when it declares that it overrides;
                // otherwise this descriptor's own flag decides.
                boolean single = (extendedType != null) && extendedType.isOverridingSingle() ? extendedType.isSingle()
                        : this.single;
                if (single) {
                    res = (byte) (boolRes ? 2 : 1);
                }
            }
        }

        return res;
    }

    @Override
    public void setValue(IObject obj, Object value) {
        setValue(obj, value, null);
    }

    /**
     * The operation runs inside a forward batch, and finally closes the batch even if execute
     * throws. oldValue is null from the public overload; valueChanged passes the previous value
     * when the type changes.
     */
    private void setValue(IObject obj, Object value, Object oldValue) {
        obj = changeToRealObject(obj);
        DoManager.getInstance().startForwardBatch();
        PDSetValueOperation operation = new PDSetValueOperation(Messages.getString("PropertyDescriptorImpl.setValueOp"),
                this, obj, value, oldValue);
        try {
            DoManager.getInstance().execute(operation);
        } finally {
            DoManager.getInstance().stopForwardBatch();
        }
    }

    /**
     * A localized property is never loaded on init, whatever flag is passed.
     */
    public void setLoadOnInit(boolean load) {
        this.loadOnInit = localized ? false : load;
    }

    public boolean isLoadableOnInit() {
        return loadOnInit;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSizeMutator(SizeMutator m) {
        this.sizeMutator = m;
    }

    public SizeMutator getSizeMutator() {
        return sizeMutator;
    }

    /**
     * Installs a new, empty cache map, so any types cached earlier are dropped along with the old
     * map.
     */
    public void setDataTypes(Map<Type, String> m) {
        if (dependencies == null) {
            dependencies = new Dependencies(this);
        }
        this.iObjectToExtendedType = new WeakHashMap<IObject, Type>();
        dependencies.addDataTypeConditions(m);
    }

    /**
     * Turns user text into a value of the property's type, or null when it is invalid or out of
     * range. Numbers are first parsed widely to compare with the bounds: DOUBLE for float and
     * double, LONG for long, and UINT, a long, for the rest. Example: INT with bounds 0 to 100
     * gives null for "150" and 42 for "42".
     */
    @Override
    public Object getValidValue(IObject obj, String text) {
        obj = changeToRealObject(obj);
        if (localized) {
            CPResourceManager locMan = getResourceManager(obj);
            String tmp = locMan.get(obj, this);
            return tmp == null ? defaultLocalizationValue : tmp;
        }

        Object res = null;
        // The extended type is only looked up when setDataTypes created the cache map; it is not
        // cached from here.
        Type extendedDataType = iObjectToExtendedType == null ? null : findCurrentExtendedType(obj);
        DataType type = getType(obj);
        if (type == DataType.STRING) {
            res = extendedDataType != null && !extendedDataType.isInRange(text) ? null : text;
        } else if (type == DataType.BOOLEAN) {
            res = convertToType(text, type);
        } else if (type == DataType.BIT) {
            res = convertBitToBoolean(text, false);
        } else {
            Number maxTypeValue = null;
            try {
                maxTypeValue = (Number) convertToType(
                        text,
                        type == DataType.FLOAT || type == DataType.DOUBLE ? DataType.DOUBLE
                                : type == DataType.LONG ? DataType.LONG : DataType.UINT);
            } catch (Exception exc) {
                // Text that does not parse as a number is rejected as invalid rather than
                // throwing.
                return null;
            }
            Object minValue = getMinValue(obj);
            Object maxValue = getMaxValue(obj);

            if (extendedDataType != null) {
                // With an extended type, its own range check decides and its own type does the
                // final conversion.
                res = extendedDataType.isInRange(maxTypeValue) ? convertToType(text, extendedDataType.getType()) : null;
            } else {
                if (((minValue == null) || (((Number) minValue).doubleValue() <= maxTypeValue.doubleValue()))
                        && ((maxValue == null) || (((Number) maxValue).doubleValue() >= maxTypeValue.doubleValue()))) {
                    // The final conversion uses the static type field, not the per-object type
                    // read above.
                    res = convertToType(text, this.type);
                }
            }
        }

        return res;
    }

    /**
     * A plain descriptor is never numbered: it reports no sub-properties and zero numbered nodes,
     * and it refuses deletion.
     */
    @Override
    public boolean isNumberedNode() {
        return false;
    }

    /**
     * Plain descriptors take no sub-properties, so every call is rejected with an exception.
     */
    public void setSubProperties(List<PropertyDescriptor> l) {
        throw new UnsupportedOperationException("Not support for : " + getClass());
    }

    @Override
    public List<PropertyDescriptor> getSubProperties(int index) {
        return null;
    }

    public void setNumberedParent(PropertyDescriptor numberedParent) {
        this.numberedParent = numberedParent;
    }

    @Override
    public PropertyDescriptor getNumberedParent() {
        return numberedParent;
    }

    @Override
    public int getNumberedNodesCount(IObject obj) {
        return 0;
    }

    @Override
    public boolean deleteNumberedNode(IObject obj, int index) {
        return false;
    }

    @Override
    public PropertyDescriptor getHelper() {
        return helper;
    }

    /**
     * The argument must be a HelperPropertyDescriptor, or the cast throws. The helper gets a
     * back-link to this descriptor through its main field.
     */
    public void setHelper(PropertyDescriptor helper) {
        this.helper = (HelperPropertyDescriptor) helper;
        this.helper.main = this;
    }

    @Override
    public void addListener(DependencyHolder listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<DependencyHolder>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Handles a change in the holder p for object o. A GUI dependency that hides the property or
     * makes it read-only clears the value. With storeAlways, a GUI dependency rewrites the current
     * value. A type dependency switches to the new extended type's default.
     */
    @Override
    public void valueChanged(IObject o, DependencyHolder p) {
        o = changeToRealObject(o);
        // Objects whose node does not match the first id segment are not affected by this
        // property.
        if (!isCompatibleObject(o)) {
            return;
        }

        // The value is cleared through an undoable operation and the cached type is dropped, so
        // the next read evaluates the type again.
        if ((dependencies != null) && dependencies.hasGUIDependency(p) && (!isVisible(o) || !isEditable(o))) {
            setValue(o, null);
            if (iObjectToExtendedType != null) {
                iObjectToExtendedType.remove(o);
            }
            return;
        }

        // storeAlways writes back the current value, which may be the default, so that it is
        // explicitly stored.
        if ((dependencies != null) && dependencies.hasGUIDependency(p) && isVisible(o) && isEditable(o) && storeAlways) {
            Object value = getCurrentValue(o);
            setValue(o, value);
        }

        if ((dependencies != null) && dependencies.hasTypeDependency(p)) {
            Type oldExtType = iObjectToExtendedType.remove(o);
            Type extType = findCurrentExtendedType(o);

            // Types are compared by reference; when the same Type instance is still current, the
            // stored value is left alone.
            boolean typeChanged = extType != oldExtType;
            if (!typeChanged) {
                return;
            }
            if (extType != null) {
                iObjectToExtendedType.put(o, extType);
            }

            splitId = splitId == null ? id.split("\\.") : splitId;
            Object oldValue = Expression.extractValue(splitId,
                    (o.getType() == IObject.Type.PANEL ? ((IPanel) o).getNode(splitId[0]) : o.getNode()), 1);
            // With no stored value, the old type's default stands in as the previous value handed
            // to the operation.
            if (oldValue == null) {
                oldValue = (oldExtType == null ? null : oldExtType.getDefaultValue());
            }

            // When no type matches, the value is left unchanged, and a warning is logged only if
            // the property is still visible or editable.
            if (extType == null) {
                if (isVisible(o) || isEditable(o)) {
                    Activator.log(IStatus.WARNING, "Could not find extended type for property: " + id + " dependecy: " + p, null);
                }

            } else {
                Object currentValue = extType.getDefaultValue();
                setValue(o, currentValue, oldValue);
            }
        }
    }

    /**
     * Panels match when any PanelConfiguration name equals the first id segment. Other objects
     * match when their node name equals it, e.g. id "X.Y" matches an object whose node is named
     * "X".
     */
    public boolean isCompatibleObject(IObject obj) {
        boolean ok = false;

        splitId = splitId == null ? id.split("\\.") : splitId;
        if (obj.getType() == IObject.Type.PANEL) {
            for (PanelConfiguration cfg : PanelConfiguration.values()) {
                if ((cfg.getName() != null) && (cfg.getName().equals(splitId[0]))) {
                    ok = true;
                    break;
                }
            }

            return ok;
        }

        String objCfg = obj.getNode().getName();

        ok = splitId[0].equals(objCfg);
        return ok;
    }

    /**
     * Uses the cached type or evaluates Dependencies, but unlike the value getters it does not
     * store a freshly found type.
     */
    @Override
    public Type getExtendedType(IObject obj) {
        obj = changeToRealObject(obj);
        Type extendedType = null;
        if (iObjectToExtendedType != null) {
            extendedType = iObjectToExtendedType.get(obj);
        }
        if (extendedType == null) {
            extendedType = findCurrentExtendedType(obj);
        }

        return extendedType;
    }

    /**
     * Works in place, so the list must be mutable. Only Strings starting with '%' that have a
     * translation are replaced.
     */
    static void localizeValues(List<Object> values) {
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                Object o = values.get(i);
                if (o instanceof String) {
                    String tmp = (String) o;
                    // The empty-string branch keeps charAt(0) from being called on an empty
                    // string.
                    if (tmp.length() == 0) {
                        values.set(i, tmp);
                    } else if (tmp.charAt(0) == '%') {
                        tmp = MetaDataManager.getLocalizedString(tmp);
                        if (tmp != null) {
                            values.set(i, tmp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a default localization key and value from the id unless both were already set, e.g. by
     * setDefaultLocalizationLine. It also turns off loading on init.
     */
    public void setLocalized(boolean localized) {
        this.localized = localized;
        if (defaultLocalizationKey == null || defaultLocalizationValue == null) {
            if (id.indexOf("HEADLINE") != -1) {
                defaultLocalizationKey = DEFAULT_HEADLINE_KEY;
                defaultLocalizationValue = DEFAULT_HEADLINE_STRING;
            } else if (id.indexOf("TITLE") != -1) {
                defaultLocalizationKey = DEFAULT_TITLE_KEY;
                defaultLocalizationValue = DEFAULT_TITLE_STRING;
            } else {
                defaultLocalizationKey = DEFAULT_KEY;
                defaultLocalizationValue = DEFAULT_STRING;
            }
        }

        this.loadOnInit = false;
    }

    @Override
    public boolean isLocalized() {
        return localized;
    }

    /**
     * The line is split at its first '=' and both sides are trimmed, e.g. " K = V=W " gives key
     * "K" and value "V=W". A line with no '=' changes nothing.
     */
    public void setDefaultLocalizationLine(String line) {
        int sep = line.indexOf('=');
        if (sep != -1) {
            this.defaultLocalizationKey = line.substring(0, sep).trim();
            this.defaultLocalizationValue = line.substring(sep + 1, line.length()).trim();
        }
    }

    public String getDefaultLocalizationKey() {
        return defaultLocalizationKey;
    }

    public String getDefaultLocalizationValue() {
        return defaultLocalizationValue;
    }

    @Override
    public TimeFormat getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(TimeFormat format) {
        this.timeFormat = format;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public void setStoreAlways(boolean storeAlways) {
        this.storeAlways = storeAlways;
    }

    /**
     * The lists are translated in place before Dependencies receives them; a null map is still
     * passed on.
     */
    public void setConditionalAllowedValues(Map<String, List<Object>> condAllowedValues) {
        if (dependencies == null) {
            dependencies = new Dependencies(this);
        }

        if (condAllowedValues != null) {
            for (List<Object> valList : condAllowedValues.values()) {
                localizeValues(valList);
            }
        }
        dependencies.setConditionalAllowedValues(condAllowedValues);
    }

    public void setConditionalAllowedValuesLabels(Map<String, List<Object>> condAllowedValuesLabels) {
        if (dependencies == null) {
            dependencies = new Dependencies(this);
        }

        if (condAllowedValuesLabels != null) {
            for (List<Object> valList : condAllowedValuesLabels.values()) {
                localizeValues(valList);
            }
        }
        dependencies.setConditionalAllowedValuesLables(condAllowedValuesLabels);
    }

    public void setConditionalMutatorValues(Map<String, List<Object>> condMutatorValues) {
        if (dependencies == null) {
            dependencies = new Dependencies(this);
        }

        if (condMutatorValues != null) {
            for (List<Object> valList : condMutatorValues.values()) {
                localizeValues(valList);
            }
        }
        dependencies.setConditionalMutatorValues(condMutatorValues);
    }

    public void setSingleOffset(int offset) {
        this.singleOffset = offset;
    }

    public int getSingleOffset() {
        return singleOffset;
    }

    public boolean isGuiMutator() {
        return guiMutator;
    }

    public void setGuiMutator(boolean guiMutator) {
        this.guiMutator = guiMutator;
    }

    /**
     * Evaluates the conditions each time it is called; the callers handle caching.
     */
    private Type findCurrentExtendedType(IObject obj) {
        return dependencies == null ? null : dependencies.getDataType(obj);
    }

    /**
     * Non-wrapper objects, including null, are returned unchanged.
     */
    static IObject changeToRealObject(IObject obj) {
        if (obj instanceof IWrapper) {
            return ((IWrapper) obj).getRealObject();
        }
        return obj;
    }

    /**
     * Only String input for non-STRING types is converted; any other value is returned unchanged.
     * The integer kinds parse through Double and truncate, so INT turns "3.9" into 3, and BYTE
     * narrows "200" to -56. LONG uses Long.valueOf, so "3.5" throws NumberFormatException. BOOLEAN
     * gives true only for "true", ignoring case.
     */
    public static Object convertToType(Object value, DataType type) {
        if ((value != null) && (value.getClass() == String.class) && (type != DataType.STRING)) {
            switch (type) {
            case BIT:
                value = convertBitToBoolean((String) value, true);
                break;
            case BYTE:
                value = Double.valueOf((String) value).byteValue();
                break;
            case USHORT:
            case SHORT:
            case UBYTE:
            case INT:
                value = Double.valueOf((String) value).intValue();
                break;
            case UINT:
                value = Double.valueOf((String) value).longValue();
                break;
            case FLOAT:
            case DOUBLE:
                value = Double.parseDouble((String) value);
                break;
            case LONG:
                value = Long.valueOf((String) value);
                break;
            case BOOLEAN:
                value = Boolean.valueOf((String) value);
                break;
            default:
                // do nothing
                break;
            }
        }

        return value;
    }

    /**
     * Walks the children by name one segment at a time, starting from the panel node named by the
     * first segment or from the object's own node. The result is null as soon as a segment has no
     * matching child.
     */
    public static ConfigNode findConfigNode(IObject obj, String path) {
        String[] split = path.split("\\.");

        ConfigNode container = obj instanceof IPanel ? ((IPanel) obj).getNode(split[0]) : obj.getNode();
        int i = 1;
        outer: while (i < split.length) {
            int numChildren = container.getChildrenCount();
            for (int j = 0; j < numChildren; j++) {
                ConfigNode tmp = container.getChildAt(j);
                if (split[i].equals(tmp.getName())) {
                    container = tmp;
                    ++i;
                    continue outer;
                }
            }

            container = null;
            break;
        }

        return container;
    }

    /**
     * "1" gives TRUE and "0" gives FALSE. Other integers give FALSE when returnFalseOnError is set
     * and null otherwise. Non-numeric text gives null without that flag, and otherwise goes
     * through Boolean.valueOf, e.g. "true" gives TRUE.
     */
    static Boolean convertBitToBoolean(String value, boolean returnFalseOnError) {
        int number = -1;
        try {
            number = Integer.parseInt(value);
        } catch (Exception e) {
            if (!returnFalseOnError) {
                return null;
            }
        }

        Boolean res = null;
        // -1 doubles as the not-parsed marker, so the text "-1" also goes through Boolean.valueOf
        // and yields FALSE.
        if (number == -1) {
            res = Boolean.valueOf(value);
        } else {
            res = number == 1 ? Boolean.TRUE : (number == 0 || returnFalseOnError ? Boolean.FALSE : null);
        }

        return res;
    }

    /**
     * Index form maps 1 to false and 2 to true; anything else goes through convertToType, e.g.
     * "true" gives true and a Boolean is returned unchanged. A null value throws on toString.
     */
    static Boolean getBooleanFromIndex(Object value) {
        String possibleIndexString = value.toString();
        Boolean res = null;

        int index = -1;
        try {
            index = Integer.parseInt(possibleIndexString);
        } catch (NumberFormatException exc) {
            // Ignore
        }

        switch (index) {
        case 1:
            res = false;
            break;
        case 2:
            res = true;
            break;
        default:
            res = (Boolean) convertToType(value, DataType.BOOLEAN);
        }

        return res;
    }

    /**
     * Climbs parents until it reaches a panel or the top object, and passes null to getInstance
     * when no panel is found.
     */
    static CPResourceManager getResourceManager(IObject obj) {
        IObject root = obj;
        while (root.getParent() != null && !(root instanceof IPanel)) {
            root = root.getParent();
        }

        return CPResourceManager.getInstance(root instanceof IPanel ? (IPanel) root : null);
    }

    public void setReleaseVersion(int releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    public int getReleaseVersion() {
        return releaseVersion;
    }

    public boolean resetWithDefault() {
        return resetWithDefault;
    }

    public void setResetWithDefault(boolean flag) {
        resetWithDefault = flag;
    }

    @Override
    public int getCharsLength() {
        return charsLen;
    }

    @Override
    public void setCharsLength(int chars) {
        // Zero and negative lengths are stored as -1.
        this.charsLen = chars > 0 ? chars : -1;
    }

    /**
     * The object is not unwrapped here, so callers must pass the real object used as the cache
     * key.
     */
    @Override
    public void clearCache(IObject obj) {
        if (iObjectToExtendedType != null) {
            iObjectToExtendedType.remove(obj);
        }
    }

    public boolean getHideInvisible() {
        return hideInvisible;
    }

    public void setHideInvisible(boolean hideInvisible) {
        this.hideInvisible = hideInvisible;
    }

    @Override
    public void setIgnoreState(boolean ignoreState) {
        this.ignoreState = ignoreState;
    }

    /**
     * The same flag applies to every object; the argument is not consulted.
     */
    @Override
    public boolean isIgnoreState(IObject obj) {
        return this.ignoreState;
    }

    /**
     * Always false; setCreateTab below accepts a flag but stores nothing.
     */
    @Override
    public boolean getCreateTab() {
        return false;
    }

    public void setCreateTab(boolean createTab) {

    }

    public NumberedPropertyDescriptor getNumberedHelper() {
        return numberedHelper;
    }

    public void setNumberedHelper(NumberedPropertyDescriptor numberedHelper) {
        this.numberedHelper = numberedHelper;
    }

    public String getNumberedHelperProperty() {
        return numberedHelperProperty;
    }

    public void setNumberedHelperProperty(String numberedHelperProperty) {
        this.numberedHelperProperty = numberedHelperProperty;
    }
}
