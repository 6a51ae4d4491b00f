/*
 * Shows a modal settings dialog that edits one entry of the group address tree: either a leaf
 * group address (name, last address segment, EIB type and function) or a folder (name and address
 * only). The constructor stores the sibling context and calls setAddressesElement, which collects
 * the values siblings already use and splits out the editable last segment; initContent then
 * builds the controls from that state. Listener callbacks keep name, newAddress, typeStr and
 * functionStr in step with the controls and rerun updateOKStatus, which gates the OK button.
 * okPressed writes the changed values back to the element, and open then returns it.
 */
package com.zennotec.ipp.library.actions.base.dialog;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.AddressesElement;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Registers itself as modify and key listener on the name field and as modify listener on the
 * spinner; selection events from both combos and the buttons arrive through widgetSelected, and
 * paint events through paintControl.
 */
public class AddressesEditDialog extends SettingDialog implements ModifyListener,
KeyListener {
  
  public static String GA_SETTINGS = Messages.getString("AddressesDialog.GATitle"); //$NON-NLS-1$
  public static String IGA_SETTINGS = Messages.getString("AddressesDialog.InternalGATitle"); //$NON-NLS-1$
  
  public static String PROJECT_LABEL = Messages.getString("AddressesDialog.ProjectLabel"); //$NON-NLS-1$
  public static String NAME_LABEL = Messages.getString("AddressesDialog.NameLabel"); //$NON-NLS-1$
  public static String ADDRESS_LABEL = Messages.getString("AddressesDialog.AddressLabel"); //$NON-NLS-1$
  public static String FUNCTION_LABEL = Messages.getString("AddressesDialog.FunctionLabel"); //$NON-NLS-1$
  public static String EIB_TYPE_LABEL = Messages.getString("AddressesDialog.EIBTypeLabel"); //$NON-NLS-1$
  
  public static String ADDRESS_ERROR = Messages.getString("AddressesDialog.AddressesError"); //$NON-NLS-1$
  public static String NAME_ERROR = Messages.getString("AddressesDialog.NameError"); //$NON-NLS-1$
  
  /**
   * Spinner limits: main folders 0-15, internal main folders up to 31, middle folders 0-7, and
   * leaf last segments up to 2047 for two-level or 255 for three-level projects.
   */
  public static  int MAIN_MAX = 15;
  public static  int MAIN_INTERNAL_MAX = 31;
  public static  int MIDDLE_MAX = 7;
  public static  int ADDRESS_MAX_2 = 2047;
  public static  int ADDRESS_MAX_3 = 255;
  
  public static String FILE_NAME = "/com/zennotec/ipp/library/actions/base/dialog/EibType-Function.txt"; //$NON-NLS-1$
  
  protected Text nameText;
  protected Button searchButton;
  protected Spinner addressText;
  protected Combo functionCombo;
  protected Combo eibTypeCombo;
  
  protected Composite addressComposite;
  
  protected boolean isGA = true;
  protected boolean isFolder = false;
  
  private boolean isOkPressed = false;
  
  /**
   * Default EIB type keys offered when no types list is given, and also the fallback item list for
   * the function combo when a type has no entry in functions.
   */
  protected String TYPE_FUNCTION_ITEMS[] = {
      "UINT1",
      "UINT2",
      "UINT3",
      "UINT4",
      "UINT5",
      "UINT6",
      "UINT7",
      "UINT8",
      "UINT16",
      "BYTE3",
      "BYTE6",
      "BYTE8",
      "BYTE10",
      "BYTE14",
      "FLOAT",
      "MAXDATA"
  };  

  /**
   * Maps an EIB type key to its function item texts; the constructor replaces this empty table
   * with the caller's map.
   */
  protected Hashtable<String, Vector<String>> functions = new Hashtable<String, Vector<String>>();
  /**
   * Index of the function item preselected after the user picks a type; types not listed here
   * start at item 0.
   */
  protected Hashtable<String, Integer> selFunctionInd = new Hashtable<String, Integer>();

  protected String types[] = null;
  
  private AddressesElement adrsEl;
  private String name;
  private String addressStr;
  /**
   * address holds the element's full stored address, while newAddress holds only the spinner value
   * (the last segment for leaves) until okPressed rebuilds a full address from both.
   */
  private int address;
  private int newAddress;
  private String functionStr;
  private String typeStr;

  /**
   * Values already in use next to the edited element, as text, checked against the spinner to
   * reject duplicates; stays null when the parent has no children, which turns the duplicate check
   * off.
   */
  private Vector<String> childrenAddresses = null;
  /**
   * Names of the other siblings; in this class it only serves as a non-null flag that lets edits
   * of the name field reach the name value.
   */
  private Vector<String> childrenNames = null;
  
  Vector<AddressesElement> allAddresses = null;

  /**
   * A value of 3 selects KnxUtil's three-level strings and parsing; any other value selects the
   * two-level form. The constructor replaces the default with the active project's setting.
   */
  private int groupAddressType = 3;

  /**
   * allAddresses must be assigned before setAddressesElement runs, because that method scans it;
   * the element and its parent must be non-null. The title is chosen only after isGA has been
   * derived from the element's kind.
   */
  public AddressesEditDialog(Shell parent, AddressesElement el, Vector<AddressesElement> allAddresses,
                             String types[], Hashtable<String, Vector<String>> functions) {
    super(parent, ""); //$NON-NLS-1$
    
    this.allAddresses = allAddresses;
    this.types = types;
    this.functions = functions;
    setAddressesElement(el);
    setTitle(isGA ? GA_SETTINGS : IGA_SETTINGS);
    setText(isGA ? GA_SETTINGS : IGA_SETTINGS);
    
    groupAddressType = Project.getActiveProject().getGroupAddressType(); 

    // After a type change, UINT16 preselects the sixth function item and the other listed types
    // preselect the second.
    selFunctionInd.put("UINT16", new Integer( 5));
    selFunctionInd.put("BYTE3",  new Integer( 1));
    selFunctionInd.put("FLOAT",  new Integer( 1));
    selFunctionInd.put("BYTE14", new Integer( 1));
    selFunctionInd.put("MAXDATA", new Integer( 1));
  }
  
  @Override
  protected void initContent(Composite parent) {
    // The outer composite gets a paint listener so that paintControl can draw its border.
    addressComposite = new Composite(parent, SWT.NONE);
    GridLayout addressLayout = new GridLayout(); 
    addressLayout.marginLeft = 6;
    addressLayout.marginRight = 6;
    addressLayout.verticalSpacing = 0;
    addressLayout.horizontalSpacing = 0;
    addressLayout.marginBottom = 6;
    addressLayout.marginTop = 24;
    addressComposite.setLayout(addressLayout);
    addressComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    addressComposite.addPaintListener(this);
    
    initTopComposite();
  }
  
  private void initTopComposite() {
    Composite topComposite = new Composite(addressComposite, SWT.NONE);
    GridLayout topLayout = new GridLayout();
    topLayout.numColumns = 4;
    topLayout.marginHeight = 0;
    topLayout.marginWidth = 0;
    topLayout.verticalSpacing = 15;
    topComposite.setLayout(topLayout);
    topComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    // The spacer labels span all rows: four for a leaf (name, address, type, function) and two for
    // a folder, which has no type or function rows.
    int vertSpan = 4;
    if (isFolder) {
      vertSpan = 2;
    }
    // Despite the name, true enables the controls. A group address of kind "EIB" disables them; an
    // element without a group address is editable only if neither it nor any child is imported.
    boolean isDisable = true;
    if (adrsEl != null) {
      GroupAddress groupAddress = adrsEl.getGroupAddress();
      if (groupAddress != null) {
        
        String kind = groupAddress.getKind();
        if (kind.equals("EIB")) {
          isDisable = false;
        }
      } else {
        if( adrsEl.hasChildren()) {
          Vector<AddressesElement> vector = adrsEl.getChildrenAddresses();
          for (int i = 0; i < vector.size(); i++) {
            AddressesElement element = vector.elementAt(i);
            if (element.isImported()) {
              isDisable = false;
              break;
            }
          }
        }
        isDisable = isDisable && !adrsEl.isImported();
      }
    }
    
    // An invisible label carrying the project label text reserves the left column at the width of
    // that text.
    Label fakeLabel = new Label(topComposite, SWT.VERTICAL | SWT.BEGINNING);
    fakeLabel.setText(PROJECT_LABEL);
    fakeLabel.setVisible(false);
    GridData fakeLabelGridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
    fakeLabelGridData.verticalSpan  = vertSpan;
    fakeLabel.setLayoutData(fakeLabelGridData);

    Label nameLabel = new Label(topComposite, SWT.END | SWT.HORIZONTAL);
    nameLabel.setText(NAME_LABEL);
    GridData nameLabelGridData = new GridData(SWT.END,
                                              SWT.CENTER, false, false);
    nameLabel.setLayoutData(nameLabelGridData);

    nameText = new CTextField(topComposite, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL);
    nameText.setText(name);
    nameText.setEnabled(isDisable);
    nameText.addModifyListener(this);
    nameText.addKeyListener(this);
    GridData nameTextGridData = new GridData(SWT.FILL,
                                             SWT.FILL, false, false);
    nameTextGridData.grabExcessHorizontalSpace = true;
    nameText.setLayoutData(nameTextGridData);
    nameText.setBackground(backgroundBottom);
    nameText.setFocus();
    
    fakeLabel = new Label(topComposite, SWT.NONE);
    GridData fakeData = new GridData();
    fakeData.verticalSpan = vertSpan;
    fakeLabel.setLayoutData(fakeData);

    Label addressLabel = new Label(topComposite, SWT.END | SWT.HORIZONTAL);
    addressLabel.setText(ADDRESS_LABEL);
    GridData addressLabelGridData = new GridData(SWT.END, 
                                                 SWT.CENTER, false, false);
    addressLabel.setLayoutData(addressLabelGridData);

    addressText = new Spinner(topComposite, SWT.BORDER | SWT.BEGINNING);
    GridData addressTextGridData = new GridData(SWT.NONE);
    addressText.setEnabled(isDisable);
    int minimum = 0;
    int maximum = MAIN_MAX;

    int kind = adrsEl.getAddressesKind();
    if( isFolder) {
      if (kind == AddressesElement.GROUP_MIDDLE_LEVEL || 
          kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL) {
        maximum = MIDDLE_MAX;
      }
      if (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL) {
        maximum = MAIN_INTERNAL_MAX;
        // An internal main folder's spinner therefore runs from 16 to 31, while middle folders
        // are capped at 7.
        minimum = MAIN_MAX + 1;  // MAIN available addrs: 0-15, INTERMAIN: 16-31
      }
    } else {
      // Leaves edit only the last segment, whose range depends on the project's addressing: 0-2047
      // for two-level, 0-255 for three-level.
      maximum = (groupAddressType == 2)?
                ADDRESS_MAX_2 : ADDRESS_MAX_3;
    }
    addressText.setMinimum(minimum);
    addressText.setMaximum(maximum);
    // For leaves newAddress is the last segment parsed in setAddressesElement; for folders it is
    // the folder's whole address.
    addressText.setSelection(newAddress);
    addressText.setLayoutData(addressTextGridData);
    addressText.setBackground(backgroundBottom);
    addressText.addModifyListener(this);
    if (!isFolder) {
      Label eibTypeLabel = new Label(topComposite, SWT.END | SWT.HORIZONTAL);
      eibTypeLabel.setText(EIB_TYPE_LABEL);
      GridData eibTypeLabelGridData = new GridData(SWT.END, 
          SWT.CENTER, false, false);
      eibTypeLabel.setLayoutData(eibTypeLabelGridData);
      
      // The type combo is read-only unless the stored type is not a key of functions; then it is
      // made editable so that unknown text can be shown.
      int style = SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.BEGINNING;
      if (!typeStr.equals("") && (functions.get(typeStr) == null)) {
        style = SWT.DROP_DOWN | SWT.BORDER | SWT.BEGINNING;
      }
      
      eibTypeCombo = new Combo(topComposite, style);
      String[] knxTypes = types == null ? TYPE_FUNCTION_ITEMS : types;
      eibTypeCombo.setItems(getKnxTypeNames(knxTypes));
      String typeSelected = GroupAddress.knxTypeNames.get(typeStr);
      // a type without a display name (not supported) is shown as it was imported
      eibTypeCombo.setText(typeStr.equals("") ? "" : typeSelected != null ? typeSelected : typeStr);
      GridData eibTypeComboGridData = new GridData(GridData.FILL_HORIZONTAL);

      // An element without a type can always be given one, even when the other controls are
      // locked.
      if(typeStr.equals(""))
        eibTypeCombo.setEnabled(true);
      else
        eibTypeCombo.setEnabled(isDisable);
      
      eibTypeCombo.setLayoutData(eibTypeComboGridData);
      eibTypeCombo.setBackground(backgroundBottom);
      eibTypeCombo.addSelectionListener(this);
      
      Label functionLabel = new Label(topComposite, SWT.END | SWT.HORIZONTAL);
      functionLabel.setText(FUNCTION_LABEL);
      GridData functionLabelGridData = new GridData(SWT.END,
          SWT.CENTER, false, false);
      functionLabel.setLayoutData(functionLabelGridData);
      
      functionCombo = new Combo(topComposite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.BEGINNING);
      GridData functionComboGridData = new GridData(SWT.FILL,
                                                    SWT.FILL,
                                                    false, false);
      functionCombo.setLayoutData(functionComboGridData);
      functionCombo.setEnabled(isDisable);
      functionCombo.setBackground(backgroundBottom);
      functionCombo.addSelectionListener(this);
      
      Vector<String> vector = functions.get(typeStr);
      String[] items = null;
      if (vector == null) {
          items = TYPE_FUNCTION_ITEMS;
      } else {
         items = new String[vector.size()];
         vector.toArray( items);
      }
      functionCombo.setItems( items);
      
      // With a function list, a stored function is widened to the first item that starts with it,
      // and an empty stored function uses the type key as the prefix. When no item matches, the
      // stored text is kept as it is.
      if( typeStr.equals("")) {
        functionStr = "";
      } else if( vector != null ) {
        functionStr = functionStr.equals("") ? typeStr : functionStr;
        for( String func : items ) {
          if( func.startsWith( functionStr)) {
            functionStr = func;
            break;
          }  
        }
        functionCombo.setText(functionStr.equals("") ? typeStr : functionStr);
      } else {
        functionStr = "";
        functionCombo.setText(functionStr);
      }
      GroupAddress groupAddress = adrsEl.getGroupAddress();
      // With a known type the function combo follows the other controls, but it stays usable for
      // an imported group address even when they are locked.
      if (!typeStr.equals("") && vector != null) {
          functionCombo.setEnabled((isDisable || (!isDisable && groupAddress.isImported())) && vector != null);
      } else {
          // With no type or no function list the function combo is locked; an element whose stored
          // type has no function list also gets its type, address and name locked.
          functionCombo.setEnabled(false);
          if (vector == null && !adrsEl.getEIBType().equals("")) {
              eibTypeCombo.setEnabled(false);
              addressText.setEnabled(false);
              nameText.setEnabled(false);
          }
      }
    }
    
  }
  protected void initButtonComposite() {
    super.initButtonComposite();
  }
  /**
   * Only leaves carry a type and a function. A change of EIB type needs willChange's consent;
   * without it the dialog closes, nothing later is written, and open returns the base result
   * because isOkPressed stays false.
   */
  protected void okPressed() {
    if( !isFolder) {
      if( !typeStr.equals( adrsEl.getEIBType())) {
          if (!willChange()) {
              shell.dispose();
              return;
          }
          adrsEl.setEIBType(typeStr);
      }
      // A new function whose data type is the BYTE3 RGB subtype also needs consent; a refusal here
      // closes the dialog after a type change above has already been stored.
      if( !functionStr.equals( adrsEl.getFunction())) {
        int type = ObjectUtil.getFunctionType(functionStr);
        if (DataTypePropertyDescriptor.ExtendedEIBType.BYTE3_RGB.getEibSubType() == DataTypePropertyDescriptor.convertEibTypeToDataType(type)){
            if (!willChange()){
                shell.dispose();
                return;
            }
        }
        adrsEl.setFunction( functionStr);
      }
    }
    if( !name.equals( adrsEl.getName()))
      adrsEl.setName( name);
    
    // The full address is rebuilt from the stored prefix and the spinner value. For a three-level
    // leaf stored as 1/2/3 with the spinner at 7, the prefix 1/2/ plus 7 gives 1/2/7, which is
    // parsed back to an int. If the string has no '/', lastIndexOf gives -1 and only the spinner
    // value is parsed.
    String str = "";
    if( groupAddressType == 3) {
      str = KnxUtil.toString( address);
    } else {
      str = KnxUtil.to2DigitsString( address);
    }
    int index = str.lastIndexOf( "/"); //$NON-NLS-1$
    str = str.substring( 0, index + 1);
    str = str + newAddress;
    
    if( groupAddressType == 3) {
      newAddress = KnxUtil.toAddress( str);
    } else {
      newAddress = KnxUtil.toAddress2Digits( str);
    }
    
    // The element is updated only when the rebuilt address differs from the stored one.
    if( newAddress != address)
      adrsEl.setAddresses( newAddress);
    
    isOkPressed = true;
    
    shell.dispose();
  }
  
  /**
   * Returns true when there is no group address, or when it is neither used nor has zombies. When
   * it is unused but has zombies, it proceeds without asking. When it is used, only YES counts as
   * consent.
   */
  private boolean willChange() {
      GroupAddress groupAddress = adrsEl.getGroupAddress();
      boolean hasZombies = ((groupAddress != null) && (!groupAddress.isUsed()) && (groupAddress.hasZombies()));
      if ((groupAddress != null) && (groupAddress.isUsed() || hasZombies)) {
          int result = -1;
          if (!groupAddress.isUsed() && hasZombies) {
              result = MessageDialog.YES;
          } else {
              // The question is shown on a shell obtained from LibraryArea, not on this dialog's
              // shell.
              result = MessageDialog.openConfirmationDialog(LibraryArea.getAnyShell(), Messages.getString("GroupAddress.TypeChangingTitle"), Messages.getString("GroupAddress.RemoveAssignedGAQuestion")); //$NON-NLS-1$ //$NON-NLS-2$
          }
          return result == MessageDialog.YES;
      }
      return true;
  }

  /**
   * Returns the edited element once okPressed has completed, so callers can tell OK from cancel;
   * otherwise it returns the base class result.
   */
  public Object open() {
    Object open = super.open();
    if( isOkPressed) {
      return adrsEl;
    }
    return open;
  }
  /**
   * The non-internal kinds make this a GA dialog. Only group addresses, normal or internal, are
   * leaf addresses; every other kind is edited as a folder.
   */
  public void setAddressesElement( AddressesElement el) {
    adrsEl = el;
    isGA = false;
    int kind = adrsEl.getAddressesKind();
    if( kind == AddressesElement.GROUP_ADDRESS ||
        kind == AddressesElement.GROUP_MIDDLE_LEVEL ||
        kind == AddressesElement.GROUP_MAIN_LEVEL) {
      isGA = true;
    }
    AddressesElement adrsParent = adrsEl.getParent();
    childrenAddresses = null;
    
    int addressType = Project.getActiveProject().getGroupAddressType();

    // Without siblings childrenAddresses stays null and no duplicate check applies; childrenNames
    // is not reset here.
    if( adrsParent.hasChildren()) {
      childrenAddresses = new Vector<String>();
      childrenNames = new Vector<String>();
      Vector<AddressesElement> children = adrsParent.getChildren();
      boolean prefixScanned = false;
      for( int i = 0; i < children.size(); i++) {
        AddressesElement element = children.elementAt( i);
        if( element.hashCode() != adrsEl.hashCode()) {
          childrenNames.addElement( element.getName());
          int addresses = element.getAddresses();
          int addressesKind = element.getAddressesKind();
          if( addressesKind == AddressesElement.GROUP_ADDRESS || 
              addressesKind == AddressesElement.INTERNAL_GROUP_ADDRESS) {
            // For leaf siblings only the text after the last '/' is kept: 1/2/3 gives the prefix
            // 1/2 and the value 3. A value already in the list is not added twice.
            String str = addressType == 3 ? KnxUtil.toString( addresses) : KnxUtil.to2DigitsString( addresses);
            int index = str.lastIndexOf( "/"); //$NON-NLS-1$
            String groups = str.substring( 0, index);
            str = str.substring( index + 1);
            // While handling the first leaf sibling, every address in allAddresses that starts with the
            // same group prefix is also recorded. The edited element is skipped everywhere by
            // comparing hash codes.
            if( !prefixScanned) {
              prefixScanned = true;
              for (int j = 0; j < allAddresses.size(); j++) {
                AddressesElement tmpEl = allAddresses.elementAt(j);
                if (tmpEl != null && adrsEl != null && tmpEl.hashCode() != adrsEl.hashCode()) {
                  int tmpAddress = tmpEl.getAddresses();
                  String string = addressType == 3 ? KnxUtil.toString( tmpAddress) : KnxUtil.to2DigitsString( tmpAddress);
                  if (string.startsWith(groups)) {
                    string = string.substring( string.lastIndexOf( "/") + 1);
                    if (childrenAddresses.indexOf(string) == -1) {
                      childrenAddresses.addElement(string);
                    }
                  }
                }
              }
            }
            if( childrenAddresses.indexOf( str) == -1) {
              childrenAddresses.addElement( str);
            }
          } else {
            // Folder siblings contribute their whole integer address as text, which is the same
            // form as a folder spinner value.
            childrenAddresses.addElement( "" + addresses);
          }
        }
      }
    }
    isFolder = false;
    name = adrsEl.getName();
    name = (name == null) ? "" : name;
    address = adrsEl.getAddresses();
    newAddress = address;
    functionStr = getTextValue(adrsEl.getFunction());
    typeStr = getTextValue(adrsEl.getEIBType());

    // For a leaf, the spinner starts at the last segment; a parse failure is logged and leaves
    // newAddress at the full address.
    if( kind == AddressesElement.GROUP_ADDRESS || 
        kind == AddressesElement.INTERNAL_GROUP_ADDRESS) {
      addressStr = addressType == 3 ? KnxUtil.toString( address) : KnxUtil.to2DigitsString( address);
      int index = addressStr.lastIndexOf( "/"); //$NON-NLS-1$
      addressStr = addressStr.substring( index + 1);
      try {
        newAddress = Integer.parseInt( addressStr);
      } catch (NumberFormatException nfe) {
        Activator.getDefault().getLog().log( new Status( IStatus.ERROR, "com.zennotec.ipp.library", nfe.getMessage(), null, nfe));
      }
    } else {
      isFolder = true;
    }
  }
  public AddressesElement getAddressesElement() {
    return adrsEl;
  }
  
  /**
   * Null becomes empty and other values lose surrounding whitespace, so later equals checks never
   * see null.
   */
  private String getTextValue(String txt) {
    String result = txt;
    if (txt == null) {
      result = "";
    } else {
      result = txt.trim();
    }
    return result;
  }

  /**
   * Combo handling runs after the base class has handled the event; the help button opens the
   * modal_actionparam context.
   */
  public void widgetSelected(SelectionEvent event) {
    super.widgetSelected(event);
    
    Object source = event.getSource();
    if( source == helpButton) {
    	HelpUtil.openHelp( "modal_actionparam"); //$NON-NLS-1$
    }
    
    if( source instanceof Combo) {
      Combo combo = (Combo) source;
      if( combo == eibTypeCombo) {
        // The combo shows display names, so the chosen text is mapped back to its type key; an
        // unmatched text gives the empty key, which has no function list.
        String name = eibTypeCombo.getText();
        String text = getKnxTypeByName(name);
        Vector<String> vector = functions.get(text);
        String[] items = null;
        if (vector == null) {
            items = TYPE_FUNCTION_ITEMS;
        } else {
            items = new String[vector.size()];
            vector.toArray(items);
        }
        Integer integer = selFunctionInd.get(text);
        int selFunc = 0;
        if( integer != null) {
          selFunc = integer.intValue();
        }
        // The function list is rebuilt and preselected, and functionStr takes the selected text,
        // so every type change resets the function.
        functionCombo.setItems( items);
        functionCombo.select( selFunc);
        // A function can be chosen only for types that have their own list.
        functionCombo.setEnabled(vector != null);
        typeStr = text;
        functionStr = functionCombo.getText();
      } else if( combo == functionCombo) {
        String text = functionCombo.getText();
        if( !text.equals( functionStr)) {
          functionStr = text;
        }
      }
      updateOKStatus();
    }
  }

  /**
   * Enter in the name field acts as OK, but only while updateOKStatus has the button enabled.
   */
  public void keyPressed(KeyEvent e) {
    if( e.character == '\r' && okButton.isEnabled()) {
      okPressed();
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  /**
   * The border is drawn one pixel inside the width and height so that its right and bottom edges
   * stay visible.
   */
  public void paintControl(PaintEvent e) {
    super.paintControl(e);
    if(e.widget.equals(addressComposite)) {
      e.gc.setForeground(ColorHolder.outlineContentProjectDialogColor);
      e.gc.drawRectangle(0, 0,addressComposite.getBounds().width-1,addressComposite.getBounds().height-1);
    }
  }

  /**
   * A spinner value already used by a sibling shows ADDRESS_ERROR and leaves newAddress at its
   * last free value; updateOKStatus then rechecks the whole state.
   */
  public void modifyText(ModifyEvent e) {
    Object source = e.getSource();
    if( source instanceof Text) {
      if( source == nameText) {
        Text text = (Text) source;
        String string = text.getText();
        
        if (childrenNames != null) {
          addressText.setToolTipText(null);
          name = string;
        }
      }
    } else if( source instanceof Spinner) {
      if( source == addressText) {
        Spinner spinner = (Spinner) source;
        int sel = spinner.getSelection();
        
        if( childrenAddresses != null) {
          int index = childrenAddresses.indexOf( "" + sel); //$NON-NLS-1$
          if( index != -1) {
            addressText.setToolTipText( null);
            addressText.setToolTipText( ADDRESS_ERROR);
          } else {
            addressText.setToolTipText( null);
            newAddress = sel;
          }
        }
      }
    }
    
    updateOKStatus();
  }

  /**
   * Rerun after every edit and selection: OK needs a non-empty name, a free address and, when zero
   * addresses are disallowed, no all-zero result.
   */
  private void updateOKStatus() {
    String text = nameText.getText();
    boolean empty = text.equals( ""); //$NON-NLS-1$
    boolean isCorrect = true;
    
    if( childrenNames != null) {
        String string = nameText.getText();
        addressText.setToolTipText(null);
        name = string;
    }
    // A value counts as taken when another entry uses it and it differs from address, or when it
    // lies above the spinner maximum.
    if( isCorrect && childrenAddresses != null) {
      int sel = addressText.getSelection();
      int index = childrenAddresses.indexOf( "" + sel); 
      if ((index != -1 && sel != address) || 
          (index == -1 && sel > addressText.getMaximum())) { // "-1" means there is no group address in the same folder
        isCorrect = false;
        addressText.setToolTipText( null);
        addressText.setToolTipText( ADDRESS_ERROR);
      } else {
        addressText.setToolTipText( null);
        newAddress = sel;
      }
    }
    
    // Zero addresses are allowed unless the system property IPP.allowCreateZeroGA is exactly the
    // string false.
    boolean allowZeroGA = !"false".equals(System.getProperty("IPP.allowCreateZeroGA"));
    boolean canChangeAddress = true;
    if (!allowZeroGA){
        int kind = adrsEl.getAddressesKind();
        int sel = addressText.getSelection();
        // With the spinner at 0, a leaf is blocked when every higher segment is also
        // 0: parent and grandparent for three-level addresses, parent only for two-level ones.
        // Folders are blocked when a descendant leaf would end in 0 under an all-zero prefix.
        if (sel == 0){
            if (kind == AddressesElement.GROUP_ADDRESS || kind == AddressesElement.INTERNAL_GROUP_ADDRESS){
                AddressesElement parent2 = adrsEl.getParent();
                int parAddress = parent2.getAddresses();
                if (groupAddressType == 3){
                    AddressesElement parParent = parent2.getParent(); 
                    if (parParent.getAddresses() == 0 && parAddress == 0)
                        canChangeAddress = false;
                } else if (parAddress == 0) {
                    canChangeAddress = false;
                }
            } else if (kind == AddressesElement.GROUP_MIDDLE_LEVEL
                    || kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL){
                // A middle folder set to 0 under main folder 0 is blocked if any leaf inside it
                // ends in 0, because that leaf would become 0/0/0.
                AddressesElement parParent = adrsEl.getParent(); 
                int parAddress = parParent.getAddresses();
                if (parAddress == 0)
                    canChangeAddress = !hasZeroInChildren(adrsEl);
            } else if (kind == AddressesElement.GROUP_MAIN_LEVEL
                    || kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL){
                // For three-level addressing, a main folder set to 0 checks each middle child at
                // address 0 for a leaf ending in 0; for two-level addressing the leaves are its
                // direct children.
                if (groupAddressType == 3){
                    Vector<AddressesElement> children = adrsEl.getChildren();
                    for (AddressesElement child : children) {
                        if (child.getAddresses() == 0){
                            canChangeAddress = !hasZeroInChildren(child);
                            if (!canChangeAddress)
                                break;
                        }
                    }
                } else {
                    canChangeAddress = !hasZeroInChildren(adrsEl);
                }
                
            }
        }
    }
    
    okButton.setEnabled( !empty && isCorrect && canChangeAddress);
  }
  
  /**
   * Only leaf kinds count. A child counts when the text after its last '/' is exactly "0";
   * addresses without '/' are ignored.
   */
  private boolean hasZeroInChildren(AddressesElement address) {
      Vector<AddressesElement> gas = address.getChildren();
      boolean hasZero = false;
      for (AddressesElement ga : gas) {
          int kind = ga.getAddressesKind();
          if (kind == AddressesElement.GROUP_ADDRESS || kind == AddressesElement.INTERNAL_GROUP_ADDRESS){
              // The segment is read from the leaf's group address text, and the loop stops at the
              // first match.
              String addressAsString = ga.getGroupAddress().getAddressAsString();
              int lastIndex = addressAsString.lastIndexOf('/');
              if (lastIndex != -1){
                  String last = addressAsString.substring(lastIndex + 1);
                  if (last.equals("0")){
                      hasZero = true;
                      break;
                  }
              }
          }
      }
      return hasZero;
  }
  
  /**
   * Keeps the order of knxTypes and drops types without a display name, so such types cannot be
   * picked from the list.
   */
  private String[] getKnxTypeNames(String[] knxTypes) {
      List<String> names = new LinkedList<String>();
      for (String type : knxTypes) {
          String name = GroupAddress.knxTypeNames.get(type);
          if (name != null)
              names.add(name);
      }
      return names.toArray(new String[0]);
  }
  
  /**
   * Reverse lookup by a linear scan of the map: the first key whose display name equals the text
   * is returned, and an unknown name yields the empty string.
   */
  private String getKnxTypeByName(String name) {
      Set<String> keys = GroupAddress.knxTypeNames.keySet();
      for (String type : keys) {
          String knxName = GroupAddress.knxTypeNames.get(type);
          if (name.equals(knxName)) {
              return type;
          }
      }
      return "";
  }
  
}
