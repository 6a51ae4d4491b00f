/*
 * Shows a dialog where the user picks one animation for a property by radio button, and previews
 * that animation's state images beside the buttons. initContent builds the id-to-states map and
 * loads the image group, creates one button per allowed value label, then preselects the button
 * matching the property's current value. Each newly selected button rebuilds the preview column
 * from its states, and OK writes the selected button's image id back to the property through
 * setNewIcon.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.resources.ImageInfo;
import com.zennotec.ipp.core.util.HelpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Animation property custom editor dialog.
 */
public class AnimationChooserDialog extends SettingDialog implements
  SelectionListener {
  
  Composite outerMainComposite;
  
  /**
   * Composite for radio buttons panel.
   */
  private Composite radioBtnsContainer;

  /**
   * List of radio buttons.
   */
  private List<Button> radioButtons = new ArrayList<Button>();

  /**
   * Right-hand preview column; its child labels are disposed and recreated on every selection
   * change.
   */
  private Composite animationComposite = null;

  /**
   * Property being edited.
   */
  private PropertyDescriptor prop;
  
  /**
   * Resource to which this property refers.
   */
  private IObject resource;

  /**
   * Constructor method creating a new animation chooser custom editor
   * dialog.
   * 
   * @param parent
   *            Parent shell.
   * @param property
   *            Property.
   * @param resource
   *            Associated resource.
   */
  public AnimationChooserDialog(Shell parent, PropertyDescriptor property,
    IObject resource) {
    // The dialog title comes from the property's description key, resolved for this resource.
    super(parent, property.getDescriptionKey(resource));
    prop = property;
    this.resource = resource;
  }

  /**
   * Images of the "IP_CF_ANIM" group, loaded in initContent and searched by id in getIcon.
   */
  private List<ImageInfo> images = null;
  
  /**
   * Image ids in button order, so index i here is also index i in radioButtons; selectCurrentIcon
   * relies on this to find the current value's button.
   */
  private List<String> imagesIds = null;
  
  protected void initContent(Composite parent) {

    Composite main = new Composite(parent, SWT.BORDER);
    GridLayout layout = new GridLayout();
    // Two columns: the radio buttons on the left and the preview column on the right.
    layout.numColumns = 2;
    main.setLayout(layout);
    main.setLayoutData(new GridData(GridData.FILL_BOTH));
    main.setBackground(ColorHolder.backgroundContentProjectDialogColor);
    
    radioBtnsContainer = new Composite(main, SWT.NONE);
    layout = new GridLayout();
    layout.horizontalSpacing = 30;
    layout.verticalSpacing = 15;
    layout.marginLeft = 6;
    layout.marginRight = 6;
    layout.marginBottom = 6;
    layout.marginTop = 19;

    layout.numColumns = 1;
    radioBtnsContainer.setLayout(layout);
    radioBtnsContainer.setLayoutData(new GridData(GridData.FILL,
      GridData.FILL, true, true));
    radioBtnsContainer.addPaintListener(this);

    animationComposite = new Composite(main, SWT.NONE);
    layout = new GridLayout();
    layout.marginBottom = 0;
    layout.marginTop = 0;
    layout.numColumns = 1;
    layout.verticalSpacing = 0;
    layout.marginHeight = 0;
    animationComposite.setLayout(layout);

    animationComposite.setBackground(ColorHolder.backgroundContentProjectDialogColor);
    // Fixed 100x370 hint so the preview column keeps its size whether it shows one state or
    // thirteen.
    GridData gd = new GridData(100, 370);
    animationComposite.setLayoutData(gd);

    List<Object> allowedValues = prop.getAllowedValuesLabels();
    
    // Must run before any button selection, since updateAnimationComposite reads iconsMap.
    initIconsMap();

    images = ImageGroupHolder.getImages("IP_CF_ANIM");
    imagesIds = new ArrayList<String>();
    imagesIds.add("021");
    imagesIds.add("022");
    imagesIds.add("023");
    imagesIds.add("024");
    imagesIds.add("025");
    imagesIds.add("026");

    if (allowedValues != null) {
      for (int i = 0; i < allowedValues.size(); i++) {
        // Allowed labels are paired with image ids by position: the i-th label gets the i-th id as
        // its "imageId" data.
        createButton(radioBtnsContainer, imagesIds.get(i), (String)allowedValues
          .get(i));
      }
      selectCurrentIcon();
    }

  }

  private void createButton(Composite parent, Object value, String name) {
    Button btn = new Button(parent, SWT.RADIO);
    // The id is stored on the button so selection handling and setNewIcon can read it back without
    // a separate lookup.
    btn.setData("imageId", value);
    btn.setText(name);
    btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
    btn.addSelectionListener(this);
    ControlUtils.setButtonBackground(btn, ColorHolder.backgroundContentProjectDialogColor);
    btn.setLayoutData(new GridData(GridData.FILL_BOTH));
    radioButtons.add(btn);
    
  }

  protected void okPressed() {
    setNewIcon();
    shell.dispose();
  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  public void widgetSelected(SelectionEvent e) {
    super.widgetSelected(e);
    Object src = e.getSource();
    if (src == helpButton) {
      HelpUtil.openHelp("modal_advancedsettings");
    }
    if (radioButtons.contains(src)) {
      /* The selected widget is a radio button */
      Button btn = radioButtons.get(radioButtons.indexOf(src));
      // SWT notifies both the radio button losing selection and the one gaining it; only the newly
      // selected one should redraw the preview.
      if (btn.getSelection()) {
        updateAnimationComposite(btn);
      }
    }
  }

  private void updateAnimationComposite(Button btn) {

    for (Control c : animationComposite.getChildren()) {
      c.dispose();
    }

    String imageId = (String)btn.getData("imageId");

    if (imageId == null) {
      return;
    }

    boolean isFirst = true;

    // States are shown in list order, one label each.
    List<String> states = iconsMap.get(imageId);
    for (String state : states) {
      int height = 26;
      // A single-state animation gets one tall 182-pixel label instead of a 26-pixel row, e.g.
      // "025" fills the column while "023" stacks thirteen 26x26 labels.
      if (states.size() == 1) {
        height = 182;
      }
      Image image = getIcon(state);
      Label lbl = createLabel(animationComposite, 26, height, SWT.CENTER,
        isFirst);
      lbl.setImage(ControlUtils.imageFitIn(lbl, image));
      isFirst = false;
    }
    // Needed so the newly created labels are laid out after the old ones were disposed.
    animationComposite.layout();

  }

  private Label createLabel(Composite parent, int widthHint, int heightHint,
    int alignment, boolean isFirst) {
    Label result = new Label(parent, alignment);

    GridData data = new GridData();
    data.widthHint = widthHint;
    data.heightHint = heightHint;
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.CENTER;
    if (isFirst) {
      // Only the first label is indented 20 pixels, pushing the whole stack down from the column
      // top.
      data.verticalIndent = 20;
    }
    result.setLayoutData(data);

    result.pack();

    return result;
  }

  /**
   * Linear search by id; returns null when no image in the group has that id.
   */
  private Image getIcon(String id) {
    for (ImageInfo info : images) {
      if (info.getId().equals(id)) {
        return info.getImage();
      }
    }
    return null;
  }

  public void paintControl(PaintEvent e) {
    super.paintControl(e);
  }

  /**
   * Select the initial button.
   */
  private void selectCurrentIcon() {
    Object value = ControlUtils.getValue(prop, resource);
    String imageId = null;
    // Defaults to the first button when the property has no value or its value matches none of the
    // ids.
    int selIndex = 0;
    if (value != null) {
      imageId = value.toString();
      for (int i = 0; i < imagesIds.size(); i++) {
        if (imageId.equals(imagesIds.get(i))) {
          selIndex = i;
          break;
        }
      }
    }

    Button btn = radioButtons.get(selIndex);
    btn.setSelection(true);
    // Selecting programmatically fires no selection event, so the preview is filled here directly.
    updateAnimationComposite(btn);
  }

  /**
   * Updates icon selection if user pressed OK.
   */
  private void setNewIcon() {
    // Stores the id of the first selected button; if none is selected the property is left
    // unchanged.
    for (int i = 0; i < radioButtons.size(); i++) {
      if (radioButtons.get(i).getSelection()) {
        String imageId = (String)radioButtons.get(i)
          .getData("imageId");
        prop.setValue(resource, imageId);
        break;
      }
    }
  }

  private Map<String, List<String>> iconsMap = null;

  private void initIconsMap() {
    // Each id gets its own new list, so the entries never share state lists; the lists hold 5, 6,
    // 13, 4, 1 and 1 ids.
    iconsMap = new HashMap<String, List<String>>();
    List<String> states = new ArrayList<String>();

    states.add("0211");
    states.add("0212");
    states.add("0213");
    states.add("0214");
    states.add("0215");
    iconsMap.put("021", states);
    states = new ArrayList<String>();

    states.add("0221");
    states.add("0222");
    states.add("0223");
    states.add("0224");
    states.add("0225");
    states.add("0226");
    iconsMap.put("022", states);
    states = new ArrayList<String>();

    states.add("0231");
    states.add("0232");
    states.add("0233");
    states.add("0234");
    states.add("0235");
    states.add("0236");
    states.add("0237");
    states.add("0238");
    states.add("0239");
    states.add("02310");
    states.add("02311");
    states.add("02312");
    states.add("02313");
    iconsMap.put("023", states);
    states = new ArrayList<String>();

    states.add("0241");
    states.add("0242");
    states.add("0243");
    states.add("0244");
    iconsMap.put("024", states);
    states = new ArrayList<String>();

    states.add("0251");
    iconsMap.put("025", states);
    states = new ArrayList<String>();

    states.add("0261");
    iconsMap.put("026", states);

  }

  @Override
  protected void resizeShell() {
    // The shell gets a fixed 540x560 size instead of a packed size.
    setSize(540, 560);
  }
}
