/*
 * Builds and restores step switch operations. A static block registers the property metadata once.
 * Constructors seed default icon values. The three loaders (project archive, template archive and
 * clipboard file) each read a saved configuration, take its step type and pass it to newOfStepType
 * to pick the concrete subclass. The archive and clipboard loaders first ask
 * getSavedCrossReference, which can return an object shared through the active project's
 * cross-reference map instead of a new one. The remaining methods answer layout, width, naming and
 * per-button icon queries from the registered descriptors, and the step type fixed at construction
 * drives the width and display name.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.BoardUtil;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.operations.OperationWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

/**
 * Abstract base for the step switches. The concrete class is chosen by the step type byte stored
 * under PB_STEP_TYPE: 1 builds StepSwitch1, 2 builds StepSwitch2 and 3 builds StepSwitch3. The loaders reject or skip
 * any other value.
 */
public abstract class StepSwitch extends BasicOperation
{
    /**
     * Key of the metadata group registered in the static block; it is also the prefix of the
     * message key built in getDisplayableOperationName.
     */
    private static final String GENERIC_ID = "StepSwitch";
    /**
     * Step type used by the no-argument constructor.
     */
    private static final Byte DEFAULT_STEP_TYPE = Byte.valueOf((byte) 1);
    /**
     * Full descriptor id; saved configurations store the value under the part after the first dot,
     * "PB_STEP_TYPE".
     */
    protected static final String STEP_TYPE_PD = "CP-STEPSWITCH.PB_STEP_TYPE";
    protected static final String GENERAL_ICON_STATE1_PD = "BUTTON_ICON_OFF";
    private static final String GENERAL_ICON_STATE2_PD = "BUTTON_ICON_ON";
    private static final String GENERAL_ICON_UP_PD = "BUTTON_ICON_UP";
    private static final String GENERAL_ICON_DOWN_PD = "BUTTON_ICON_DOWN";

    //PDs that need their GUI structures mutated if certain values change.
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

    /**
     * Runs once when the class is loaded, so every instance and subclass sees the same metadata
     * group.
     */
    static
    {
        // Loads the descriptor definitions from the XML file and their localized texts from the
        // properties file for the current language.
        MetaDataManager.load(
                GENERIC_ID,
                StepSwitch.class.getResourceAsStream(
                        "/com/zennotec/ipp/impl/objects/operations/StepSwitch_properties.xml"
                ),
                StepSwitch.class.getResourceAsStream(
                        "/com/zennotec/ipp/impl/objects/operations/StepSwitch_"
                                + MetaDataManager.getLocalizationLanguage()
                                + ".properties"
                )
        );

        // Must run after the load above, because it reads the group that the load registers under
        // GENERIC_ID.
        fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
    }

    /**
     * Assigned only in the constructor; getWidth and getDisplayableOperationName read it.
     */
    private Byte stepType;

    public StepSwitch() throws IPPObjectOperationException
    {
        this(null, -1, true, DEFAULT_STEP_TYPE);
    }

    /**
     * The descriptor writes are bracketed by stopAddToHistoryState and startAddToHistoryState so
     * the defaults are not recorded as undo steps. The value format property is set after history
     * is resumed.
     */
    public StepSwitch(IGenericContainer parent, int id, boolean libraryTemplate, Byte step_type) throws IPPObjectOperationException
    {
        super(parent, id, -1, libraryTemplate);
        this.stepType = step_type;

        //need to set the step_type property
        DoManager.getInstance().stopAddToHistoryState();
        PropertyDescriptor step = (PropertyDescriptor) MetaDataManager.get(STEP_TYPE_PD);
        // Writes the step type into the object's properties so that a saved configuration carries
        // PB_STEP_TYPE for the loaders to read back.
        step.setValue(this, step_type);

        //set a default value for bubble 1 button 2
        PropertyDescriptor state2 = (PropertyDescriptor) MetaDataManager.get(getID(GENERAL_ICON_STATE2_PD));
        // The values "080/0", "050" and "051" match the images that getDefaultButtonImage returns
        // for buttons 2, 3 and 1.
        state2.setValue(this, "080/0");

        //make sure we don't add incr/decr icons to history
        PropertyDescriptor incr = (PropertyDescriptor) MetaDataManager.get("CP-STEPSWITCH.BUTTON_ICON_UP");
        incr.setValue(this, "050");

        PropertyDescriptor decr = (PropertyDescriptor) MetaDataManager.get("CP-STEPSWITCH.BUTTON_ICON_DOWN");
        decr.setValue(this, "051");
        DoManager.getInstance().startAddToHistoryState();

        setProperty("$DP1_VALUE_FORMAT", Byte.valueOf((byte) 1));
    }

    /**
     * cfgName is used by load to build the archive entry path, and genericId is used to build the
     * display name.
     */
    protected void init()
    {
        pkgPath = "/com/zennotec/ipp/impl/objects/operations";
        genericId = GENERIC_ID;
        subType = OperationConstants.GROUP_STEP_SWITCH;
        nameKey = "HEADLINE_TEXT";
        cfgName = "CP-STEPSWITCH";
    }


    /**
     * @return a new step switch of the saved step type, or null for a type other than 1, 2 or 3
     */
    private static StepSwitch newOfStepType(byte stepType) throws IPPObjectOperationException
    {
        // Each branch uses the subclass's no-argument constructor, so the result has no parent,
        // has id -1 and is a library template until the caller overwrites its ids and
        // configuration.
        if (stepType == StepSwitch1.STEP_TYPE.byteValue())
        {
            return new StepSwitch1();
        }
        if (stepType == StepSwitch2.STEP_TYPE.byteValue())
        {
            return new StepSwitch2();
        }
        if (stepType == StepSwitch3.STEP_TYPE.byteValue())
        {
            return new StepSwitch3();
        }
        return null;
    }

    /**
     * Restores one step switch from a project archive. A cross reference found by
     * getSavedCrossReference is returned as is. Otherwise a new subclass instance gets a fresh
     * instance id, the parsed configuration, the saved IPP_UID if present, and its resources from
     * the panel.
     */
    public IObject load(
            IPanel panel, java.util.zip.ZipFile file, int id, Properties ippProps
    ) throws IllegalArgumentException, IOException
    {
        // For example, id 12 reads "configuration/multiples/CP-STEPSWITCH/12.xml".
        java.util.zip.ZipEntry entry = file.getEntry("configuration/multiples/" + cfgName + '/' + id + ".xml");

        // Yields "PB_STEP_TYPE", the key under which the configuration stores the step type.
        String resTypeProp = STEP_TYPE_PD.substring(STEP_TYPE_PD.indexOf(".") + 1, STEP_TYPE_PD.length());
        ConfigNode resCfg = ConfigNode.fromXML(file.getInputStream(entry));
        Byte resStepTypeWrapper = (Byte) resCfg.getProperty(resTypeProp);
        // A configuration without a step type falls back to the descriptor's default value.
        if (resStepTypeWrapper == null)
        {
            resStepTypeWrapper = (Byte) ((PropertyDescriptor)
                    MetaDataManager.get(STEP_TYPE_PD)).getDefaultValue(this);
        }
        byte resStepType = resStepTypeWrapper.byteValue();

        // During a panel download the saved index is shifted by BoardUtil.crossReferenceCount,
        // e.g. stored 2 with a count of 5 becomes 7. This must happen before
        // getSavedCrossReference reads CROSS_REFERENCE.
        if (CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD)
        {
            if (resCfg.getProperty("CROSS_REFERENCE") != null)
            {
                resCfg.setProperty(
                        "CROSS_REFERENCE",
                        (Integer) (resCfg.getProperty("CROSS_REFERENCE")) +
                                BoardUtil.crossReferenceCount);
            }
        }

        // A non-null result skips creating a new object and loading its resources.
        IObject res = getSavedCrossReference(
                this.configuration.getName(), panel, id, ippProps, resCfg, resStepType);
        if (res == null)
        {
            try
            {
                res = newOfStepType(resStepType);
                if (res == null)
                {
                    // A step type other than 1, 2 or 3 aborts the load. The message names the
                    // property, its value and the archive entry.
                    throw new IllegalArgumentException(
                            "Illegal value "
                                    + resTypeProp
                                    + '='
                                    + resStepType
                                    + " in "
                                    + entry.getName());
                }
            }
            catch (IPPObjectOperationException e)
            {
                // The error is logged rather than thrown; an IllegalArgumentException for an
                // unknown type still propagates.
                Util.log(IStatus.ERROR, "Error loading template for stepswitch", e);
            }

            ((StepSwitch) res).instanceId = IObjectManager.getInstance().getNextID(res, id);
            ((StepSwitch) res).configuration = resCfg;
            if (resCfg != null)
            {
                //Keep the original ID
                Integer uid = (Integer) resCfg.getProperty("IPP_UID");
                if (uid != null)
                {
                    ((StepSwitch) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
                }
            }

            ((StepSwitch) res).loadResources(panel);

        }
        //Set the is_root property to true if it does not exist
        Object isRootProperty = res.getProperty("IS_ROOT");
        // Applies to cross-referenced results as well as new objects; an existing IS_ROOT value is
        // left unchanged.
        if (isRootProperty == null)
        {
            res.setProperty("IS_ROOT", true);
        }
        return res;
    }

    /**
     * Finds the cross-reference index of a saved object and resolves it through the active
     * project's map. The first load for an index creates and registers the real object; later
     * loads get an OperationWrapper around that same object. Returns null when the object is not a
     * cross reference.
     */
    private IObject getSavedCrossReference(String type, IPanel panel, int id, Properties ippProps, ConfigNode resCfg, byte resStepType) throws IOException
    {
        int crossRefIndex = -1;
        IObject res = null;

        // An index stored in the configuration takes precedence over the ippProps list.
        if (resCfg.getProperty("CROSS_REFERENCE") != null)
        {
            crossRefIndex = (Integer) resCfg.getProperty("CROSS_REFERENCE");
        }
        else
        {
            // Without properties there is no list to search, as in loadFromClipboard.
            if (ippProps == null)
                return null;
            //first obtain the cross references
            String crossReferences = ippProps.getProperty("cross.references");
            if (crossReferences != null)
            {
                String searchPattern = type + "=";
                // Quick check before tokenizing the comma-separated list.
                if (crossReferences.contains(searchPattern))
                {
                    StringTokenizer tokenizer = new StringTokenizer(crossReferences, ",");
                    while (tokenizer.hasMoreTokens())
                    {
                        String crossReference = tokenizer.nextToken();
                        if (crossReference.startsWith(searchPattern))
                        {
                            // A token has the form type=id;index. For example, "T=7;3" with type
                            // "T" and id 7 gives an index of 3. If several tokens match, the last
                            // one wins.
                            if (id == Integer.valueOf(crossReference.substring(
                                    (crossReference.indexOf(type) + type.length() + 1),
                                    (crossReference.indexOf(";")))))
                            {
                                crossRefIndex = Integer.valueOf(crossReference.substring(
                                        (crossReference.indexOf(";") + 1),
                                        (crossReference.length())));
                            }
                        }
                    }
                }
            }
        }

        // -1 means no index was found in either source.
        if (crossRefIndex != -1)
        {// It is a cross reference
            Project active = Project.getActiveProject();
            Map<Integer, List<IObject>> map = active.getCrossReferences();
            // No live object exists yet for this index, so this load creates the shared one.
            if (map.get(crossRefIndex) == null || map.get(crossRefIndex).isEmpty())
            {
                try
                {
                    // A construction failure leaves res null and is reported below as an illegal
                    // step type, using the full descriptor id in the message.
                    res = newOfStepType(resStepType);
                }
                catch (IPPObjectOperationException e)
                {
                    //ignore
                }
                if (res == null)
                {
                    throw new IllegalArgumentException(
                            "Illegal value " + STEP_TYPE_PD + '=' + resStepType);
                }
                ((StepSwitch) res).instanceId = IObjectManager.getInstance().getNextID(res, id);
                ((StepSwitch) res).configuration = resCfg;
                Integer uid = (Integer) resCfg.getProperty("IPP_UID");
                if (uid != null)
                {
                    ((StepSwitch) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
                }
                ((StepSwitch) res).crossReference = true;
                ((StepSwitch) res).loadResources(panel);
                // The new object becomes the first entry of its index's list; later loads wrap it.
                List<IObject> newCrossRefList = new ArrayList<IObject>();
                newCrossRefList.add(res);
                map.put(crossRefIndex, newCrossRefList);
            }
            else
            {
                // The first entry of the list is unwrapped so the new wrapper always wraps the
                // real StepSwitch, never another wrapper.
                IObject temp = map.get(crossRefIndex).get(0);
                temp = (temp instanceof IWrapper) ? ((IWrapper) temp).getRealObject() : temp;
                res = new OperationWrapper((StepSwitch) temp);
                // Registers the wrapper with the project as another cross reference.
                active.addCrossReference(res);
            }
        }
        return res;
    }

    /**
     * Load an object configuration from a template
     *
     * @param file template file
     * @return the new object (not associated with any IPanel)
     */
    public IObject loadFromTemplate(File file) throws IllegalArgumentException
    {
        // Held outside the try so that finally can close the archive on every exit, including an
        // IllegalArgumentException.
        ZipFile zip = null;
        try
        {
            //We need to determine the subtype of this file
            String resTypeProp = STEP_TYPE_PD.substring(STEP_TYPE_PD.indexOf(".") + 1, STEP_TYPE_PD.length());

            zip = new ZipFile(file);
            // The configuration entry has the same name as the template file; the localization
            // entry adds "_props".
            ZipEntry configEntry = zip.getEntry(file.getName());
            // Unlike load, no cross-reference lookup is done; a template always yields a new
            // object.
            ConfigNode resCfg = ConfigNode.fromXML(zip.getInputStream(configEntry));
            Byte resStepTypeWrapper = (Byte) resCfg.getProperty(resTypeProp);
            if (resStepTypeWrapper == null)
            {
                resStepTypeWrapper = (Byte) ((PropertyDescriptor)
                        MetaDataManager.get(STEP_TYPE_PD)).getDefaultValue(this);
            }
            byte resStepType = resStepTypeWrapper.byteValue();

            IObject res = newOfStepType(resStepType);
            if (res == null)
            {
                throw new IllegalArgumentException(
                        "Illegal value " + resTypeProp + '=' + resStepType + " in " + file.getName());
            }

            //Copy the cfg node
            ((StepSwitch) res).configuration = new ConfigNode();
            Util.copyConfigNode(resCfg, ((StepSwitch) res).getNode());

            //Load localization table
            ZipEntry propsEntry = zip.getEntry(file.getName() + "_props");
            Util.loadLocalizationProps(res, zip.getInputStream(propsEntry));

            ((StepSwitch) res).template = true;

            // Resources are extracted from the archive only when this class has a descriptor
            // group.
            PropertyDescriptorGroup root = getPropertyDescriptors();
            if (root != null)
            {
                BasicOperation.extractAndRegisterResources(((StepSwitch) res), zip, root, null);
            }

            zip.close();

            // Mark project dirty
            Project.getActiveProject().setDirty(true);

            return res;
        }
        catch (IOException e)
        {
            // IO and construction errors are logged, and the method then returns null.
            Util.log(IStatus.ERROR, "Error loading template for StepSwitch", e);
        }
        catch (IPPObjectOperationException e)
        {
            Util.log(IStatus.ERROR, "Error loading template for StepSwitch", e);
        }
        finally
        {
            if (zip != null)
            {
                try
                {
                    zip.close();
                }
                catch (IOException e)
                {
                    //ignore
                }
            }
        }
        return null;
    }

    /**
     * Restores a step switch from a clipboard XML file. If the file cannot be read, the
     * configuration stays null, the step type falls back to the default, and the cross-reference
     * lookup is skipped. Unlike load, no panel resources are loaded.
     */
    public IObject loadFromClipboard(File file)
    {
        IObject res = null;
        FileInputStream in = null;
        ConfigNode resCfg = null;
        try
        {
            in = new FileInputStream(file);
            resCfg = ConfigNode.fromXML(in);
        }
        catch (IOException ioe)
        {
            Util.log(IStatus.ERROR, "Error loading from clipboard for StepSwitch", ioe);
        }
        finally
        {
            MetaDataManager.tryClosing(in);
        }

        String resTypeProp = STEP_TYPE_PD.substring(STEP_TYPE_PD.indexOf(".") + 1, STEP_TYPE_PD.length());
        Byte resStepTypeWrapper = resCfg != null ? (Byte) resCfg.getProperty(resTypeProp) : null;
        if (resStepTypeWrapper == null)
        {
            resStepTypeWrapper = (Byte) ((PropertyDescriptor)
                    MetaDataManager.get(STEP_TYPE_PD)).getDefaultValue(this);
        }
        byte resStepType = resStepTypeWrapper.byteValue();
        try
        {
            // With no ippProps, only a CROSS_REFERENCE stored in the configuration can produce a
            // shared object.
            res = resCfg != null ? getSavedCrossReference(this.configuration.getName(), null, -1, null, resCfg, resStepType) : null;
        }
        catch (IOException ioe)
        {
            Util.log(IStatus.ERROR, "Error loading from clipboard for StepSwitch", ioe);
        }
        if (res == null)
        {
            try
            {
                res = newOfStepType(resStepType);
            }
            catch (IPPObjectOperationException e)
            {
                //ignore
            }
            ((StepSwitch) res).instanceId = IObjectManager.getInstance().getNextID(res, -1);
            ((StepSwitch) res).configuration = resCfg;
            if (resCfg != null)
            {
                //Keep the original ID
                Integer uid = (Integer) resCfg.getProperty("IPP_UID");
                if (uid != null)
                {
                    ((StepSwitch) res).ippInstanceId = AbstractObject.getNextIppInstanceId(uid);
                }
            }
        }
        return res;
    }

    public Status isValid()
    {
        // No checks are made; every step switch reports OK.
        return Status.OK_STATUS;
    }


    /**
     * Maps the editor's general keys to this type's descriptor ids, which getID builds from the
     * local names.
     */
    public PropertyDescriptor getPropertyDescriptor(GeneralPDKeys generalKey)
    {
        String id = null;

        switch (generalKey)
        {
            case GENERAL_NAME_PD:
                id = getID("HEADLINE_TEXT");
                break;
            case GENERAL_ICON_TYPE_PD:
                id = getID("BUTTON_ICON_TYPE");
                break;
            case GENERAL_ICON_STATE1_PD:
                id = getID(GENERAL_ICON_STATE1_PD);
                break;
            case GENERAL_ICON_STATE2_PD:
                id = getID(GENERAL_ICON_STATE2_PD);
                break;
        }
        return (PropertyDescriptor) MetaDataManager.get(id);
    }


    public LTKeys getLayoutKind()
    {
        // StepSwitch2 overrides this with a slider layout.
        return LTKeys.THREE_BUTTON_LAYOUT;
    }

    /**
     * Width is the frame-size property, plus one for any step type other than StepSwitch1's, e.g.
     * a frame size of 2 gives 2 for type 1 and 3 for types 2 and 3.
     */
    public int getWidth()
    {
        int v = ((Byte) getProperty("CP-STEPSWITCH.CTRL_FRAME_SIZE")).byteValue();
        if (stepType != StepSwitch1.STEP_TYPE)
            v++;
        return v;
    }

    /**
     * Looks up a message keyed by genericId plus the step type, e.g. "StepSwitch2", and shows the
     * key itself when no message exists. Without a genericId, the object name is used.
     */
    public String getDisplayableOperationName()
    {
        String result = null;

        if (genericId != null)
        {
            String name = Messages.getString(genericId + stepType);
            result = (name == null) ? genericId + stepType : name;
        }
        else
        {
            result = getName();
        }
        return result;
    }

    protected List<PropertyDescriptor> getGuiMutators()
    {
        return guiMutators;
    }

    /**
     * Reacts only to descriptor changes on this object. When the icon type changes, the state-2
     * icon is written back with its own current value so it is applied again under the new type.
     */
    public void iObjectStateChanged(MetaDataEvent evt)
    {
        super.iObjectStateChanged(evt);
        if (evt.getUpdated() == this)
        {
            if (evt.getSourceType() != MetaDataEvent.Source.PD)
            {
                return;
            }
            PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
            if (src == null)
            {
                return;
            }
            if (src.getId().equals("CP-STEPSWITCH.BUTTON_ICON_TYPE"))
            {
                PropertyDescriptor state2 = (PropertyDescriptor)
                        MetaDataManager.get(getID(GENERAL_ICON_STATE2_PD));
                state2.setValue(this, state2.getCurrentValue(this));
            }
        }
    }


    /**
     * Button 1 is the down icon, button 2 the state icon and button 3 the up icon, matching the
     * defaults set in the constructor.
     */
    public Image getDefaultButtonImage(int buttonIndex)
    {
        switch (buttonIndex)
        {
            case 1:
                return ImageGroupHolder.getImage("051", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
            case 2:
                return ImageGroupHolder.getImage("080/0", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
            case 3:
                return ImageGroupHolder.getImage("050", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
            default:
                return null;
        }
    }

    /**
     * Each of the three buttons reports its kind as a static icon. Asking for the icon gives the
     * down, state-1 or up descriptor for buttons 1, 2 and 3, and any other key or button gives
     * null.
     */
    public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex)
    {
        String id = null;
        if (buttonIndex == 1)
        {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND)
            {
                return IOperation.PDKeys.STATIC_BUTTON_ICON;
            }
            else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
                id = getID(GENERAL_ICON_DOWN_PD);
        }
        else if (buttonIndex == 2)
        {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND)
            {
                return IOperation.PDKeys.STATIC_BUTTON_ICON;
            }
            else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
                id = getID(GENERAL_ICON_STATE1_PD);
        }
        else if (buttonIndex == 3)
        {
            if (internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND)
            {
                return IOperation.PDKeys.STATIC_BUTTON_ICON;
            }
            else if (internalKey == IOperation.PDKeys.STATIC_BUTTON_ICON)
                id = getID(GENERAL_ICON_UP_PD);
        }
        if (id == null) return null;
        return MetaDataManager.get(id);
    }

}
