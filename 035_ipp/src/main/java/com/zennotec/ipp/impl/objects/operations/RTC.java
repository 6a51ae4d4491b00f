package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.DataPointDescriptor.KnxFlags;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

public class RTC extends BasicOperation
{
    private static final String GENERIC_ID = "RTC";
    /**
     * Static, so every RTC instance shares one list, filled once in the static block.
     * getGuiMutators hands out this same list.
     */
    private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
    private static final String[] ADD_CFGS = { "rtc" };

    static
    {
        // The metadata is loaded once per class load, from the XML definition plus a properties
        // file chosen by language; a language of "de" reads RTC_de.properties. This must come
        // before fillGuiMutators, which reads the group just loaded under GENERIC_ID.
        MetaDataManager.load(GENERIC_ID, RTC.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/RTC_properties.xml"),
                RTC.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/RTC_" + MetaDataManager.getLocalizationLanguage() + ".properties"));

        BasicOperation.fillGuiMutators( ( PropertyDescriptorGroup ) MetaDataManager.get( GENERIC_ID ), guiMutators ); 
    }

    public RTC() throws IPPObjectOperationException
    {
        // This builds a library template with no parent and id -1.
        this(null, -1 , true);
    }
    
    public RTC( IGenericContainer parent, int id, boolean libraryTemplate)
            throws IPPObjectOperationException
    {
        super(parent, id, -1, libraryTemplate);
        
        // Copying the headline into the title is bracketed by stop/start, so this initial sync is
        // not recorded as an undoable step of the new object. The same copy runs in
        // iObjectStateChanged when HEADLINE_TEXT changes, which keeps TITLE in step with it.
        DoManager.getInstance().stopAddToHistoryState();
        PropertyDescriptor pdTitle = ( PropertyDescriptor ) MetaDataManager.get( "CP-RTC.TITLE" );
        PropertyDescriptor pdHeadline = ( PropertyDescriptor ) MetaDataManager.get( "CP-RTC.HEADLINE_TEXT" );
        pdTitle.setValue(this, pdHeadline.getCurrentValue(this));
        DoManager.getInstance().startAddToHistoryState();
        
        // init the DP properties
        initDPProps(this);
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.objects.operations.BasicOperation#init()
     */
    @Override
    protected void init()
    {
        pkgPath = "/com/zennotec/ipp/impl/objects/operations";
        genericId = GENERIC_ID;
        subType = OperationConstants.GROUP_RTC;
        nameKey = "HEADLINE_TEXT";
        // cfgName matches the "CP-RTC." prefix of every descriptor id looked up in this class.
        // nameKey names the same HEADLINE_TEXT descriptor the title is copied from.
        cfgName = "CP-RTC";
        
        setIppProperty( "com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_RTR_1col.png" );
        setIppProperty( "com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_rct_3.png" );
        setIppProperty( "com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_4_rtc.png" );

        setIppProperty( "com.zennotec.ipp.objects.operations.room.view9.def.size", IOperation.BubbleSize.SIZE_121_46 );
        setIppProperty( "com.zennotec.ipp.objects.operations.room.view12.def.size", IOperation.BubbleSize.SIZE_176_70 );
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.objects.operations.BasicOperation#isValid()
     */
    @Override
    public Status isValid()
    {
        // check that the fan thresholds are ascending
        String errorMessage = "";
        // i runs from 1 to 4 and compares threshold i with i+1, which covers thresholds 1 to 5. A
        // pair is checked only when the higher threshold is visible; the lower one's visibility is
        // not tested. Equal values fail: THRES1 = 20 and THRES2 = 20 produce an error with the
        // arguments (2, 1).
        for (int i=1; i<5; i++)
        {
            PropertyDescriptor pd1 = (PropertyDescriptor)MetaDataManager.get("CP-RTC.HEAT_FAN_THRES" + i);
            PropertyDescriptor pd2 = (PropertyDescriptor)MetaDataManager.get("CP-RTC.HEAT_FAN_THRES" + (i + 1));
            
            if (pd2.isVisible(this))
            {
                Integer val1 = (Integer) pd1.getCurrentValue(this);
                Integer val2 = (Integer) pd2.getCurrentValue(this);
                
                if (val2 <= val1)
                {
                    // Messages are collected rather than returned early, so every failing pair of
                    // both loops is reported, one per line.
                    if (!"".equals(errorMessage))
                    {
                        errorMessage += System.getProperty("line.separator");
                    }
                    errorMessage += Messages.format("consistency.check.error.rtc.wrong.fan.thres", new Object[] {(i + 1), i});
                }
            }
        }

        // Cooling thresholds follow the same ascending rule and use the same message key and index
        // arguments as heating.
        for (int i=1; i<5; i++)
        {
            PropertyDescriptor pd1 = (PropertyDescriptor)MetaDataManager.get("CP-RTC.COOL_FAN_THRES" + i);
            PropertyDescriptor pd2 = (PropertyDescriptor)MetaDataManager.get("CP-RTC.COOL_FAN_THRES" + (i + 1));
            
            if (pd2.isVisible(this))
            {
                Integer val1 = (Integer) pd1.getCurrentValue(this);
                Integer val2 = (Integer) pd2.getCurrentValue(this);
                
                if (val2 <= val1)
                {
                    if (!"".equals(errorMessage))
                    {
                        errorMessage += System.getProperty("line.separator");
                    }
                    errorMessage += Messages.format("consistency.check.error.rtc.wrong.fan.thres", new Object[] {(i + 1), i});
                }
            }
        }

        if ( ! "".equals(errorMessage))
        {
            return new Status(IStatus.ERROR, "dummy", errorMessage, this);
        }
        else
        {
            return Status.OK_STATUS;
        }
    }
    
    @Override
    public Image getDefaultButtonImage(int buttonIndex)
    {
        // Only button 6 has a default image. getPropertyDescriptor marks the same index as
        // STATIC_BUTTON_ICON, so the two must change together.
        if (buttonIndex == 6)
            return ResourceManager.getImage("/icons/IP_APP_icons/48x48.ico", null);
        else
            return null;
    }
    
    @Override
    public Object getPropertyDescriptor(IOperation.PDKeys internalKey, int buttonIndex)
    {
        if (buttonIndex == 6 && internalKey == IOperation.PDKeys.STATIC_BUTTON_KIND)
        {
            return IOperation.PDKeys.STATIC_BUTTON_ICON;
        }
        else
        {
            return null;
        }
    }

    @Override
    public int getHeight()
    {
        return 2;
    }

    @Override
    public IOperation.LTKeys getLayoutKind()
    {
        return IOperation.LTKeys.ROOM_TEMPERATURE_LAYOUT;
    }

    @Override
    public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys generalKey)
    {
        String id = null;
        // Only GENERAL_NAME_PD is mapped. Any other key leaves id null, and that null is passed to
        // MetaDataManager.get.
        switch (generalKey)
        {
            case GENERAL_NAME_PD:
                id = getID("HEADLINE_TEXT"); break;
            default:
                break;
        }
        return (PropertyDescriptor) MetaDataManager.get(id);
    }

    /**
     * Sets the attributes needed in the config tree for the datapoint PDs.
     * 
     * @param obj The "this" object
     */
    private void initDPProps(IObject obj)
    {
        // The datapoints here come in three shapes: type 5 with VALUE_FORMAT 1, type 9 with
        // DEC_PLACES 1, and types 4 and 8 with no second attribute. DP numbers not listed, such as
        // DP4 or DP8, get no attributes from this method.
        initValFormat(obj);
        initDecPlaces(obj);
    }

    /**
     * Sets the datapoint type and the number of decimal places of the RTC datapoints that have
     * decimal places (type 9).
     *
     * @param obj the object whose config tree gets the attributes
     */
    public static void initDecPlaces(IObject obj)
    {
        obj.setProperty("$DP5_DATATYPE", (byte) 9); ///< The datapoint type for the datapoints
        obj.setProperty("$DP5_DEC_PLACES", (byte) 1); ///< The number of decimal places for the datapoints
        obj.setProperty("$DP6_DATATYPE", (byte) 9); ///< The datapoint type for the datapoints
        obj.setProperty("$DP6_DEC_PLACES", (byte) 1); ///< The number of decimal places for the datapoints
        obj.setProperty("$DP7_DATATYPE", (byte) 9); ///< The datapoint type for the datapoints
        obj.setProperty("$DP7_DEC_PLACES", (byte) 1); ///< The number of decimal places for the datapoints
        obj.setProperty("$DP9_DATATYPE", (byte) 9); ///< The datapoint type for the datapoints
        obj.setProperty("$DP9_DEC_PLACES", (byte) 1); ///< The number of decimal places for the datapoints
        obj.setProperty("$DP26_DATATYPE", (byte) 9); ///< The datapoint type for the datapoints
        obj.setProperty("$DP26_DEC_PLACES", (byte) 1); ///< The number of decimal places for the datapoints
        obj.setProperty("$DP30_DATATYPE", (byte) 9); ///< The datapoint type for the datapoints
        obj.setProperty("$DP30_DEC_PLACES", (byte) 1); ///< The number of decimal places for the datapoints
        obj.setProperty("$DP34_DATATYPE", (byte) 9); ///< The datapoint type for the datapoints
        obj.setProperty("$DP34_DEC_PLACES", (byte) 1); ///< The number of decimal places for the datapoints
    }

    /**
     * Sets the datapoint type and the value format of the RTC datapoints of type 5, and the type
     * of those that need no second attribute (types 4 and 8).
     *
     * @param obj the object whose config tree gets the attributes
     */
    public static void initValFormat(IObject obj)
    {
        obj.setProperty("$DP0_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP0_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP1_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP1_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP2_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP2_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP3_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP3_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP10_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP10_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP11_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP11_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP19_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP19_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP20_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP20_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP35_DATATYPE", (byte) 4); ///< The datapoint type for the datapoints
        obj.setProperty("$DP36_DATATYPE", (byte) 4); ///< The datapoint type for the datapoints
        obj.setProperty("$DP39_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP39_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP40_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP40_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
        obj.setProperty("$DP41_DATATYPE", (byte) 8); ///< The datapoint type for the datapoints
        obj.setProperty("$DP42_DATATYPE", (byte) 5); ///< The datapoint type for the datapoints
        obj.setProperty("$DP42_VALUE_FORMAT", (byte) 1); ///< The value format for the datapoints
    }


    @Override
    protected List<PropertyDescriptor> getGuiMutators()
    {
        return guiMutators;
    }

    @Override
    public List<String> getAdditionalConfigurations()
    {
        // Arrays.asList returns a fixed-size view of ADD_CFGS. add or remove throws
        // UnsupportedOperationException, and set would change the shared static array.
        return Arrays.asList( ADD_CFGS );
    }

    // react on state changes for certain PDs
    @Override
    public void iObjectStateChanged( MetaDataEvent evt )
    {
        // Only PD changes on this very object are handled here. Events for other objects or other
        // source types go straight to the superclass.
        if (evt.getUpdated() == this && evt.getSourceType() == MetaDataEvent.Source.PD)
        {
            PropertyDescriptor src = (PropertyDescriptor) evt.getSource();
            
            // A null source returns before super.iObjectStateChanged, so the superclass never sees
            // that event.
            if (src ==null)
            {
                return;
            }
            
            // react on substation changes
            if (src.getId().equals("CP-RTC.SUBSTATION"))
            {
                // Stopping the history here keeps the temperature and flag updates that follow out
                // of the undo record, so undoing a substation change is a single step. The
                // matching start comes after the loop.
                DoManager.getInstance().stopAddToHistoryState();
                // set the MSM temperature accordingly
                Byte value = (Byte) src.getCurrentValue(this);
                PropertyDescriptor tempPD = (PropertyDescriptor)MetaDataManager.get("CP-RTC.MSM_TEMP");
                // A substation value of 1 restores the MSM_TEMP descriptor's own default. Any
                // other value forces it to 2.
                if (value == 1)
                    tempPD.setValue(this, tempPD.getDefaultValue(this));
                else
                    tempPD.setValue(this, (Byte)(byte)2);
                
                
                // activate/disable the correct DPs
                List<DataPointDescriptor> dps = ((PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID)).getDps();
                // Only the DPs named below change; every other DP in the group keeps its flags.
                // With value 1, DP4 gains R_EN. DP5 and DP8 drop W_EN and U_EN. DP18, DP34, DP36,
                // DP40 and DP42 swap W_EN and U_EN for R_EN. DP10 gains W_EN and U_EN. DP33, DP35,
                // DP37, DP38 and DP39 swap T_EN for W_EN and U_EN.
                for (DataPointDescriptor dp : dps)
                {
                    
                    if (dp.getId().equals("CP-RTC.DATA_POINTS.DP4"))
                    {
                        if (value == 1)
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.R_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.T_EN,
                                    KnxFlags.U_EN
                            });

                            // delete the DP4 node in the configfile if it is empty
                            deleteDPNodeIfEmpty( dp.getDPNode( this, false ) );
                        }
                        else
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.T_EN,
                                    KnxFlags.U_EN
                            });
                        }
                    }
                    else if (dp.getId().equals("CP-RTC.DATA_POINTS.DP5"))
                    {
                        if (value == 1)
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.T_EN,
                            });

                            // delete the DP5 node in the configfile if it is empty
                            deleteDPNodeIfEmpty( dp.getDPNode( this, false ) );
                        }
                        else
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.U_EN,
                            });
                        }
                    }
                    else if (dp.getId().equals("CP-RTC.DATA_POINTS.DP8"))
                    {
                        if (value == 1)
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.T_EN,
                            });

                            // delete the DP8 node in the configfile if it is empty
                            deleteDPNodeIfEmpty( dp.getDPNode( this, false ) );
                        }
                        else
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.T_EN,
                                    KnxFlags.U_EN
                            });
                        }
                    }
                    else if (dp.getId().equals("CP-RTC.DATA_POINTS.DP18") ||
                            dp.getId().equals("CP-RTC.DATA_POINTS.DP34") ||
                            dp.getId().equals("CP-RTC.DATA_POINTS.DP36") ||
                            dp.getId().equals("CP-RTC.DATA_POINTS.DP40") ||
                            dp.getId().equals("CP-RTC.DATA_POINTS.DP42"))
                    {
                        if (value == 1)
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.R_EN,
                                    KnxFlags.T_EN,
                            });

                            // delete the DP18, DP34, DP36, DP40, DP42 node in the configfile if it is empty
                            deleteDPNodeIfEmpty( dp.getDPNode( this, false ) );
                        }
                        else
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.T_EN,
                                    KnxFlags.U_EN
                            });
                        }
                    }
                    else if (dp.getId().equals("CP-RTC.DATA_POINTS.DP10"))
                    {
                        if (value == 1)
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.T_EN,
                                    KnxFlags.U_EN
                            });

                            // delete the DP10 node in the configfile if it is empty
                            deleteDPNodeIfEmpty( dp.getDPNode( this, false ) );
                        }
                        else
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.T_EN
                            });
                        }
                    }
                    else if (dp.getId().equals("CP-RTC.DATA_POINTS.DP33") ||
                            dp.getId().equals("CP-RTC.DATA_POINTS.DP35") ||
                            dp.getId().equals("CP-RTC.DATA_POINTS.DP37") ||
                            dp.getId().equals("CP-RTC.DATA_POINTS.DP38") ||
                            dp.getId().equals("CP-RTC.DATA_POINTS.DP39"))
                    {
                        if (value == 1)
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.U_EN
                            });

                            // delete the DP33, DP35, DP37, DP38, DP39 node in the configfile if it is empty
                            deleteDPNodeIfEmpty( dp.getDPNode( this, false ) );
                        }
                        else
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.T_EN,
                            });
                        }
                    }
                }
                DoManager.getInstance().startAddToHistoryState();
            }
            else if (src.getId().equals("CP-RTC.TOGGLE_HEAT_COOL"))
            {
                // As with the substation, the DP17 flag change is kept out of the undo history.
                DoManager.getInstance().stopAddToHistoryState();
                Byte value = (Byte) src.getCurrentValue(this);
                
                List<DataPointDescriptor> dps = ((PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID)).getDps();
                for (DataPointDescriptor dp : dps)
                {
                    if (dp.getId().equals("CP-RTC.DATA_POINTS.DP17"))
                    {
                        // DP17 has three cases. A value of 1 drops W_EN and U_EN and may remove
                        // its config node. A value of 2 drops T_EN. Any other value sets all five
                        // flags.
                        if (value.intValue() == 1)
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.T_EN
                            });
                            // delete the DP17 node in the configfile if it is empty
                            deleteDPNodeIfEmpty( dp.getDPNode( this, false ) );
                        }
                        // 2
                        else if (value.intValue() == 2)
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.U_EN
                            });
                        }
                        // all other values
                        else
                        {
                            dp.setObjectKnxFlags(this, new DataPointDescriptor.KnxFlags[] {
                                    KnxFlags.T_PRI,
                                    KnxFlags.C_EN,
                                    KnxFlags.W_EN,
                                    KnxFlags.T_EN,
                                    KnxFlags.U_EN
                            });
                        }
                    }
                }
                DoManager.getInstance().startAddToHistoryState();
            }
            else if (src.getId().equals("CP-RTC.HEADLINE_TEXT"))
            {
                // This keeps TITLE in step with HEADLINE_TEXT without recording the copy as an
                // undo step of its own.
                DoManager.getInstance().stopAddToHistoryState();
                // update the title attribute
                PropertyDescriptor pd =(PropertyDescriptor) MetaDataManager.get("CP-RTC.TITLE");
                pd.setValue(this, src.getCurrentValue(this));
                DoManager.getInstance().startAddToHistoryState();
            }
        }
        // This runs for every event except one with a null PD source, including the events handled
        // above.
        super.iObjectStateChanged(evt);
    }
    
    /**
     * Delete the dpNode from the configuration if it has no properties left.
     * 
     * @param dpNode The Node for a DataPoint.
     */
    private void deleteDPNodeIfEmpty(ConfigNode dpNode)
    {
        if (dpNode == null)
            return;
        
        // dpNode is removed from the DATA_POINTS child of configuration. Without that child
        // nothing is removed.
        ConfigNode cn = configuration.getChild("DATA_POINTS");
        
        if (cn == null)
            return;
        
        // A null property collection counts as empty. Only properties are checked, not children of
        // dpNode.
        if (dpNode.getProperties() == null || dpNode.getProperties().size() == 0)
        {
            cn.remove(dpNode);
        }
        
        // if the "DATA_POINTS" node has no children and no properties left, delete it too
        if (cn.getChildrenCount() == 0 &&
                (cn.getProperties() == null || cn.getProperties().size() == 0))
        {
            configuration.remove(cn);
        }
    }
}
