/*
 * Defines an operation whose static block loads this type's property metadata and caches its
 * descriptors before any instance exists. It also caches the value-range and display-range
 * descriptors. isValid reads those ranges for the current instance and reports an error status
 * when either minimum is not below its maximum. init supplies the identifiers, library icons and
 * room-view bubble sizes that BasicOperation uses to present the operation.
 */
package com.zennotec.ipp.impl.objects.operations;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.OperationConstants;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.operations.BasicOperation;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Image;

/**
 * The Value Slider Control operation is operation with value slider functionality coming with values for display and map
 * on objects values.
 */
public class ValueSliderControl extends BasicOperation {
  /**
   * Key under which the metadata is loaded and the descriptor group is fetched again for the
   * mutator cache.
   */
  private static final String GENERIC_ID = "ValueSliderControl";

  /**
   * Filled once by fillGuiMutators in the static block and shared by every instance through
   * getGuiMutators.
   */
  private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
  /**
   * Looked up with the "CP-VSCTRL." prefix, which matches cfgName. isValid dereferences all four,
   * so the metadata must define these keys.
   */
  private final static PropertyDescriptor VALUE_MIN;
  private final static PropertyDescriptor VALUE_MAX;
  private final static PropertyDescriptor DISPLAY_MIN;
  private final static PropertyDescriptor DISPLAY_MAX;

  static {
    // [ipp metadata] loading property descriptors definition
    MetaDataManager.load(
        GENERIC_ID,
        ValueSliderControl.class
            .getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/ValueSliderControl_properties.xml"), // primary
                                                                                                            // definition
        ValueSliderControl.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/operations/ValueSliderControl_"
            + MetaDataManager.getLocalizationLanguage() + ".properties") // localization
        );

    // [ipp metadata] loading cache mutators for faster access to labels
    fillGuiMutators(
        (PropertyDescriptorGroup) MetaDataManager.get(GENERIC_ID),
        ValueSliderControl.guiMutators);

    // [ipp metadata] loading cache of specific properties for faster access to labels
    VALUE_MIN = (PropertyDescriptor) MetaDataManager.get("CP-VSCTRL.VALUE_MIN");
    VALUE_MAX = (PropertyDescriptor) MetaDataManager.get("CP-VSCTRL.VALUE_MAX");

    // The display range is checked independently of the object-value range.
    DISPLAY_MIN = (PropertyDescriptor) MetaDataManager.get("CP-VSCTRL.DISPLAY_MIN");
    DISPLAY_MAX = (PropertyDescriptor) MetaDataManager.get("CP-VSCTRL.DISPLAY_MAX");
  }

  /**
   * Constructor calling the super constructor of the Basic Operation with an internal default parent, id and instance
   * value.
   * 
   * @throws IPPObjectOperationException if the operation cannot be created.
   */
  public ValueSliderControl() throws IPPObjectOperationException {
    // Delegates with no parent, id -1 and the generic-template flag set.
    this(null, -1, true);
  }

  /**
   * Constructor calling the super constructor of the Basic Operation with given parent, id and instance value.
   * 
   * @throws IPPObjectOperationException if the operation cannot be created.
   */
  public ValueSliderControl(IGenericContainer aParent, int aId, boolean aGenericTemplate)
      throws IPPObjectOperationException {
    super(aParent, aId, -1, aGenericTemplate);
  }

  @Override
  protected void init() {
    // Sets the package path, generic id, group, name key and configuration prefix that the shared
    // descriptor lookups rely on.
    this.pkgPath = "/com/zennotec/ipp/impl/objects/operations";
    this.genericId = GENERIC_ID;
    this.subType = OperationConstants.GROUP_VAL_TXT;
    this.nameKey = "HEADLINE_TEXT";
    this.cfgName = "CP-VSCTRL";
    setIppProperty("com.zennotec.ipp.objects.operations.libicon", "IP_LB_CF_neutral_3col.png");
    setIppProperty("com.zennotec.ipp.objects.operations.room.libicon", "IP_LIB_CF_room_view_neutral_3.png");
    setIppProperty("com.zennotec.ipp.objects.operations.room.view.icon1", "IP_CF_room_view_size_3_neutral.png");
    // Minimum and maximum bubble sizes for the 9 and 12 room views.
    setIppProperty("com.zennotec.ipp.objects.operations.room.view9.min.size", IOperation.BubbleSize.SIZE_116_46);
    setIppProperty("com.zennotec.ipp.objects.operations.room.view9.max.size", IOperation.BubbleSize.SIZE_143_46);
    setIppProperty("com.zennotec.ipp.objects.operations.room.view12.min.size", IOperation.BubbleSize.SIZE_176_70);
    setIppProperty("com.zennotec.ipp.objects.operations.room.view12.max.size", IOperation.BubbleSize.SIZE_246_70);
  }

  @Override
  public PropertyDescriptor getPropertyDescriptor(IOperation.GeneralPDKeys aGeneralKey) {
    String key = null;

    // Only GENERAL_NAME_PD yields a key; any other key leaves key null and passes it on to
    // MetaDataManager.get.
    switch (aGeneralKey) {
    case GENERAL_NAME_PD:
      key = getID("HEADLINE_TEXT");
      break;
    default:
      break;
    }

    return (PropertyDescriptor) MetaDataManager.get(key);
  }

  @Override
  public Status isValid() {
    // Values are compared via longValue, so fractions are truncated. For example, a minimum of 1.2
    // and a maximum of 1.8 both become 1 and are reported as an error.
    Number vmin = (Number) VALUE_MIN.getCurrentValue(this);
    Number vmax = (Number) VALUE_MAX.getCurrentValue(this);
    Number dmin = (Number) DISPLAY_MIN.getCurrentValue(this);
    Number dmax = (Number) DISPLAY_MAX.getCurrentValue(this);

    String errorMsg = "";

    // Equal bounds also fail; a minimum of 5 and a maximum of 5 gives the object-value error.
    if (vmin.longValue() >= vmax.longValue()) {
      errorMsg += Messages.getString("consistency.check.min.max.objvalue.error"); //$NON-NLS-1$
    }
    if (dmin.longValue() >= dmax.longValue()) {
      // Inserts the CRLF separator only when the first message is already present, so a single
      // error carries no leading line break.
      if (!errorMsg.equals("")) {
        errorMsg += "\r\n";
      }

      errorMsg += Messages.getString("consistency.check.min.max.dspvalue.error"); //$NON-NLS-1$
    }

    Status status;
    if (errorMsg.equals("")) {
      status = Status.OK_STATUS;
    } else {
      // Any collected text turns the result into an ERROR status carrying both messages.
      status = Util.makeStatus(IStatus.ERROR, errorMsg, null);
    }

    return status;
  }

  @Override
  public IOperation.LTKeys getLayoutKind() {
    // This operation always uses the right-side slider layout, whatever its properties.
    return IOperation.LTKeys.SLIDER_LAYOUT_RIGHT;
  }

  @Override
  public Image getDefaultButtonImage(int which) {
    // Only button index 2 has a default image, the slider progress icon; every other index gets
    // null.
    switch (which) {
    case 2:
      return ResourceManager.getImage("/icons/IP_CF_APP_slider/IP_slider_progress.png", null);
    default:
      return null;
    }

  }

  @Override
  public Object getPropertyDescriptor(IOperation.PDKeys aInternalKey, int aWhich) {
    // Ignores aWhich, so every button reports an icon as its static kind.
    if (aInternalKey == IOperation.PDKeys.STATIC_BUTTON_KIND) {
      return IOperation.PDKeys.STATIC_BUTTON_ICON;
    }
    return null;
  }

  @Override
  protected List<PropertyDescriptor> getGuiMutators() {
    return guiMutators;
  }

  @Override
  public int getWidth() {
    // The frame size is stored as a Byte and the width is one more than it; a stored 2 yields a
    // width of 3.
    int result = ((Byte) getProperty("CP-VSCTRL.CTRL_FRAME_SIZE")).byteValue();
    result++;
    return result;
  }
}
