/*
 * Defines a rocker variant of PB2Light that reuses its parent's construction and adds
 * rocker-specific defaults. A static block loads this type's property metadata once and collects
 * the GUI-editable descriptors into a list shared by all instances. The full constructor writes
 * default icons "091" and "092" into the two state icon descriptors, and the icon-type change
 * handler writes them again. Function indexes 1 and 3 are mapped to state 1 and state 2, the same
 * way in getDefaultButtonImage and getPropertyDescriptor(PDKeys, int).
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.undo.DoManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Push button 2 rocker implementation.
 */
public class PB2Rocker extends PB2Light
{
  private static final String GENERIC_ID = "PB2Rocker";
  /**
   * Static and filled once in the static block, so every instance returns this same list from
   * getGuiMutators.
   */
  private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();

  static
  {
    // Loads the XML property definitions and the properties file for the current localization
    // language under GENERIC_ID; this must run before fillGuiMutators, which reads the descriptor
    // group back by that same id.
    MetaDataManager.load(GENERIC_ID,
        PB2Rocker.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB2Rocker_properties.xml"), //$NON-NLS-1$
        PB2Rocker.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB2Rocker_" + MetaDataManager.getLocalizationLanguage() //$NON-NLS-1$
        + ".properties")); //$NON-NLS-1$
    fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
  }

  public PB2Rocker() throws IPPObjectOperationException
  {
    this(null, -1, true);
    // Only on the default constructor path: after the full constructor has run, the byte -1 is
    // written to $DP0_DEC_PLACES through setProperty.
    setProperty("$DP0_DEC_PLACES", Byte.valueOf((byte) -1)); //$NON-NLS-1$
  }

  public PB2Rocker(IGenericContainer _owner, int _classType, boolean _isLibrary)
      throws IPPObjectOperationException
  {
    super(_owner, _classType, _isLibrary);
    // Registers the CP-PB2 frame size descriptor as a size mutator, after super has finished.
    addSizeMutator((PropertyDescriptor) MetaDataManager.get("CP-PB2.FRAME_SIZE")); //$NON-NLS-1$

    // set default images
    DoManager.getInstance().stopAddToHistoryState();
    // Both default icons are written while DoManager's add-to-history state is stopped, and it is
    // started again only after both values are set.
    PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1")); //$NON-NLS-1$
    pd.setValue(this, "091"); //$NON-NLS-1$
    pd = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2")); //$NON-NLS-1$
    pd.setValue(this, "092"); //$NON-NLS-1$
    DoManager.getInstance().startAddToHistoryState();
  }

  @Override
  protected void init()
  {
    pkgPath = "/com/zennotec/ipp/impl/objects/operations"; //$NON-NLS-1$
    genericId = GENERIC_ID;
    subType = OperationConstants.GROUP_PB1;

    nameKey = "HEADLINE_TEXT"; //$NON-NLS-1$

    cfgName = "CP-PB2"; //$NON-NLS-1$
    setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_1col.png"); //$NON-NLS-1$ //$NON-NLS-2$
    setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_rocker_neutral_3.png"); //$NON-NLS-1$ //$NON-NLS-2$
    setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_3_neutral.png"); //$NON-NLS-1$ //$NON-NLS-2$
    setIppProperty("com.zennotec.ipp.objects.operations.room.view9.min.size", BubbleSize.SIZE_116_46); //$NON-NLS-1$
    setIppProperty("com.zennotec.ipp.objects.operations.room.view9.max.size", BubbleSize.SIZE_143_46); //$NON-NLS-1$
    setIppProperty("com.zennotec.ipp.objects.operations.room.view12.min.size", BubbleSize.SIZE_176_70); //$NON-NLS-1$
    setIppProperty("com.zennotec.ipp.objects.operations.room.view12.max.size", BubbleSize.SIZE_246_70); //$NON-NLS-1$
    // Unlike the setIppProperty calls above, this flag is stored on the object's node.
    getNode().setProperty("IS_ROCKER", true); //$NON-NLS-1$
  }

  @Override
  public Status isValid(IPanel _panel)
  {
    // Returns OK for any panel, with no checks made.
    return Status.OK_STATUS;
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor(GeneralPDKeys _key)
  {
    String id = null;
    // Maps each general key to a suffix, which getID turns into the id looked up; keys not listed
    // leave id null, and that null is passed straight to MetaDataManager.get.
    switch (_key)
    {
      case GENERAL_NAME_PD:
        id = getID("HEADLINE_TEXT"); //$NON-NLS-1$
        break;
      case GENERAL_ICON_TYPE_PD:
        id = getID("BUTTON_ICON_TYPE"); //$NON-NLS-1$
        break;
      case GENERAL_ICON_STATE1_PD:
        id = getID("BUTTON_ICON_STATE1"); //$NON-NLS-1$
        break;
      case GENERAL_ICON_STATE2_PD:
        id = getID("BUTTON_ICON_STATE2"); //$NON-NLS-1$
        break;
      case GENERAL_TEXT_1_PD:
        id = getID("BUTTON_TEXT_STATE1"); //$NON-NLS-1$
        break;
      case GENERAL_TEXT_2_PD:
        id = getID("BUTTON_TEXT_STATE2"); //$NON-NLS-1$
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
    // Index 1 yields image "091" and index 3 yields "092" from group IP_CF_HCF, the same codes the
    // constructor writes; any other index, such as 2, gets null.
    switch (_funcIndex)
    {
      case 1:
        return ImageGroupHolder.getImage("091", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
      case 3:
        return ImageGroupHolder.getImage("092", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return null;
  }

  @Override
  public LTKeys getLayoutKind()
  {
    return LTKeys.AND_BUTTONS_LAYOUT;
  }

  @Override
  public Object getPropertyDescriptor(PDKeys pdKey, int funcIndex)
  {
    String id = null;
    // Returns a PDKeys constant for a kind query, a descriptor for an icon query, else null; for
    // example (STATIC_BUTTON_ICON, 3) resolves BUTTON_ICON_STATE2, while (STATIC_BUTTON_KIND, 1)
    // returns STATIC_BUTTON_ICON itself.
    if (funcIndex == 1)
    {
      if (pdKey == PDKeys.STATIC_BUTTON_KIND)
        return PDKeys.STATIC_BUTTON_ICON;
      if (pdKey == PDKeys.STATIC_BUTTON_ICON)
        id = getID("BUTTON_ICON_STATE1"); //$NON-NLS-1$
    }
    else if (funcIndex == 3)
    {
      if (pdKey == PDKeys.STATIC_BUTTON_KIND)
        return PDKeys.STATIC_BUTTON_ICON;
      if (pdKey == PDKeys.STATIC_BUTTON_ICON)
        id = getID("BUTTON_ICON_STATE2"); //$NON-NLS-1$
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
      // Reacts only to descriptor events whose updated object is this instance; events for other
      // objects are ignored.
      if (pd != null && _evt.getUpdated() == this)
      {
        if (pd.getId().equals(getID("BUTTON_ICON_TYPE"))) //$NON-NLS-1$
        {
          // set default images
          pd = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1")); //$NON-NLS-1$
          // When the icon type changes, both state icons are reset to "091" and "092"; unlike in
          // the constructor, these writes are not wrapped in stop/startAddToHistoryState.
          pd.setValue(this, "091"); //$NON-NLS-1$
          pd = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2")); //$NON-NLS-1$
          pd.setValue(this, "092"); //$NON-NLS-1$
        }
      }
    }
  }

}
