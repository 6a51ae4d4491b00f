/*
 * Defines a sequence operation with five icon descriptors named by the suffix constants: start,
 * resume, save, pause and stop. The static block loads metadata and fills the shared GUI mutator
 * list; the constructor registers a frame size mutator and writes a default icon into each of the
 * five descriptors. getDefaultButtonImage and getPropertyDescriptor(PDKeys, int) agree on two
 * function indexes, 1 for start and 3 for pause, and an icon-type change makes iObjectStateChanged
 * write all five current values back.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Push button 4 sequences class.
 */
public class PB4Sequences extends BasicOperation
{
  private static final String GENERIC_ID = "PB4Sequences"; //$NON-NLS-1$

  /**
   * Suffixes, not full ids; each is turned into a descriptor id by getID before the lookup.
   */
  private static final String BUTTON_ICON_START_PD = "BUTTON_ICON_START"; //$NON-NLS-1$
  private static final String BUTTON_ICON_RESUME_PD = "BUTTON_ICON_RESUME"; //$NON-NLS-1$
  private static final String BUTTON_ICON_SAVE_PD = "BUTTON_ICON_SAVE"; //$NON-NLS-1$
  private static final String BUTTON_ICON_PAUSE_PD = "BUTTON_ICON_PAUSE"; //$NON-NLS-1$
  private static final String BUTTON_ICON_STOP_PD = "BUTTON_ICON_STOP"; //$NON-NLS-1$

  /**
   * Filled once in the static block and returned to every instance by getGuiMutators.
   */
  private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

  static
  {
    MetaDataManager.load(GENERIC_ID,
        PB4Sequences.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB4Sequences_properties.xml"), //$NON-NLS-1$
        PB4Sequences.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB4Sequences_" + MetaDataManager.getLocalizationLanguage() //$NON-NLS-1$
        + ".properties")); //$NON-NLS-1$
    fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
  }

  public PB4Sequences() throws IPPObjectOperationException
  {
    this(null, -1, true);
  }

  public PB4Sequences(IGenericContainer _owner, int _classType, boolean _isLibrary)
      throws IPPObjectOperationException
  {
    super(_owner, _classType, -1, _isLibrary);
    // Registers the CP-PB4 frame size descriptor as a size mutator once super has finished.
    addSizeMutator((PropertyDescriptor) MetaDataManager.get("CP-PB4.FRAME_SIZE")); //$NON-NLS-1$

    // set default images
    DoManager.getInstance().stopAddToHistoryState();
    PropertyDescriptor pd = null;
    // All five defaults are written while DoManager's add-to-history state is stopped; the start
    // and pause codes written here are the ones getDefaultButtonImage returns for indexes 1 and 3.
    pd = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_START_PD));
    pd.setValue(this, "030/2"); //$NON-NLS-1$
    pd = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_RESUME_PD));
    pd.setValue(this, "032/1"); //$NON-NLS-1$
    pd = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_PAUSE_PD));
    pd.setValue(this, "032"); //$NON-NLS-1$
    pd = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_STOP_PD));
    pd.setValue(this, "030/0"); //$NON-NLS-1$
    pd = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_SAVE_PD));
    pd.setValue(this, "101/1"); //$NON-NLS-1$
    DoManager.getInstance().startAddToHistoryState();
  }

  @Override
  protected void init()
  {
    pkgPath = "/com/zennotec/ipp/impl/objects/operations"; //$NON-NLS-1$
    genericId = GENERIC_ID;
    subType = OperationConstants.GROUP_PB4;
    nameKey = "HEADLINE_TEXT"; //$NON-NLS-1$

    cfgName = "CP-PB4"; //$NON-NLS-1$
    setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_scene_1col.png"); //$NON-NLS-1$ //$NON-NLS-2$
    setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_scene_4.png"); //$NON-NLS-1$ //$NON-NLS-2$
    setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_5_scene.png"); //$NON-NLS-1$ //$NON-NLS-2$
    // Unlike the min/max pairs set by PB2Rocker, this type sets a single default room view size
    // for views 9 and 12.
    setIppProperty("com.zennotec.ipp.objects.operations.room.view9.def.size", BubbleSize.SIZE_143_46); //$NON-NLS-1$
    setIppProperty("com.zennotec.ipp.objects.operations.room.view12.def.size", BubbleSize.SIZE_212_70); //$NON-NLS-1$
  }

  @Override
  public Status isValid()
  {
    // nothing to check
    return Status.OK_STATUS;
  }

  @Override
  public LTKeys getLayoutKind()
  {
    return LTKeys.AND_BUTTONS_LAYOUT;
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor(GeneralPDKeys _key)
  {
    String id = null;
    // The general icon states follow a different order from the constructor: state 3 is save,
    // state 4 pause and state 5 stop, so STATE3 resolves BUTTON_ICON_SAVE rather than pause. Keys
    // not listed leave id null for MetaDataManager.get.
    switch (_key)
    {
      case GENERAL_NAME_PD:
        id = getID("HEADLINE_TEXT"); //$NON-NLS-1$
        break;
      case GENERAL_ICON_TYPE_PD:
        id = getID("BUTTON_ICON_TYPE"); //$NON-NLS-1$
        break;
      case GENERAL_ICON_STATE1_PD:
        id = getID(BUTTON_ICON_START_PD);
        break;
      case GENERAL_ICON_STATE2_PD:
        id = getID(BUTTON_ICON_RESUME_PD);
        break;
      case GENERAL_ICON_STATE3_PD:
        id = getID(BUTTON_ICON_SAVE_PD);
        break;
      case GENERAL_ICON_STATE4_PD:
        id = getID(BUTTON_ICON_PAUSE_PD);
        break;
      case GENERAL_ICON_STATE5_PD:
        id = getID(BUTTON_ICON_STOP_PD);
        break;
      default:
        // no default
        break;
    }
    return (PropertyDescriptor) MetaDataManager.get(id);
  }

  @Override
  protected List<PropertyDescriptor> getGuiMutators()
  {
    return guiMutators;
  }

  @Override
  public Image getDefaultButtonImage(int _funcIndex)
  {
    // Index 1 returns "030/2" and index 3 returns "032", the start and pause defaults; index 2 or
    // any other index gets null.
    switch (_funcIndex)
    {
      case 1:
        return ImageGroupHolder.getImage("030/2", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
      case 3:
        return ImageGroupHolder.getImage("032", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return null;
  }

  @Override
  public Object getPropertyDescriptor(PDKeys pdKey, int funcIndex)
  {
    String id = null;
    // Index 1 resolves the start icon and index 3 the pause icon; for either one a kind query
    // returns STATIC_BUTTON_ICON itself, and every other combination returns null, e.g.
    // (STATIC_BUTTON_KIND, 2).
    if (funcIndex == 1)
    {
      if (pdKey == PDKeys.STATIC_BUTTON_KIND)
        return PDKeys.STATIC_BUTTON_ICON;
      if (pdKey == PDKeys.STATIC_BUTTON_ICON)
        id = getID(BUTTON_ICON_START_PD);
    }
    else if (funcIndex == 3)
    {
      if (pdKey == PDKeys.STATIC_BUTTON_KIND)
        return PDKeys.STATIC_BUTTON_ICON;
      if (pdKey == PDKeys.STATIC_BUTTON_ICON)
        id = getID(BUTTON_ICON_PAUSE_PD);
    }
    if (id == null)
      return null;
    return MetaDataManager.get(id);
  }

  @Override
  public void iObjectStateChanged(MetaDataEvent _evt)
  {
    super.iObjectStateChanged(_evt);
    if (_evt.getSourceType() == MetaDataEvent.Source.PD)
    {
      PropertyDescriptor pd = (PropertyDescriptor) _evt.getSource();
      if (pd != null && _evt.getUpdated() == this)
      {
        // Matches the literal id CP-PB4.BUTTON_ICON_TYPE, and only for events that update this
        // instance; a separate pd2 variable leaves the event's descriptor in pd unchanged.
        if (pd.getId().equals("CP-PB4.BUTTON_ICON_TYPE")) //$NON-NLS-1$
        {
          // set default images
          PropertyDescriptor pd2 = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_START_PD));
          // Each of the five icons is written back with its own current value, in start, resume,
          // pause, stop, save order, so the values stay the same but pass through setValue again;
          // no stop/startAddToHistoryState wraps these writes.
          pd2.setValue(this, pd2.getCurrentValue(this));
          pd2 = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_RESUME_PD));
          pd2.setValue(this, pd2.getCurrentValue(this));
          pd2 = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_PAUSE_PD));
          pd2.setValue(this, pd2.getCurrentValue(this));
          pd2 = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_STOP_PD));
          pd2.setValue(this, pd2.getCurrentValue(this));
          pd2 = (PropertyDescriptor) MetaDataManager.get(getID(BUTTON_ICON_SAVE_PD));
          pd2.setValue(this, pd2.getCurrentValue(this));
        }
      }
    }
  }
}
