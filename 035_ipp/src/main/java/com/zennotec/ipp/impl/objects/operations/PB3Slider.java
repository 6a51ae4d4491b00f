/*
 * Defines a slider operation that derives directly from BasicOperation. The static block loads
 * this type's metadata, builds the shared GUI mutator list and resolves four min/max descriptors
 * that isValid uses later. The constructor writes default icons into both state descriptors and
 * two further CP-PB3 descriptors, and isValid reads the object's current bounds through the cached
 * descriptors. Only function index 2 is mapped to an icon descriptor.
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
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

/**
 * Push button 3 slider operation.
 */
public class PB3Slider extends BasicOperation
{
  private static final String GENERIC_ID = "PB3Slider";
  private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
  /**
   * Resolved once in the static block from fixed CP-PB3 ids; getCurrentValue(this) then reads each
   * instance's own value through these shared descriptors.
   */
  private static final PropertyDescriptor VALUE_MIN;
  private static final PropertyDescriptor VALUE_MAX;
  private static final PropertyDescriptor DISPLAY_MIN;
  private static final PropertyDescriptor DISPLAY_MAX;

  static
  {
    // Runs before fillGuiMutators and the four lookups below, which all read back from
    // MetaDataManager.
    MetaDataManager.load(
        GENERIC_ID,
        PB3Slider.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB3Slider_properties.xml"), //$NON-NLS-1$
        PB3Slider.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/PB3Slider_" + MetaDataManager.getLocalizationLanguage() //$NON-NLS-1$
        + ".properties")); //$NON-NLS-1$
    fillGuiMutators((PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID), guiMutators);
    VALUE_MIN = (PropertyDescriptor) MetaDataManager.get("CP-PB3.VALUE_MIN");
    VALUE_MAX = (PropertyDescriptor) MetaDataManager.get("CP-PB3.VALUE_MAX");
    DISPLAY_MIN = (PropertyDescriptor) MetaDataManager.get("CP-PB3.DISPLAY_MIN");
    DISPLAY_MAX = (PropertyDescriptor) MetaDataManager.get("CP-PB3.DISPLAY_MAX");
  }

  public PB3Slider() throws IPPObjectOperationException
  {
    this(null, -1, true);
  }

  public PB3Slider(IGenericContainer _owner, int _classType, boolean _isLibrary)
      throws IPPObjectOperationException
  {
    super(_owner, _classType, -1, _isLibrary);

    // set default images
    DoManager.getInstance().stopAddToHistoryState();
    PropertyDescriptor pd;
    // The four defaults are set while DoManager's add-to-history state is stopped; the state icons
    // are addressed through getID, the button 2 and configuration icons through literal CP-PB3
    // ids.
    pd = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1")); //$NON-NLS-1$
    pd.setValue(this, "001/2"); //$NON-NLS-1$
    pd = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2")); //$NON-NLS-1$
    pd.setValue(this, "001/0"); //$NON-NLS-1$

    pd = (PropertyDescriptor) MetaDataManager.get("CP-PB3.BUTTON2_ICON"); //$NON-NLS-1$
    pd.setValue(this, "070"); //$NON-NLS-1$

    pd = (PropertyDescriptor) MetaDataManager.get("CP-PB3.BUTTON_ICON_CONF"); //$NON-NLS-1$
    pd.setValue(this, "071"); //$NON-NLS-1$

    DoManager.getInstance().startAddToHistoryState();
  }

  @Override
  protected void init()
  {
    pkgPath = "/com/zennotec/ipp/impl/objects/operations"; //$NON-NLS-1$
    genericId = GENERIC_ID;
    subType = OperationConstants.GROUP_DIMMER;

    nameKey = "HEADLINE_TEXT"; //$NON-NLS-1$

    cfgName = "CP-PB3"; //$NON-NLS-1$
    setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_light_3dia.png"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public Status isValid()
  {
    // Each pair is compared after longValue, so fractions are dropped: a minimum of 0.2 and a
    // maximum of 0.7 both become 0 and fail the check. Equal bounds also fail, e.g. min 10 and max
    // 10.
    Number min = (Number) VALUE_MIN.getCurrentValue(this);
    Number max = (Number) VALUE_MAX.getCurrentValue(this);
    Number dmin = (Number) DISPLAY_MIN.getCurrentValue(this);
    Number dmax = (Number) DISPLAY_MAX.getCurrentValue(this);
    String msg = "";
    if (min.longValue() >= max.longValue())
      msg += Messages.getString("consistency.check.min.max.objvalue.error");
    if (dmin.longValue() >= dmax.longValue())
    {
      // When both checks fail, the two messages are joined by "\r\n" into one error status; an
      // empty message means OK.
      if (!msg.equals(""))
        msg += "\r\n";
      msg += Messages.getString("consistency.check.min.max.dspvalue.error");
    }
    return msg.equals("") ? Status.OK_STATUS : Util.makeStatus(IStatus.ERROR, msg, null);
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor(GeneralPDKeys _key)
  {
    String id = null;
    // Unlike PB2Rocker, this also maps GENERAL_ICON_STATE3_PD; other keys leave id null, which
    // goes straight to MetaDataManager.get.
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
      case GENERAL_ICON_STATE3_PD:
        id = getID("BUTTON_ICON_STATE3"); //$NON-NLS-1$
        break;
      default:
        // no default
        break;
    }
    return (PropertyDescriptor) MetaDataManager.get(id);
  }

  @Override
  public Image getDefaultButtonImage(int _funcIndex)
  {
    // Ignores the index and always returns image "001/2" from group IP_CF_HCF, the same code the
    // constructor gives state 1.
    return ImageGroupHolder.getImage("001/2", "IP_CF_HCF"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public Object getPropertyDescriptor(PDKeys pdKey, int funcIndex)
  {
    String id = null;
    // Only index 2 is answered: the kind query returns STATIC_BUTTON_ICON and the icon query
    // resolves BUTTON_ICON_STATE1; any other index or key returns null.
    if (funcIndex == 2)
    {
      if (pdKey == PDKeys.STATIC_BUTTON_KIND)
        return PDKeys.STATIC_BUTTON_ICON;
      if (pdKey == PDKeys.STATIC_BUTTON_ICON)
        id = getID("BUTTON_ICON_STATE1"); //$NON-NLS-1$
    }
    if (id == null)
      return null;
    return MetaDataManager.get(id);
  }

  @Override
  protected List<PropertyDescriptor> getGuiMutators()
  {
    return guiMutators;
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
        // Matches the literal id CP-PB3.BUTTON_ICON_TYPE rather than a getID result, and only for
        // events that update this instance.
        if (pd.getId().equals("CP-PB3.BUTTON_ICON_TYPE")) //$NON-NLS-1$
        {
          // set default images
          pd = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE1")); //$NON-NLS-1$
          // Writes each state icon's current value back through setValue, so the stored icon codes
          // stay the same but pass through setValue again after the icon type changes; this
          // happens outside stop/startAddToHistoryState.
          pd.setValue(this, pd.getCurrentValue(this));
          pd = (PropertyDescriptor) MetaDataManager.get(getID("BUTTON_ICON_STATE2")); //$NON-NLS-1$
          pd.setValue(this, pd.getCurrentValue(this));
        }
      }
    }
  }

}
