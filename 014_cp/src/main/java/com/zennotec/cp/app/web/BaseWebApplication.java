/*
 * Binds form inputs on a configuration web page to properties in a ConfigNode tree from a
 * CPConfigurable, checks values as the browser changes them, and writes them back on submit.
 * setParams must run first: it loads the root node, builds the form with reset and submit buttons,
 * and registers an optional event handler. The init*Component methods map each input to a
 * WebProperty in two Hashtables; configurationUpdated pushes stored values into the inputs, and
 * formSubmitted reads form values back, stores them and saves the tree. Per-session component
 * values override shared ones, and WebAppActivator.notifyChannel follows each change.
 */
package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WRadio;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.ChangeListener;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;
import org.welnetra.services.wgui.validator.DoubleMinMaxValidator;
import org.welnetra.services.wgui.validator.IntegerMinMaxValidator;
import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public abstract class BaseWebApplication implements CPWebApplication, ChangeListener, FormActionListener, ActionListener {

    /**
     * Static, so it is shared by every instance; setParams replaces it with a one-element array
     * holding that instance's appType, so the most recent setParams call of any instance decides
     * the value all instances see.
     */
    protected static String[] ROOT_PATH = {"/"};

    /**
     * Components css class names
     */
    protected static String TEXT_CSS_CLASS = "text";
    protected static String SELECT_CSS_CLASS = "select";
    protected static String CHECKBOX_CSS_CLASS = "checkbox";

    /**
     * Component for radio button like behaviour
     */
    protected static String RADIO_CSS_CLASS = "radio";
    
    /**
     * additional styles
     */
    protected static String DISABLE_CSS_CLASS = "disable";
    protected static String INVALID_CSS_CLASS = "invalid";
    protected static String REQUIRED_CSS_CLASS = "required";

    /* Web application configuration fields */

    /**
     * The (root) application that handles the application configuration.
     */
    protected String appType;

    /**
     * The instance of this application.
     */
    protected int instanceId;

    /**
     * The instance ResourceType of new web instance.
     */
    protected String resourceType;
    
    /**
     * Start index of components to be created in this application.
     */
    protected int startIndex;

    /**
     * Button for form reset (cancel)
     */
    protected LWButton resetButton;

    /**
     * Button for form submit
     */
    protected LWButton submitButton;

    /**
     * Form as container for all components
     */
    protected LWForm form;

    /**
     * User levels items for select list
     */
    protected WComboBox userLevelComboBox = null;


    /**
     * The web application config node.
     */
    private CPConfigurable configuration;
    /**
     * Working tree that submit edits and then hands to configuration.setConfig;
     * configurationUpdated replaces it with a fresh getConfig result. After setParams it is never
     * null, because an empty node named appType stands in when the configurable returns none.
     */
    private ConfigNode rootConfigNode;

    /**
     * Group for Web Application full alias
     */
    private int group;
    /**
     * Built in setParams as the full page alias plus "?iId=" and the instance id, so instance 3
     * ends in "?iId=3". It is both the channel alias used by getAlias for subscribe and
     * unsubscribe and the URL reloadPage loads into the content frame.
     */
    private String fullAlias;

    /**
     * Structures for mapping of the web components (inputs)
     */
    private Hashtable webComponents = new Hashtable();
    /**
     * addWebProperty fills both tables: webComponents maps each input to its property name and
     * webProperties maps that name to the WebProperty, so lookups work from either side.
     * Registering a second property under a name already in use replaces the first in
     * webProperties.
     */
    private Hashtable webProperties = new Hashtable();


    /**
     * Component indicator of invalid value
     */
    private Vector invalidProperties;

    /**
     * Bundle context of this application
     */
    protected BundleContext bc;

    /**
     * Codes for initComponent(..., byte validatorType); the switch there builds the matching
     * validator, and any other byte leaves the input without a validator.
     */
    public static final byte PIN_VALIDATOR  = 1;
    public static final byte IP_VALIDATOR   = 2;
    public static final byte TIME_VALIDATOR = 3;

    /**
     * showErrorMsg(byte) turns a code into the locale key "error.<code>.text" in the "webaccess"
     * resource, so code 1, which formSubmitted raises for pending invalid values, looks up
     * "error.1.text".
     */
    public static final byte IVALID_VALUE_ERROR_CODE      = 1;
    public static final byte CAN_NOT_REMOVE_ERROR_CODE    = 2;
    public static final byte SHARE_IN_USE_ERROR_CODE      = 3;
    public static final byte MAX_REACHED_ERROR_CODE       = 4;
    public static final byte PASSWORD_NOT_MATCHED_ERROR_CODE = 5;
    public static final byte WRONG_IP_ERROR_CODE          = 6;
    public static final byte WRONG_MASK_ERROR_CODE        = 7;
    public static final byte WRONG_GW_ERROR_CODE          = 8;


    /**
     * Locale key whose text a locale property shows when the configuration has no value. On
     * submit, a form value equal to that text counts as unset and the stored property is removed
     * rather than saving the display text.
     */
    public static final String USE_DEFAULT_KEY = "use_defaults";

    /**
     * Event topics; additionalConfigurationUpadated compares the received topic with CP_PIN_CONFIG
     * to refresh the user level labels.
     */
    public static String CP_PIN_CONFIG = "com/zennotec/config/CP-PIN";
    public static String CP_FILE_CONFIG = "com/zennotec/config/CP-FILE";
    public static String SHELL_INITED = "com/zennotec/shell/inited";
    
    /**
     * Event listener for additional services
     */
    private ServiceRegistration addConfigHandlerReg = null;
    /**
     * Created and registered only when getAdditionalConfigTopic returns a non-null topic array;
     * unregisterAddConfigHandler releases both the registration and the handler.
     */
    private AddConfigHandler addConfigHandler = null;
    
    /**
     * Submit event flag
     */
    private boolean isSubmit = false;

    /**
     * Cached EventHandler class used for the service registration
     */
    static Class eventHandlerClass;

    /**
     * Subclasses build their own inputs here, normally through the init*Component methods, which
     * need the form that setParams creates.
     */
    public abstract void initComponents(String jspAlias, String title);

    /**
     * Set the parameters of this web application container (Web Session).
     * 
     * @param bc
     * @param appType
     * @param instanceId
     * @param configuration
     * @param jspAlias
     * @param group
     * @param resourceType
     * @param startIndex
     */
    public void setParams(BundleContext bc, String appType,
            int instanceId, CPConfigurable configuration, String jspAlias, int group, String resourceType, int startIndex) {
        this.bc = bc;

        this.appType = appType;

        this.instanceId = instanceId;
        
        // Overwrites the static root path for all instances, not just this one.
        ROOT_PATH = new String[]{appType};

        this.configuration = configuration;
        // The configurable must not be null. A null config is replaced by an empty node named
        // appType, so getConfigNode always has a root to walk or extend.
        rootConfigNode = configuration.getConfig();
        if (rootConfigNode == null)
        {
            rootConfigNode = new ConfigNode();
            rootConfigNode.setName(appType);
        }

        this.group = group;
        this.resourceType = resourceType;
        this.startIndex = startIndex;

        // The alias combines the group-specific page alias with the instance id; reloadPage and
        // the channel subscription in formSubmitted and actionPerformed both depend on this exact
        // string.
        fullAlias = new StringBuffer().append(WebAppActivator.getFullAlias(group, jspAlias)).
                append("?iId=").append(instanceId).toString();

        // Cleared so that a reused instance does not ignore its first submit.
        isSubmit = false;

        // Framework components take fixed offsets from startIndex: form 99, reset 97, submit 98. A
        // subclass that numbers its own components from startIndex has to stay clear of those
        // three ids, and every component gets the instance id as a string.
        form = new LWForm(startIndex + 99, instanceId+"");
        ((WForm)form).setName("myform");
        ((WForm)form).setTarget("submitFrame");
        ((WForm)form).addFormActionListener(this);

        // The reset button alone registers this as its ActionListener, so actionPerformed sees
        // only reset clicks and reloads the page from stored configuration.
        resetButton = new LWButton(startIndex + 97, instanceId+"");
        ((WResource)resetButton).setResourceType(resourceType);
        ((WLabel)resetButton).setText("$reset_button_label");
        ((WComponent)resetButton).setTabindex("100");
        ((WCommand)resetButton).addActionListener(this);
        ((WForm)form).addInput(resetButton);

        // The submit button gets no listener; its click script submits the page form after 200 ms,
        // and the form reports that submit through formSubmitted because this was added as its
        // FormActionListener.
        submitButton = new LWButton(startIndex + 98, instanceId+"");
        ((WResource)submitButton).setResourceType(resourceType);
        ((WLabel)submitButton).setText("$submit_button_label");
        ((WComponent)submitButton).setOnmouseclick("setTimeout('top.w.main.content.document.myform.submit();', 200);");
        ((WComponent)submitButton).setTabindex("0");
        ((WForm)form).addInput(submitButton);

        // Holds names of inputs whose last value failed validation with no valid fallback; while
        // it is non-empty formSubmitted refuses to store anything.
        invalidProperties = new Vector();

        // Needs bc, which is set at the start of this method, so it has to stay after that
        // assignment.
        registerAddConfigHandler();
        
    }

    public String getAlias() {
        return fullAlias;
    }

    public int getGroup() {
        return group;
    }

    public int getPreferedPosition() {
        return 0;
    }

    /**
     * @see com.zennotec.cp.app.web.CPWebApplication#getInstanceId() 
     */
    public int getInstanceId() {
        return instanceId;
    }

    /**
     * @see com.zennotec.cp.app.web.CPWebApplication#getApplicationType() 
     */
    public String getApplicationType() {
        return appType;
    }

    /**
     * Reacts to one input change: drops events from invalid sessions, validates text fields in
     * place, and lets a control checkbox enable or disable its paired input for the sending
     * session only.
     */
    public void stateChanged(ChangeEvent event) {
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn())
                System.out.println("Event from invalid session. Skip.");
            return;
        }
        WComponent cmp = ((WebEvent)event).getWComponent();

        String sessionId = ((WebEvent)event).getSessionId();

        if (Logger.isDebugOn())
            System.out.println(new StringBuffer("[WebApp] CHANGED EVENT FROM ").
                    append(cmp.getComponentId()).append(" sId: ").append(sessionId).append(" value: ").append(event.getValue()).toString());

        
        // Finds the property registered for the changed input through webComponents and then
        // webProperties.
        WebProperty webProperty = getWebProperty((WInput)cmp);
        if (webProperty != null)
        {
            // Only text fields pass through validate; the event value is replaced with the result,
            // which may be the previous value, the default, or a formatted form of the typed text.
            if (cmp instanceof WTextField)
            {
                // Validate the text component
                String validatedValue = validate(webProperty, event.getValue(), sessionId);
                event.setValue(validatedValue);
            }
            // A control checkbox named X_CHECK drives input X: the value "false" (unchecked)
            // enables X for this session and "true" disables it. For example "DELAY_CHECK"
            // reporting "true" disables "DELAY".
            if (webProperty.isControlCheckBox())
            {
                String  value = event.getValue();
                if (Logger.isDebugOn())
                {
                    System.out.println(new StringBuffer("################# CONTROL CHECKBOX EVENT : ").
                            append(webProperty.getName()).toString());
                }
                String controlCheckBoxName = webProperty.getName();
                WInput contolInput = getControlInput(controlCheckBoxName);
                boolean contolInputEnabled = "false".equals(value);
                setEnabled(contolInput, contolInputEnabled, sessionId);
            }
        }
        
        // Pushes the accumulated component changes out to connected clients.
        WebAppActivator.notifyChannel();
    }

    public int getEventFilter() {
        return 0;
    }

    public void formReset(ActionEvent event) {
    }

    /**
     * Reads every real property from the submitting session's form, stores or removes it in
     * rootConfigNode, runs handleSubmit, saves the tree through the configurable, then reloads the
     * page. Pending invalid values or a submit already in progress stop it early.
     */
    public void formSubmitted(ActionEvent event) {
        
        // The debug dump prints only the first value of each named form input and runs before the
        // session check.
        if (Logger.isDebugOn())
        {
            System.out.println(new StringBuffer("[").append(appType).append(", ").append(instanceId).
                    append("] formSubmitted STARTED..").toString());
            Enumeration en = ((WForm)form).getInputNames();
            StringBuffer buffer = new StringBuffer();
            while (en.hasMoreElements())
            {
                String name = (String)en.nextElement();
                buffer.append(new StringBuffer("\nparam: ").append(name).append("=").
                        append(((WForm)form).getInputValue(name)[0]).toString());
            }
            System.out.println(buffer.toString());
        }
            
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn())
                System.out.println("Event from invalid session. Skip.");
            return;
        }

        // Any pending invalid property blocks the whole submit: an alert for error code 1 is sent
        // and nothing is written to the configuration.
        if (invalidProperties.size() > 0)
        {
            // TODO: invalidProperties.message
            if (Logger.isDebugOn())
            {
                System.out.println(new StringBuffer("HAS INVALID VALUES: ").append(invalidProperties).toString());
            }
            showErrorMsg(IVALID_VALUE_ERROR_CODE);
            isSubmit = false;
            return;
        }

        String sessionId = ((WebEvent)event).getSessionId();


        WebProperty webProperty = null;
        WInput formInput = null;
        String inputValue = null;
        String webPropertyName = null;

        // A second submit arriving while one is in progress returns here; the flag is cleared
        // again at the end of this method and on the invalid-value path above.
        if (isSubmit)
        {
            // Ignore submit events till reset request form the web client
            // process.
            return;
        }
        isSubmit = true;

        // to avoid reseting of changed components
        SessionHandler.unsubscribeChannel(getAlias());

        // Each property is handled in its own try block, so a failure is logged and the loop moves
        // on to the next property instead of ending the submit.
        Enumeration e = listWebProperties();
        while (e.hasMoreElements())
        {
            try
            {
                webProperty = (WebProperty)e.nextElement();
                webPropertyName = webProperty.getName();
                if (webProperty.isRealProperty())
                {
                    formInput = webProperty.getWComponent();

                    // getFormValue returns null for an input disabled in this session, which leads
                    // to the property being removed below.
                    inputValue = getFormValue(formInput, sessionId);

                    // For a control input a checked partner checkbox stores "0", the same value
                    // updateControlInput later reads back as checkbox checked and input disabled.
                    if (webProperty.isControlInput())
                    {
                        WCheckBox controlCheckBox = getContolCheckBox(webPropertyName);
                        String controlCheckBoxValue = getFormValue(controlCheckBox, sessionId);
                        if (controlCheckBox == null)
                        {
                            // TODO: unknown error!!!
                            // THE control checkbox is not presented in form!!!
                            // No value to be set
                            inputValue = null;
                        } else if ("true".equals(controlCheckBoxValue))
                        {
                            // control checkbox checked - input disabled
                            inputValue = "0";
                        }
                    }

                    // Converts the displayed text into the stored form; the base
                    // formatComponentValue returns a fixed string for any input.
                    if (webProperty.isFormatable() && inputValue != null)
                    {
                        inputValue = formatComponentValue(webPropertyName, inputValue);
                    }

                    // If the user left the locale default text in place, the value is treated as
                    // unset so the configuration keeps no copy of that text.
                    if (webProperty.isLocaleProperty())
                    {
                        String defaultText = getLocaleProperty(resourceType, USE_DEFAULT_KEY);
                        if (inputValue != null && inputValue.equals(defaultText))
                        {
                            inputValue = null;
                        }
                    }

                    // Store when a value exists and the property is required or differs from the
                    // default's string form; otherwise remove it so the default applies. With
                    // default Integer 30 and not required, "30" removes the property while "45"
                    // stores a value built from "45" with the default's type.
                    String defaultValue = getWebDefaultValueAsString(webProperty);
                    boolean required = webProperty.isRequired();
                    if (inputValue != null && (required || !defaultValue.equals(inputValue)))
                    {
                        setConfigProperty(webProperty, inputValue);
                    } else {
                        removeConfigProperty(webProperty);
                    }
                }
            } catch (Exception ex)
            {
                System.out.println(new StringBuffer("FAILED TO PROCESS SUBMIT for : ").append(webPropertyName).toString());
                ex.printStackTrace();
            }
        }
        
        WebAppActivator.notifyChannel();

        // Call the handleSubmit() for custom configuration handling
        try
        {
            // Runs after the generic properties are written and before setConfig, so changes a
            // subclass makes to rootNode are saved in the same call; a failure here is logged and
            // the tree is still saved.
            handleSubmit(rootConfigNode);
        } catch (Exception e1)
        {
            System.out.println(new StringBuffer().append("[").append(appType).append(", ").append(instanceId).
                    append("] handleSubmit() FAILED ").toString());
            e1.printStackTrace();
        }

        // at the end set configuration
        try
        {
            // Hands the whole edited tree to the configurable; a failure is logged and the page
            // still reloads.
            configuration.setConfig(rootConfigNode);
        } catch (Exception e1)
        {
            e1.printStackTrace();
            Logger.error("Failed to set configuration!", e1);
        }

        // Resubscribing before reloadPage lets the reload script reach the channel under this
        // alias.
        SessionHandler.subscribeChannel(getAlias());

        // force reset of all sessions
        reloadPage();

        // Cleared only after the full run, so submits arriving during saving are ignored.
        isSubmit = false;

        if (Logger.isDebugOn())
        {
            System.out.println(new StringBuffer("[").append(appType).append(", ").append(instanceId).
                    append("] formSubmitted FINISHED.").toString());
        }
    }

    /**
     * Uses the naming rule that a control checkbox is registered as the input's name plus
     * "_CHECK". getWebProperty throws IllegalArgumentException when that name is not registered,
     * and the cast fails if the component is not a checkbox.
     */
    protected WCheckBox getContolCheckBox(String controlInputName)
    {
        WebProperty controlCheckBoxWeb = getWebProperty(new StringBuffer().append(controlInputName).append("_CHECK").toString());
        return (WCheckBox)controlCheckBoxWeb.getWComponent();
    }

    /**
     * Takes off the last six characters, the length of "_CHECK": "DELAY_CHECK" (11 characters)
     * gives substring(0, 5), which is "DELAY". A name shorter than six characters throws
     * StringIndexOutOfBoundsException.
     */
    protected WInput getControlInput(String controlCheckBoxName)
    {
        // strip the "_CHECK" suffix of the control checkbox name
        WebProperty controlInputWeb = getWebProperty(
                controlCheckBoxName.substring(0, controlCheckBoxName.length() - 6));
        return controlInputWeb.getWComponent();
    }

    /**
     * Only the reset button is acted on. Reset drops all invalid markers and reloads every input
     * from the stored configuration, which also discards each session's unsaved edits, then
     * reloads the page; other components' actions pass through with no effect.
     */
    public void actionPerformed(ActionEvent event) {
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn())
                System.out.println("Event from invalid session. Skip.");
            return;
        }

        WComponent component = ((WebEvent)event).getWComponent();

        if (component == resetButton) {
            if (Logger.isDebugOn())
                System.out.println("Form reset.");

            invalidProperties.clear();

            // to avoid reseting of changed components
            SessionHandler.unsubscribeChannel(getAlias());
            
            configurationUpdated();

            SessionHandler.subscribeChannel(getAlias());

            reloadPage();
        }
    }
    
    /**
     * Returns a live enumeration of the Hashtable keys, in no defined order.
     */
    public Enumeration listWebPropertiesKeys()
    {
        return webProperties.keys();
    }
    
    /**
     * Throws IllegalArgumentException instead of returning null, so callers never receive null for
     * an unregistered name.
     */
    public WebProperty getWebProperty(String webPropertyKey)
    {
        WebProperty webProperty = (WebProperty)webProperties.get(webPropertyKey);
        if (webProperty == null)
        {
            throw new IllegalArgumentException(new StringBuffer("No such web property ").append(webPropertyKey).toString());
        }
        return webProperty;
    }
    
    /**
     * Hashtable order is unspecified, so submit and update visit properties in no fixed order.
     */
    private Enumeration listWebProperties()
    {
        return webProperties.elements();
    }

    /**
     * @see com.zennotec.cp.app.web.CPWebApplication#getComponentsStartIndex() 
     */
    public int getComponentsStartIndex()
    {
        return startIndex;
    }
    
    /**
     * @see com.zennotec.cp.app.web.CPWebApplication#getResourceType() 
     */
    public String getResourceType()
    {
        return resourceType;
    }

    /**
     * Builds options for values startValue to endValue inclusive, with ids numbered from
     * startComponentIndex. For 5..7 and start id 200 the ids are 200, 201, 202, the values "5",
     * "6", "7" and the texts prefix plus the value. If endValue is below startValue no option is
     * added.
     */
    protected static void createComboboxItems0(WComboBox combo, String resType, int startComponentIndex,
            String webInstanceId, String propPrefix, int startValue, int endValue) throws ValidationException
    {
        int optionsSize = endValue - startValue + 1;
        WOption option;
        for (int i = 0; i < optionsSize; i++)
        {
            option = new WOption(startComponentIndex + i, webInstanceId);
            ((WResource)option).setResourceType(resType);
            ((WSelect)option).setText(new StringBuffer().append(propPrefix).append(startValue + i).toString());
            ((WInput)option).setValue(new StringBuffer().append(startValue + i).append("").toString());
            combo.addOption(option);
        }
    }

    /**
     * Unlike createComboboxItems0 the id is offset by the value itself, startComponentIndex + i -
     * 1. For values 5..7 with start id 200 the ids are 204, 205, 206, and value 1 takes
     * startComponentIndex exactly.
     */
    protected static void createComboboxItems(WComboBox combo, String resType, int startComponentIndex,
            String webInstanceId, String propPrefix, int startValue, int endValue) throws ValidationException
    {
        WOption option;
        for (int i = startValue; i <= endValue; i++)
        {
            option = new WOption(startComponentIndex + i - 1, webInstanceId);
            ((WResource)option).setResourceType(resType);
            ((WSelect)option).setText(new StringBuffer().append(propPrefix).append(i).toString());
            ((WInput)option).setValue(new StringBuffer().append(i).append("").toString());
            combo.addOption(option);
        }
    }

    /**
     * labels and values are parallel arrays; values decides the count, so a shorter labels array
     * throws ArrayIndexOutOfBoundsException. Option text is prefix plus label.
     */
    protected static void createComboboxItems(WComboBox combo, String resType,
            int startComponentIndex, String webInstanceId, String prefix, String[] labels, String[] values) throws ValidationException
    {
        WOption option;

        for (int i = 0; i < values.length; i++)
        {
            option = new WOption(startComponentIndex + i, webInstanceId);
            ((WResource)option).setResourceType(resType);
            ((WSelect)option).setText(new StringBuffer().append(prefix).append(labels[i]).toString());
            ((WInput)option).setValue(values[i]);
            combo.addOption(option);
        }
    }

    /**
     * Same as the prefixed variant but uses each label unchanged as option text.
     */
    protected static void createComboboxItemsKeys(WComboBox combo, String resType,
            int startComponentIndex, String webInstanceId, String[] labels, String[] values) throws ValidationException
    {
        WOption option;

        for (int i = 0; i < values.length; i++)
        {
            option = new WOption(startComponentIndex + i, webInstanceId);
            ((WResource)option).setResourceType(resType);
            ((WSelect)option).setText(labels[i]);
            ((WInput)option).setValue(values[i]);
            combo.addOption(option);
        }
    }

    /**
     * Text is the prefix plus the 1-based position and the value comes from the array, so values
     * {"a","b"} give texts prefix1 and prefix2 with values "a" and "b".
     */
    protected static void createComboboxItems(WComboBox combo, String resType, int startComponentIndex,
            String webInstanceId, String propPrefix, String[] values) throws ValidationException
    {
        WOption option;

        for (int i = 0; i < values.length; i++)
        {
            option = new WOption(startComponentIndex + i, webInstanceId);
            ((WResource)option).setResourceType(resType);
            ((WSelect)option).setText(new StringBuffer().append(propPrefix).append(i + 1).toString());
            ((WInput)option).setValue(values[i]);
            combo.addOption(option);
        }
    }

    /**
     * Empty here; configurationUpdated calls it after all inputs are loaded, catching and printing
     * any exception it throws.
     */
    protected void updateDependentComponents()
    {
    }


    /**
     * Empty here; formSubmitted calls it with rootConfigNode after the generic properties are
     * written and before the tree is saved.
     */
    protected void handleSubmit(ConfigNode rootNode)
    {
    }

    /**
     * Releases every registered input, both buttons and the form, empties and nulls the maps, then
     * unregisters the event handler. Afterwards the maps and invalidProperties are null, so
     * methods that use them throw NullPointerException; it is meant to run once at the end of the
     * instance's life.
     */
    protected void releaseComponents()
    {
        Enumeration e = webComponents.keys();
        while (e.hasMoreElements())
        {
            ((WComponent)e.nextElement()).release();
        }

        if (webComponents != null)
        {
            webComponents.clear();
        }
        if (webProperties != null)
        {
            webProperties.clear();
        }

        // The reset button had this registered as its listener, so that listener is removed before
        // release; the submit button had none.
        if (resetButton != null)
        {
            ((WCommand)resetButton).removeActionListener(this);
            resetButton.release();
        }
        if (submitButton != null)
        {
            submitButton.release();
        }
        if (form != null)
        {
            ((WForm)form).release();
        }

        invalidProperties = null;
        webComponents = null;
        webProperties = null;
        resetButton = null;
        submitButton = null;
        form = null;

        unregisterAddConfigHandler();
    }

    /**
     * Integer variant with no separate config property or path; both stay null for WebProperty to
     * resolve.
     */
    protected WebProperty initIntegerComponent(String property, Object defaultValue,
            int min, int max, WInput comp)
    {
        return initIntegerComponent(property, defaultValue, min, max, comp, null, null);
    }

    /**
     * Values must parse as integers within min..max, and an empty value is not allowed.
     */
    protected WebProperty initIntegerComponent(String property, Object defaultValue,
            int min, int max, WInput comp, String configProperty, String confPath)
    {
        Validator validator = new IntegerMinMaxValidator(min, max);

        WebProperty webProp = initComponent(property, defaultValue, comp, configProperty, confPath, validator);
        webProp.setAllowEmpty(false);
        return webProp;
    }

    protected WebProperty initFloatComponent(String property, Object defaultValue, int min, int max, WInput comp)
    {
        return initFloatComponent(property, defaultValue, min, max, comp, null, null);
    }

    /**
     * Uses a floating-point range check with the integer bounds min and max; an empty value is not
     * allowed.
     */
    protected WebProperty initFloatComponent(String property, Object defaultValue, int min, int max,
            WInput comp, String configProperty, String confPath)
    {
        Validator validator = new DoubleMinMaxValidator(min, max);
        WebProperty web = initComponent(property, defaultValue, comp, configProperty, confPath, validator);
        web.setAllowEmpty(false);
        return web;
    }

    protected WebProperty initTextComponent(String property, Object defaultValue, WInput comp)
    {
        return initTextComponent(property, defaultValue, comp, null, null);
    }

    /**
     * Sets this application's resource type on the input before registering it, with no validator.
     */
    protected WebProperty initTextComponent(String property, Object defaultValue, WInput comp,
            String configProperty, String confPath)
    {
        ((WResource)comp).setResourceType(resourceType);
        Validator validator = null;
        return initComponent(property, defaultValue, comp, configProperty, confPath, validator);
    }

    protected WebProperty initComponent(String property, Object defaultValue, WInput comp)
    {
        return initComponent(property, defaultValue, comp, null, null, (Validator)null);
    }

    protected WebProperty initComponent(String property, Object defaultValue, WInput comp, Validator validator)
    {
        return initComponent(property, defaultValue, comp, null, null, validator);
    }

    protected WebProperty initComponent(String property, Object defaultValue, WInput comp,
            String configProperty, String confPath)
    {
        return initComponent(property, defaultValue, comp, configProperty, confPath, (Validator)null);
    }

    protected WebProperty initComponent(String property, Object defaultValue, WInput comp, byte validatorType)
    {
        return initComponent(property, defaultValue, comp, null, null, validatorType);
    }

    /**
     * Any byte other than the three validator codes leaves the validator null, so the input is not
     * range or format checked.
     */
    protected WebProperty initComponent(String property, Object defaultValue, WInput comp,
            String configProperty, String confPath, byte validatorType)
    {
        Validator validator = null;
        switch (validatorType)
        {
            case PIN_VALIDATOR:
                validator = new PinValidator();
                break;
            case IP_VALIDATOR:
                validator = new IPValidator();
                break;
            case TIME_VALIDATOR:
                validator = new TimeValidator();
                break;
        }
        return initComponent(property, defaultValue, comp, configProperty, confPath, validator);
    }

    /**
     * Order matters: the property is created, gets its validator, and is bound to the input in
     * both maps before listeners and the form see the input. The input's name is set to the
     * property name, which validate later reads with getName to record invalid values.
     */
    protected WebProperty initComponent(String property, Object defaultValue,
            WInput comp, String configProperty, String confPath, Validator validator)
    {
        WebProperty webProperty = createWebProperty(property, defaultValue, configProperty, confPath);
        if (validator != null)
        {
            webProperty.setValidator(validator);
        }

        addWebProperty(comp, webProperty);

        // Only combo boxes and checkboxes are set to auto update; text fields are checked through
        // stateChanged and validate instead.
        if (comp instanceof WComboBox || comp instanceof WCheckBox) {
            comp.setAutoUpdate(true);
        }
        // The click script sends the component id, the instance id, event id 300 and the checked
        // state, which arrives in stateChanged as "true" or "false". The ampersands are written as
        // "&amp;" because the script sits in an HTML attribute.
        if (comp instanceof WCheckBox)
        {
            ((WComponent)comp).setOnmouseclick(
                new StringBuffer("top.w.ssc('/wgui/main?cId=").append(((WComponent)comp).getComponentId()).
                        append("&amp;iId=").append(instanceId).append("&amp;eId=300&amp;inputValue='+this.checked);").toString()
            );
        }
        // Registers this so stateChanged receives the input's changes.
        comp.addChangeListener(this);

        comp.setName(property);

        ((WForm)form).addInput(comp);

        return webProperty;
    }

    /**
     * Registers an already-built WebProperty exactly as initComponent does, except that no
     * validator is attached and checkboxes get no click script.
     */
    protected void addComponent(WInput comp, WebProperty webProperty) {
        addWebProperty(comp, webProperty);

        if (comp instanceof WComboBox || comp instanceof WCheckBox) {
            comp.setAutoUpdate(true);
        }
        comp.addChangeListener(this);

        comp.setName(webProperty.getName());

        ((WForm)form).addInput(comp);
    }
    
    /**
     * Factory used by initComponent; overriding it lets a subclass supply its own WebProperty.
     */
    protected WebProperty createWebProperty(String property,
            Object defaultValue, String configProperty, String confPath)
    {
        return new WebProperty(property, configProperty, confPath, defaultValue);
    }

    /**
     * Two-step lookup from input to name to property; a name with no property throws
     * IllegalArgumentException.
     */
    protected WebProperty getWebProperty(WInput wComp)
    {
        String webPropertyKey = (String)webComponents.get(wComp);
        return getWebProperty(webPropertyKey);
    }

    protected WInput getWebComponent(String webPropertyKey)
    {
        WebProperty webProperty = getWebProperty(webPropertyKey);
        return webProperty.getWComponent();
    }

    protected WInput getWebComponent(WebProperty webProperty)
    {
        return webProperty.getWComponent();
    }

    /**
     * setWComponent ties the property to its input, which getWComponent returns in every later
     * step.
     */
    private void addWebProperty(WInput wComp, WebProperty webProperty)
    {
        webProperty.setWComponent(wComp);
        webComponents.put(wComp, webProperty.getName());
        webProperties.put(webProperty.getName(), webProperty);
        if (Logger.isDebugOn())
        {
            System.out.println(new StringBuffer("Added WebProperty \r\n").append(webProperty).toString());
        }
    }


    /**
     * Walks the property's config path without creating nodes; a missing node or missing property
     * falls back to the property's default. The typed getters below cast this result and throw
     * ClassCastException if the stored type differs from the one they expect.
     */
    protected Object getWebObjectValue(WebProperty webProperty)
    {
        // Get configuration value
        String property = webProperty.getConfigProperty();
        String[] tree = webProperty.getConfigTree();
        ConfigNode configNode = getConfigNode(tree, false);

        Object value = null;
        if (configNode != null)
        {
            value = configNode.getProperty(property);
        }

        if (value == null)
        {
            value = webProperty.getDefaultValue();
        }
        return value;
    }

    /**
     * Throws NullPointerException when neither a stored value nor a default exists.
     */
    protected boolean getWebBooleanValue(WebProperty webProperty)
    {
        return ((Boolean)getWebObjectValue(webProperty)).booleanValue();
    }

    protected byte getWebByteValue(WebProperty webProperty)
    {
        return ((Byte)getWebObjectValue(webProperty)).byteValue();
    }


    protected String getWebStringValue(WebProperty webProperty)
    {
        return (String)getWebObjectValue(webProperty);
    }


    protected int getWebIntegerValue(WebProperty webProperty)
    {
        return ((Integer)getWebObjectValue(webProperty)).intValue();
    }
    
    protected float getWebFloatValue(WebProperty webProperty)
    {
        return ((Float)getWebObjectValue(webProperty)).floatValue();
    }

    protected Object getWebDefaultValue(WebProperty webProperty)
    {
        return webProperty.getDefaultValue();
    }
    
    /**
     * Calls toString on the stored or default value, so a property needs a non-null default when
     * nothing is stored.
     */
    protected String getWebValueAsString(WebProperty webProperty)
    {
        Object value = getWebObjectValue(webProperty);
        return value.toString();
    }


    /**
     * The default must not be null; formSubmitted compares form text against this string form.
     */
    protected String getWebDefaultValueAsString(WebProperty webProperty)
    {
        Object defaultValue = webProperty.getDefaultValue();
        return defaultValue.toString();
    }

    protected Object getWebObjectValue(String webPropertyKey)
    {
        return getWebObjectValue(getWebProperty(webPropertyKey));
    }

    protected boolean getWebBooleanValue(String webPropertyKey)
    {
        return getWebBooleanValue(getWebProperty(webPropertyKey));
    }

    protected byte getWebByteValue(String webPropertyKey)
    {
        return getWebByteValue(getWebProperty(webPropertyKey));
    }

    protected String getWebStringValue(String webPropertyKey)
    {
        return getWebStringValue(getWebProperty(webPropertyKey));
    }

    protected int getWebIntegerValue(String webPropertyKey)
    {
        return getWebIntegerValue(getWebProperty(webPropertyKey));
    }

    protected float getWebFloatValue(String webPropertyKey)
    {
        return getWebFloatValue(getWebProperty(webPropertyKey));
    }

    protected String getWebValueAsString(String webPropertyKey)
    {
        return getWebValueAsString(getWebProperty(webPropertyKey));
    }

    protected String getWebDefaultValueAsString(String webPropertyKey)
    {
        return getWebDefaultValueAsString(getWebProperty(webPropertyKey));
    }

    protected Object getWebDefaultValue(String webPropertyKey)
    {
        return getWebDefaultValue(getWebProperty(webPropertyKey));
    }


    /**
     * Element 0 of the path is skipped and walking starts at rootConfigNode, so {"app","NET","IP"}
     * reaches root, then NET, then IP. A null or one-element path returns the root. Without
     * createIfNeeded the first missing step returns null; with it, nodes of the missing names are
     * created and attached.
     */
    protected ConfigNode getConfigNode(String[] tree, boolean createIfNeeded)
    {
        if (tree == null || tree.length < 2)
        {
            return rootConfigNode;
        }

        ConfigNode config = rootConfigNode;
        ConfigNode child = null;
        for (int i = 1; i < tree.length; i++)
        {
            child = config.getChild(tree[i]);
            if (child != null)
            {
                config = child;
            } else if (createIfNeeded)
            {
                child = new ConfigNode();
                child.setName(tree[i]);
                config.addChild(child);
                config = child;
            } else
            {
                // NOT FOUND CONFIG NODE!
                return null;
            }
        }
        return config;
    }

    /**
     * The target type comes from the property's default value, so the default's class decides the
     * class of every value stored for this property.
     */
    protected Object createConfigProperty(WebProperty webProperty, String valueStr)
    {
        String objectType = ConfigUtils.getPropertyTypeAsString(webProperty.getDefaultValue());
        return ConfigUtils.createPropertyValue(valueStr, objectType);
    }

    /**
     * A null text is replaced with the default's string form before conversion.
     */
    protected Object createConfigProperty(String webPropertyName, String valueStr)
    {
        WebProperty webProperty = getWebProperty(webPropertyName);
        if (valueStr == null)
        {
            valueStr = getWebDefaultValueAsString(webProperty);
        }

        return createConfigProperty(webProperty, valueStr);
    }

    /**
     * Creates missing nodes along the path; conversion or write errors are logged and swallowed,
     * so the stored value stays unchanged and the caller carries on.
     */
    protected void setConfigProperty(WebProperty webProperty, String valueStr)
    {
        String property = webProperty.getConfigProperty();
        String[] tree = webProperty.getConfigTree();

        try
        {
            Object value = createConfigProperty(webProperty, valueStr);
            if (Logger.isDebugOn())
            {
                System.out.println(new StringBuffer("[WebApp] [").append(appType).append("]").
                        append(" SET ").append(property).append("=").append(value).
                        append(" ;").append(value.getClass().getName()).append(" path=").
                        append(webProperty.getConfigPath()).toString());
            }
            ConfigNode configNode = getConfigNode(tree, true);
            configNode.setProperty(property, value);
        } catch (Exception e) {
            Logger.error(
                    new StringBuffer("[WebApp] [").append(appType).append("]").
                            append(" UNABLE TO SET ").append(property).
                            append(" path=").append(webProperty.getConfigPath()).toString(),
                            e);
        }
    }

    protected void setConfigProperty(String webPropertyKey, String valueStr)
    {
        WebProperty webProperty = getWebProperty(webPropertyKey);
        setConfigProperty(webProperty, valueStr);
    }

    /**
     * Looks up the path without creating nodes, so a missing path leaves nothing to remove and the
     * tree is unchanged.
     */
    protected void removeConfigProperty(WebProperty webProperty)
    {
        String property = webProperty.getConfigProperty();
        String[] tree = webProperty.getConfigTree();

        try
        {
            ConfigNode configNode = getConfigNode(tree, false);
            if (configNode != null)
            {
                if (Logger.isDebugOn())
                {
                    System.out.println(new StringBuffer("[WebApp] [").append(appType).append("]").
                        append(" REMOVE ").append(property).append(" path=").
                        append(webProperty.getConfigPath()).toString());
                }
                configNode.remove(property);
            }
        } catch (Exception e) {
            Logger.error(new StringBuffer("[WebApp] [").append(appType).append("]").
                            append(" UNABLE TO REMOVE ").append(property).
                            append(" path=").append(webProperty.getConfigPath()).toString(),
                            e);
        }
    }

    protected void removeConfigProperty(String webPropertyKey)
    {
        WebProperty webProperty = getWebProperty(webPropertyKey);
        removeConfigProperty(webProperty);
    }

    /**
     * Re-reads the tree from the configurable, discarding any unsaved edits in rootConfigNode,
     * then for every property clears session values and reloads real properties from the tree,
     * then runs updateDependentComponents. Errors are logged and it returns true in every case.
     */
    protected boolean configurationUpdated() {
        try {
            if (Logger.isDebugOn())
            {
                System.out.println("==============================");
                System.out.println(new StringBuffer("[").append(appType).append(", ").append(instanceId).
                        append("] configurationUpdated STARTED..").toString());
                System.out.println("==============================");
            }
            rootConfigNode = configuration.getConfig();
            if (rootConfigNode == null)
            {
                rootConfigNode = new ConfigNode();
                rootConfigNode.setName(appType);
            }

            
            WebProperty webProperty = null;
            
            Enumeration e = listWebProperties();
            while (e.hasMoreElements())
            {
                webProperty = (WebProperty) e.nextElement();
                
                // Session overrides are cleared for every property, real or not, so all sessions
                // fall back to the freshly loaded shared values.
                releaseSessionValues(webProperty.getWComponent());
                
                if (webProperty.isRealProperty())
                {
                    // Control inputs need separate handling because a stored "0" sets their
                    // checkbox and enabled state instead of being shown as a value.
                    if (webProperty.isControlInput())
                    {
                        // initialize component for control checkbox input
                        updateControlInput(webProperty);
                    } else {
                        // standard component initialization
                        updateComponentValue(webProperty);
                    }
                }
                
                WebAppActivator.notifyChannel();
            }


            // update the enability of dependent components
            try
            {
                updateDependentComponents();
            } catch (Exception e1)
            {
                System.out.println("updateDependentComponents() throws Exception!!!");
                e1.printStackTrace();
            }

           
            WebAppActivator.notifyChannel();
        } catch (Exception e) {
            Logger.error(
                    new StringBuffer("[WebApp] [").append(appType).append("]").
                            append(" FAILED configurationUpdated()").toString(),
                            e);
        }
        if (Logger.isDebugOn())
        {
            System.out.println(new StringBuffer("[").append(appType).append(", ").append(instanceId).
                    append("] configurationUpdated FINISHED.").toString());
        }
        return true;
    }


    /**
     * Same fallback as getWebObjectValue but with an explicit path and property; a null path reads
     * from the root node, and a missing node or property returns defaultValue.
     */
    protected Object getConfigObjectValue(String[] path, String propety, Object defaultValue) {
        Object value = null;
        ConfigNode configNode = getConfigNode(path, false);
        if (configNode != null)
        {
            value = configNode.getProperty(propety);
        }

        if (value == null)
        {
            value = defaultValue;
        }
        return value;
    }

    /**
     * The default is boxed so the cast works when nothing is stored; a stored value of another
     * type throws ClassCastException.
     */
    protected byte getConfigByteValue(String[] path, String propety, byte defaultValue) {
        Byte value = (Byte)getConfigObjectValue(path, propety, new Byte(defaultValue));
        return value.byteValue();
    }

    protected int getConfigIntegerValue(String[] path, String property, int defaultValue) {
        Integer value = (Integer)getConfigObjectValue(path, property, new Integer(defaultValue));
        return value.intValue();
    }

    protected boolean getConfigBooleanValue(String[] path, String property, boolean defaultValue) {
        Boolean value = (Boolean)getConfigObjectValue(path, property, new Boolean(defaultValue));
        return value.booleanValue();
    }

    protected String getConfigStringValue(String[] path, String property, String defaultValue) {
        return (String)getConfigObjectValue(path, property, defaultValue);
    }


    protected float getConfigFloatValue(String[] path, String property, float defaultValue) {
        Float value = (Float)getConfigObjectValue(path, property, new Float(defaultValue));
        return value.floatValue();
    }

    /**
     * These root-level overloads pass a null path, which getConfigNode resolves to rootConfigNode.
     */
    protected Object getConfigObjectValue(String property, Object defaultValue) {
        return getConfigObjectValue(null, property, defaultValue);
    }

    protected byte getConfigByteValue(String property, byte defaultValue) {
        return getConfigByteValue(null, property, defaultValue);
    }

    protected int getConfigIntegerValue(String property, int defaultValue) {
        return getConfigIntegerValue(null, property, defaultValue);
    }

    protected boolean getConfigBooleanValue(String property, boolean defaultValue) {
        return getConfigBooleanValue(null, property, defaultValue);
    }

    protected String getConfigStringValue(String property, String defaultValue) {
        return getConfigStringValue(null, property, defaultValue);
    }


    protected float getConfigFloatValue(String property, float defaultValue) {
        return getConfigFloatValue(null, property, defaultValue);
    }

    /**
     * Form to configuration direction, used on submit for formatable properties; this base version
     * returns a fixed string whatever it is given.
     */
    protected String formatComponentValue(String property, String componentValue) {
        return "#DEFAULT_FORMATED";
    }

    /**
     * Configuration to display direction, used by updateComponentValue, updateControlInput,
     * validate and setSubComponentValue; this base version returns a fixed string whatever it is
     * given.
     */
    protected String formatPropertyValue(String property, String propertyValue) {
        return "#DEFAULT_FORMATED";
    }

    /**
     * Adds the name only once; while any name is listed formSubmitted refuses to save.
     */
    protected void setInvalidValue(String property) {
        if (!invalidProperties.contains(property)) {
            invalidProperties.addElement(property);
        }
    }

    protected void setValidValue(String property) {
        invalidProperties.remove(property);
    }

    /**
     * Sets the shared value of one input from the stored value or default. Lookup failures are
     * logged and the input left unchanged; a ValidationException from setValue is ignored, so the
     * input keeps its previous value.
     */
    protected void updateComponentValue(WebProperty webProperty)
    {
        WInput comp = webProperty.getWComponent();

        String webName = webProperty.getName();
        String property = webProperty.getConfigProperty();

        // get configuration value
        String newValue = null;

        try
        {
            newValue = getWebValueAsString(webProperty);
        } catch (IllegalArgumentException e)
        {
            Logger.error(new StringBuffer("[WebApp] [").append(appType).append("]").
                    append(" Failed to updateComponentValue for property ").append(property).append("! Default value not found").
                    toString(), e);
            return;
        } catch (NoSuchElementException e)
        {
            Logger.error(new StringBuffer("[WebApp] [").append(appType).append("]").
                    append(" Failed to updateComponentValue for property ").append(property).append("! Path tree not found. ").
                    toString(), e);
            return;
        } catch (Exception e)
        {
            Logger.error(new StringBuffer("[WebApp] [").append(appType).append("]").
                    append(" Failed to updateComponentValue for property ").append(property).append("!").
                    toString(), e);
            return;
        }

        if (webProperty.isFormatable())
        {
            newValue = formatPropertyValue(webName, newValue);
        }

        if (comp instanceof WCheckBox) {
            ((WCheckBox)comp).setSelected(newValue);
        } else {
            try {
                comp.setValue(newValue);
            } catch (ValidationException ve) {
            }

        }

        if (Logger.isDebugOn())
        {
            Object defaultValue = getWebDefaultValue(webProperty);
            System.out.println(new StringBuffer("[WebApp] [").append(appType).append("]").
                    append(" UPDATE ").append(webName).append("=").append(newValue).
                    append("\r\n default=").append(defaultValue).append(" ;").append(defaultValue.getClass().getName()).
                    append("\r\n componentId ").append(((WComponent)webProperty.getWComponent()).getComponentId()).toString());
        }
    }

    /**
     * Drops per-session enabled, value or selected, and CSS overrides, so every session falls back
     * to the component's shared state.
     */
    protected void releaseSessionValues(WInput comp)
    {
        ((WComponent)comp).removeEnabledSessionValues();
        if (comp instanceof WCheckBox)
        {
            ((WCheckBox)comp).removeSelectedSessionValues();
        } else
        {
            comp.removeValueSessionValues();
        }
        ((WComponent)comp).removeCssClassSessionValues();
        WebAppActivator.notifyChannel();
    }

    /**
     * Update a control input and its control checkbox from the configuration.
     * 
     * @param webProperty web property of the control input
     */
    private void updateControlInput(WebProperty webProperty)
    {
        String webName = webProperty.getName();

        WInput controlInput = webProperty.getWComponent();

        // Throws like the other typed reads when neither a stored value nor a default exists.
        String controlInputValue = getWebValueAsString(webProperty);

        // The partner checkbox is looked up by name plus "_CHECK" and throws if it is not
        // registered.
        WCheckBox controlCheckBox = getContolCheckBox(webName);

        releaseSessionValues(controlCheckBox);

        String newValue = controlInputValue;
        // A stored "0" means the input is switched off: it shows its default, is disabled and the
        // checkbox is checked. With default 60, stored "0" shows "60" disabled and checked, while
        // stored "15" shows "15" enabled and unchecked.
        if ("0".equals(controlInputValue))
        {
            newValue = getWebDefaultValueAsString(webProperty);
            // disable control input
            setEnabled(controlInput, false);
            // select control checkbox
            ((WSelect)controlCheckBox).setSelected(true);
        } else {
            setEnabled(controlInput, true);
            ((WSelect)controlCheckBox).setSelected(false);
        }
        if (webProperty.isFormatable())
        {
            newValue = formatPropertyValue(webName, newValue);
        }

        // A rejected value is ignored, leaving the input's previous value.
        try {
            controlInput.setValue(newValue);
        } catch (ValidationException e) {
        }

        if (Logger.isDebugOn())
        {
            Object defaultValue = getWebDefaultValue(webProperty);
            System.out.println(new StringBuffer("[WebApp] [").append(appType).append("]").
                    append(" *UPDATE ").append(webName).append("=").append(newValue).
                    append("\r\n default=").append(defaultValue).append(" ;").append(defaultValue.getClass().getName()).
                    append("\r\n componentId ").append(((WComponent)webProperty.getWComponent()).getComponentId()).toString());
        }
    }

    /**
     * Returns the submitting session's view of an input as text, or null when the input is
     * disabled or has no value. The session's enabled flag wins over the shared one; a checkbox
     * yields "true" or "false"; other inputs use the session value, else the shared value.
     */
    protected String getFormValue(WInput formInput, String sessionId)
    {
        Object value = null;

        /* check enabled for control checkbox value */
        if (((WComponent)formInput).checkEnabled(sessionId))
        {
            // If enabled session values found get enabled from session
            if (!((WComponent)formInput).isEnabled(sessionId))
            {
                return null;
            }
        } else {
            // No enabled values for session - get default
            if (!((WComponent)formInput).isEnabled())
            {
                return null;
            }
        }

        if (formInput instanceof WCheckBox)
        {
            WCheckBox checkBox = (WCheckBox)formInput;
            if (checkBox.checkSelected(sessionId))
            {
                // If session value exists get selected from session
                value = checkBox.isSelected(sessionId) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                // No selected value for session - get default
                value = checkBox.isSelected() ? Boolean.TRUE : Boolean.FALSE;
            }

        } else {
            // trying to get session value at first - if not session value - default
            value = formInput.getValue(sessionId);
            if (value == null)
            {
                value = formInput.getValue();
            }
            if (value == null)
            {
                return null;
            }
        }
        return value.toString();
    }

    /**
     * Validate not validated value from text components
     * @param propertyName
     * @param sessionId
     */
    protected void validate(String propertyName, String sessionId)
    {
        // The validated value returned by validate is discarded; what remains is the session value
        // it sets and the update of the invalid list.
        WebProperty webProperty = getWebProperty(propertyName);
        String formValue = getFormValue(webProperty.getWComponent(), sessionId);
        validate(webProperty, formValue, sessionId);
    }

    /**
     * Validate the property by the validate value in text components
     * @param webProperty
     * @param value
     * @param sessionId
     * @return the validated value
     */
    protected String validate(WebProperty webProperty, String value, String sessionId) {

        WInput input = webProperty.getWComponent();

        String propertyName = input.getName();

        if (input.isAutoUpdate())
        {
            // For testing and debugging
            System.out.println(new StringBuffer("TODO: REMOVE THIS. ").append(propertyName).append(" AUTOUPDATE!!!!").toString());
        }

        // Disabled inputs, such as a control input switched off by its checkbox, are not checked
        // and are taken off the invalid list, so they cannot block submit.
        boolean enabled = (((WComponent)input).checkEnabled(sessionId)) ?
                ((WComponent)input).isEnabled(sessionId) : ((WComponent)input).isEnabled();

        if (!enabled)
        {
            // Component is disabled (for control inputs)
            invalidProperties.removeElement(propertyName);
            // don't format value - skip
            return value;
        }


        // --------- Validation for enabled component input ---------------------
        String currentValue = getFormValue(input, sessionId);

        // Fallback chain for an invalid value: the input's current value, then the default (a
        // control input with default "0" takes it unchecked), else the name is marked invalid and
        // the rejected value is returned without being set. With range 1..10, current "5" and
        // typed "50", the result is "5".
        if (!webProperty.isValid(value))
        {
            if (Logger.isDebugOn())
            {
                System.out.println(new StringBuffer("[WebApp] [").append(appType).append("]").
                        append(" Invalid value for ").append(propertyName).append("!").toString());
            }

            ((WResource)input).requestFocus();

            // If current value is ok
            if (webProperty.isValid(currentValue))
            {
                value = currentValue;
            } else {
                String defaultValue = webProperty.getDefaultValue().toString();
                if (webProperty.isControlInput() && "0".equals(defaultValue))
                {
                    // SPECIAL for control input
                    value = defaultValue;
                } else {
                    // If default value ok
                    if (webProperty.isValid(defaultValue))
                    {
                        value = defaultValue;
                    } else {
                        /**
                         * @todo Here have to check if all properties
                         * are invalid when page initialised the first time!!!
                         * 
                         * Probably all needed is to remove the invalid properties
                         * when initialising the page.
                         */
                        if (!invalidProperties.contains(propertyName))
                        {
                            invalidProperties.addElement(propertyName);
                        }
                        if (Logger.isDebugOn())
                        {
                            System.out.println("NOT FOUND VALID VALUE!");
                        }

                        return value;
                    }
                }
            }
        }

        // A value that passed or was replaced is formatted, set for this session, pushed with
        // updateValue, and cleared from the invalid list.
        if (webProperty.isFormatable())
        {
            value = formatPropertyValue(propertyName, value);
        }
        try
        {
            input.setValue(value, sessionId);
        } catch (ValidationException ve)
        {
        }

        input.updateValue(sessionId);

        invalidProperties.removeElement(propertyName);

        WebAppActivator.notifyChannel();

        return value;
    }


    /**
     * Resolves the property's config path and name, then delegates to the path-based overload.
     */
    protected String getConfigLocaleProperty(String webPropertyKey, String resourceType,
            String resourceKey, String defaultResourceKey, String defaultText)
    {
        WebProperty webProperty = getWebProperty(webPropertyKey);
        String configProperty = webProperty.getConfigProperty();
        String[] configTree = webProperty.getConfigTree();

        return getConfigLocaleProperty(configTree, configProperty, resourceKey, resourceKey, defaultResourceKey, defaultText);
    }

    /**
     * Returns the configured string, or when none is stored the locale text under this
     * application's resource type and USE_DEFAULT_KEY.
     */
    protected String getConfigLocaleProperty(String[] configTree, String configProperty,
            String resourceType, String resourceKey, String defaultResourceKey, String defaultText)
    {
        // Try to get value from configuration
        String value = getConfigStringValue(configTree, configProperty, null);
        
        resourceType = this.resourceType;

        resourceKey = USE_DEFAULT_KEY;
        
        if (value == null)
        {
            // Value not found in configuration - try to get from locale
            value = getLocaleProperty(resourceType, resourceKey);
        }

        return value;
    }

    /**
     * Direct lookup through WebAppActivator; returns null when the key has no text.
     */
    protected String getLocaleProperty(String resourceType, String propertyKey)
    {
        return WebAppActivator.getLocaleString(resourceType, propertyKey);
    }

    protected String getLocaleProperty(String resourceType, String propertyKey, String defaultText)
    {
        String value = getLocaleProperty(resourceType, propertyKey);
        if (value == null)
        {
            value = defaultText;
        }
        return value;
    }

    /* Methods for lists - table like components */
    protected ConfigNode createTempConfig(String confPath[], String subNodePrefix, int min)
    {
        // Copies consecutive numbered sub-nodes prefix+min, prefix+min+1 and so on into a detached
        // node, stopping at the first gap. With prefix "USER", min 1 and children USER1, USER2,
        // USER4, only USER1 and USER2 are copied. Only properties are copied, not grandchildren;
        // list edits work on this copy until handleSubmitListSubNodes.
        ConfigNode tempNode = new ConfigNode();
        ConfigNode parentNode = getConfigNode(confPath, false);

        if (parentNode != null)
        {
            int m = min;
            ConfigNode orgChild = parentNode.getChild(new StringBuffer().append(subNodePrefix).append(m).toString());
            while (orgChild != null)
            {
                ConfigNode child = new ConfigNode();
                child.setName(orgChild.getName());
                Enumeration keys = orgChild.propertyKeys();
                if (keys != null)
                {
                    while (keys.hasMoreElements())
                    {
                        String key = (String)keys.nextElement();
                        child.setProperty(key, orgChild.getProperty(key));
                    }
                }
                tempNode.addChild(child);
                m++;
                orgChild = parentNode.getChild(new StringBuffer().append(subNodePrefix).append(m).toString());
            }
        }

        return tempNode;
    }

    /**
     * Removes every child whose name starts with the prefix, then appends the temporary children.
     * The index advances only when nothing is removed, because removal shifts later children down.
     * The match is a plain prefix test, so prefix "USER" also removes a child named "USERS".
     */
    protected void handleSubmitListSubNodes(ConfigNode tempNode, String[] confPath, String subNodeNamePrefix)
    {
        ConfigNode parentNode = getConfigNode(confPath, true);
        int index = 0;
        while (index < parentNode.getChildrenCount())
        {
            ConfigNode child = parentNode.getChildAt(index);
            if (child.getName().startsWith(subNodeNamePrefix))
            {
                parentNode.remove(child);
            } else {
                index++;
            }
        }

        int childrenCount = tempNode.getChildrenCount();
        ConfigNode child;
        // The count is read once before the loop, and children are taken by position from the
        // temporary node.
        for (int i = 0; i < childrenCount; i++)
        {
            child = tempNode.getChildAt(i);
            parentNode.addChild(child);
        }
    }

    /**
     * Compares by identity, not equals.
     */
    protected static boolean isArrayContains(WInput input, WInput[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (input == array[i])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * With a positive count every sub-input is enabled in shared state, except that a control
     * input stays disabled while its checkbox is checked; with zero each sub-input is cleared and
     * disabled.
     */
    protected void setEnabledSubComponents(int count, WInput[] subNodeComponents)
    {
        if (count > 0)
        {
            WebProperty webProperty;
            boolean controlCheckBoxChecked;
            for (int i = 0; i < subNodeComponents.length; i++)
            {
                webProperty = getWebProperty(subNodeComponents[i]);
                if (webProperty.isControlInput())
                {
                    controlCheckBoxChecked = ((WSelect)getContolCheckBox(webProperty.getName())).isSelected();
                    setEnabled(subNodeComponents[i], !controlCheckBoxChecked);
                } else {
                    setEnabled(subNodeComponents[i], true);
                }
            }
        } else {
            WInput input = null;
            for (int i = 0; i < subNodeComponents.length; i++)
            {
                input = subNodeComponents[i];
                clearInput(input);
                setEnabled(input, false);
            }
        }
    }

    /**
     * Session overrides are dropped first so the cleared shared value is what every session sees.
     */
    protected void clearInput(WInput input) {
        releaseSessionValues(input);
        if (input instanceof WCheckBox) {
            ((WCheckBox)input).setSelected(false);
        } else {
            try
            {
                input.setValue("");
            } catch (ValidationException ve)
            {
            }
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Uses the input's own name as the config property, reads it from confNode as a string, and
     * hands the locale fallback to initComponentLocaleValue.
     */
    protected void setLocalValue(WInput input, ConfigNode confNode, String resourceType,
            String resourceKey, String defaultResourceKey, Object[] args, String defaultText) {
        if (args != null)
        {
            ((WResource)input).setArgs(args);
        }
        String configProperty = input.getName();
        String configValue = null;
        if (confNode != null) {
            configValue = (String)confNode.getProperty(configProperty);
        }
        initComponentLocaleValue(input, configProperty, configValue, resourceType, resourceKey, defaultResourceKey, defaultText);
    }

    /**
     * Reads the property's stored string from the main tree and hands the fallback to
     * initComponentLocaleValue.
     */
    protected void initWebLocaleProperty(String webPropertyKey, String resourceType,
            String resourceKey, String defaultResourceKey, String defaultText)
    {
        WebProperty webProperty = getWebProperty(webPropertyKey);
        String configProperty = webProperty.getConfigProperty();
        String[] configTree = webProperty.getConfigTree();
        WInput wComp = webProperty.getWComponent();
        
        String value = getConfigStringValue(configTree, configProperty, null);
        initComponentLocaleValue(wComp, configProperty, value, resourceType, resourceKey, defaultResourceKey, defaultText);
    }

    protected void initComponentLocaleValue(WResource wComp, String configProperty,
            String configValue, String resourceType, String resourceKey, String defaultResourceKey, String defaultText)
    {
        // A stored value is shown literally with no resource type. Otherwise the component gets
        // "$" plus USE_DEFAULT_KEY under this application's resource type, and the locale lookup
        // decides only which debug message is printed.
        String value = configValue;
        if (value != null) {
            if (Logger.isDebugOn())
            {
                System.out.println(new StringBuffer("[WebApp] [").append(appType).append("] ").
                        append(configProperty).append(" found as config node value.").toString());
            }
            setComponentLocaleValue(wComp, null, value);
            return;
        }

        resourceType = this.resourceType;

        resourceKey = USE_DEFAULT_KEY;
        value = getLocaleProperty(resourceType, resourceKey);
        if (value != null)
        {
            if (Logger.isDebugOn())
            {
                System.out.println(new StringBuffer("[WebApp] [").append(appType).append("] ").
                        append(configProperty).append(" found as locale property.").toString());
            }
            setComponentLocaleValue(wComp, this.resourceType,
            new StringBuffer("$").append(resourceKey).toString());
            return;
        }

        if (Logger.isDebugOn())
        {
            System.out.println(new StringBuffer("[WebApp] [").append(appType).append("] ").
                    append(configProperty).append(" NOT found as locale property.").toString());
        }
        setComponentLocaleValue(wComp, this.resourceType,
                new StringBuffer("$").append(resourceKey).toString());
    }

    /**
     * The resource type is set before the value; inputs take it as value and labels as text, and a
     * ValidationException is printed.
     */
    protected void setComponentLocaleValue(WResource wComp, String resourceType, String value) {
        try
        {
            wComp.setResourceType(resourceType);
            if (wComp instanceof WInput)
            {
                ((WInput)wComp).setValue(value);
            } else if (wComp instanceof WLabel)
            {
                ((WLabel)wComp).setText(value);
            }
        } catch (ValidationException e)
        {
            e.printStackTrace();
        }
        
    }

    /**
     * Default option text is the "$list_items" resource entry, with the option value passed as its
     * argument.
     */
    protected void addOption(WComboBox list, int componentId, String optionName, String optionValue)
    {
        addOption(list, componentId, optionName, optionValue, "$list_items");
    }

    /**
     * notifyChannel runs after adding, after the CSS class and after the value, so each step
     * reaches clients in order. The option id is componentId with this instance; a rejected value
     * is logged.
     */
    protected void addOption(WComboBox list, int componentId, String optionName, String optionValue, String optionText)
    {
        WOption option = new WOption(componentId, new StringBuffer().append(instanceId).append("").toString());
        list.addOption(option);
        WebAppActivator.notifyChannel();
        ((WComponent)option).setCssClass("option");
        WebAppActivator.notifyChannel();

        ((WResource)option).setResourceType(resourceType);
        ((WInput)option).setName(optionName);
        ((WSelect)option).setText(optionText);
        ((WResource)option).setArgs(new String[]{optionValue});

        try
        {
            ((WInput)option).setValue(optionValue);
        } catch (ValidationException e)
        {
            e.printStackTrace();
            Logger.error(new StringBuffer().append("Error in setValue of select list. Option id: ").append(((WInput)option).getName()).append(" ").append(((WComponent)option).getInstanceId()).toString());
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Save current instance of configuration in XML file
     *
     * @param node
     * @param fileName
     */
    public static void xmlExport(ConfigNode node, String fileName) throws IOException {
        System.out.println(new StringBuffer("\r\n---------------- export XML to ").append(fileName).append(" --------------").toString());

        // The stream is closed in finally and close errors are ignored; IOException from opening
        // or writing reaches the caller.
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fileName);
            ConfigNode.toXML(node, fout);
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends a script through the channel that points the content frame at fullAlias, so clients on
     * the channel reload this page.
     */
    protected void reloadPage()
    {
        String reload = new StringBuffer("<script>top.main.content.location='").append(fullAlias).append("';</script>").toString();
        SessionHandler.sendToChannel(reload);
    }

    /**
     * Removes the non-null options from last to first, notifies once so the removal reaches
     * clients, then releases them and resets the combo's option list. Release comes after the
     * notify.
     */
    protected void releaseComboBoxOptions(WComboBox comboBox)
    {
        WInput[] options = comboBox.getOptions();
        if (options == null || options.length <= 0)
        {
            return;
        }

        Vector optionsToRelease = new Vector();
        WInput option = null;
        int i = options.length;
        while (i-- > 0)
        {
            option = options[i];
            if (option != null)
            {
                comboBox.removeOption((WOption)option);
                optionsToRelease.addElement(option);
            }
        }
        WebAppActivator.notifyChannel();
        for (int index = 0; index < optionsToRelease.size(); index++)
        {
            option = (WInput)optionsToRelease.elementAt(index);
            option.release();
        }

        comboBox.resetOptions();
        
        WebAppActivator.notifyChannel();
    }

    /**
     * Debug output of option positions and component ids; null entries are skipped.
     */
    private void dumpOptionsArray(WInput[] options)
    {
        if (options != null)
        {
            WInput option;
            for (int i = 0; i < options.length; i++)
            {
                option = options[i];
                if (option != null) {
                    System.out.println(new StringBuffer("[").append(i).append("] ").
                            append(((WComponent)option).getComponentId()).toString());
                }
            }
        }
    }

    /**
     * Debug output of a combo's change mask bit 0x800000, page aliases, and its full, added and
     * removed option lists.
     */
    private void dumpOptions(WComboBox comboBox)
    {
        System.out.println("====================================");
        System.out.println(new StringBuffer().append(((WComponent)comboBox).getComponentId()).append(
                " OPTION MASK : ").append(
                ((((WComponent)comboBox).getChangeMask() & 0x800000L) != 0L)).toString());
        Enumeration pages = ((WComponent)comboBox).getAllPageAliases();
        System.out.print(new StringBuffer("pages: ").
                toString());
        if (pages != null) {
            while (pages.hasMoreElements()) {
                System.out.print(new StringBuffer().append(pages.nextElement()).append(", ").toString());
            }
        } else {
            System.out.print(" NONE");
        }
        System.out.println("");
        System.out.println("All    Options");
        dumpOptionsArray(comboBox.getOptions());
        System.out.println("Added  Options");
        dumpOptionsArray(comboBox.getAddedOptions());
        System.out.println("Remove Options");
        dumpOptionsArray(comboBox.getRemovedOptions());
        System.out.println("====================================");
    }

    /**
     * Accepts "H:M" with hours 0..23 and minutes 0..59: "7:5" passes, while "24:00", "12" (no
     * colon) and "12:3a" fail. On failure the session value is dropped so the input falls back to
     * its shared value.
     */
    protected boolean isValidTime(WInput input, String value, String sessionId)
    {
        boolean valid = true;
        int index = value.indexOf(":");
        if (index > -1)
        {
            try
            {
                int hours = Integer.parseInt(value.substring(0, index));
                int minutes = Integer.parseInt(value.substring(index + 1, value.length()));
                if (hours < 0 || hours > 23)
                {
                    valid = false;
                }
                if (minutes < 0 || minutes > 59)
                {
                    valid = false;
                }
            } catch (Exception e)
            {
                // Wrong value format
                valid = false;
            }
        } else
        {
            // Wrong format
            valid = false;
        }

        if (!valid)
        {
            // incorrect time - drop the session value to fall back to the default
            if (Logger.isDebugOn())
            {   // DEBUG
                System.out.println(new StringBuffer("[WebApp] [").append(appType).append("]").
                        append(" Wrong value for ").append(input.getName()).append("=").append(value).append(". Set default").toString());
            }
            input.removeValueSessionValues();
            WebAppActivator.notifyChannel();
        }

        return valid;
    }

    /**
     * Zero-pads both parts, so "7:5" becomes "07:05" and "12:30" stays the same. The value needs a
     * colon and numeric parts; without a colon index is -1 and substring throws.
     */
    protected String formatTime(String value)
    {
        // format time
        int index = value.indexOf(":");
        int hoursInt = Integer.parseInt(value.substring(0, index));
        int minutesInt = Integer.parseInt(value.substring(index + 1, value.length()));

        String hours = (hoursInt < 10) ? new StringBuffer("0").append(hoursInt).toString() : new StringBuffer("").append(hoursInt).toString();
        String minutes = (minutesInt < 10) ? new StringBuffer("0").append(minutesInt).toString() : new StringBuffer("").append(minutesInt).toString();
        return new StringBuffer(hours).append(":").append(minutes).toString();
    }

    /**
     * Checkboxes and radios share the radio class. An unmatched type gets "", so disabling it
     * gives the class " disable".
     */
    protected String getCssStyle(WInput input)
    {
        if (input instanceof WCheckBox) return RADIO_CSS_CLASS;
        if (input instanceof WRadio) return RADIO_CSS_CLASS; // TODO: Think about it..
        if (input instanceof WTextField) return TEXT_CSS_CLASS;
        if (input instanceof WComboBox) return SELECT_CSS_CLASS;
        
        System.out.println(new StringBuffer("[WEB] NO css style for: ").append(input.getClass().getName()).toString());
        return "";
    }
    
    /**
     * Session-scoped: sets enabled for one session and swaps its CSS between the main class and
     * main plus " disable", so a disabled text field gets "text disable".
     */
    protected void setEnabled(WInput input, boolean enabled, String sessionId)
    {
        ((WComponent)input).setEnabled(enabled, sessionId);
        String mainCssClass = getCssStyle(input);
        if (enabled)
        {
            // Remove disable css class
            ((WComponent)input).setCssClass(mainCssClass, sessionId);
        } else
        {
            // Add disable css class
            ((WComponent)input).setCssClass(new StringBuffer(mainCssClass).
                    append(" ").append(DISABLE_CSS_CLASS).toString(), sessionId);
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Same as the session variant but changes the shared state seen by sessions without overrides.
     */
    protected void setEnabled(WInput input, boolean enabled)
    {
        ((WComponent)input).setEnabled(enabled);
        String mainCssClass = getCssStyle(input);
        if (enabled)
        {
            // Remove disable css class
            ((WComponent)input).setCssClass(mainCssClass);
        } else
        {
            // Add disable css class
            ((WComponent)input).setCssClass(new StringBuffer(mainCssClass).
                    append(" ").append(DISABLE_CSS_CLASS).toString());
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Values are the level numbers and labels are the level names. The property is a Byte
     * defaulting to 0 and limited to 0..8, matching LEVEL0 to LEVEL8.
     */
    protected void initUserLevelComboBox(WComboBox combo, int optionsStartIndex) throws ValidationException {
        String[][] userLevels = getUserLevels();
        // Level labels become option texts and level numbers option values, under the "pin"
        // resource type and this instance id.
        createComboboxItemsKeys(combo, "pin", optionsStartIndex,
                new StringBuffer().append(instanceId).append("").toString(),
                userLevels[1], userLevels[0]);


        // Registered after the options exist; the stored value is a Byte with default 0, checked
        // against 0..8.
        initIntegerComponent("USER_LEVEL", new Byte("0"), 0, 8, combo);
    }

    /**
     * Rebuilds the options from the current levels, drops session values, then reloads the shared
     * selection from configuration; a ValidationException while building options is ignored.
     */
    protected void updateUserLevelComboBox(WComboBox combo, int optionsStartIndex)
    {
        releaseComboBoxOptions(combo);

        try
        {
            String[][] userLevels = getUserLevels();
            createComboboxItemsKeys(combo, "pin", optionsStartIndex,
                new StringBuffer().append(instanceId).append("").toString(),
                userLevels[1], userLevels[0]);
        } catch (ValidationException ve)
        {
        }

        releaseSessionValues(combo);
        updateComponentValue(getWebProperty(combo));
        WebAppActivator.notifyChannel();
    }

    /**
     * Returns {values, labels}. LEVEL0 is always included, with a default label when its node is
     * missing; LEVEL1 to LEVEL8 are included only when present. For example, LEVEL0, LEVEL2 and
     * LEVEL5 give values {"0","2","5"}. Without the CP-PIN configurable, or without its tree,
     * only LEVEL0 is given.
     */
    protected String[][] getUserLevels() {
        String[][] userLevels = new String[2][];
        CPConfigurable config = WebAppActivator.getCPConfigurable("CP-PIN", -1);
        ConfigNode accessPinConfiguration = config != null ? config.getConfig() : null;
        if (accessPinConfiguration == null) {
            accessPinConfiguration = new ConfigNode();
        }
        {
            // Read user levels
            Vector levels = new Vector(10);
            Vector labels = new Vector(10);

            ConfigNode child = accessPinConfiguration.getChild("LEVEL0");
            String label = getUserLevelLabel(child, 0);
            levels.addElement("0");
            labels.addElement(label);

            // Checks LEVEL1 to LEVEL8 and skips absent levels, so values need not be consecutive.
            for (int i = 1; i < 9; i++) {
                child = accessPinConfiguration.getChild(new StringBuffer("LEVEL").append(i).toString());
                if (child != null) {
                    // substring(5) strips "LEVEL", so "LEVEL3" gives the value "3".
                    levels.addElement(child.getName().substring(5));
                    label = getUserLevelLabel(child, i);
                    labels.addElement(label);
                }
            }
            userLevels[0] = new String[levels.size()];
            levels.toArray(userLevels[0]);
            userLevels[1] = new String[labels.size()];
            labels.toArray(userLevels[1]);
        }
        return userLevels;
    }

    /**
     * Uses the node's "$NAME" property, else the resource key "$user_level_option" plus the index,
     * so level 2 without a name gives "$user_level_option2".
     */
    protected String getUserLevelLabel(ConfigNode child, int index)
    {
        String value = null;

        if (child != null) {
            value = (String)child.getProperty("$NAME");
        }
        if (value == null) {
            value = new StringBuffer("$user_level_option").append(index).toString();
        }
        return value;
    }


    /**
     * Expects the {labels, keys} pair from getShareList: labels become option texts and keys
     * option values, under the "CP-FILE" resource type.
     */
    protected void initShareListComboBox(String[][] shareList, WComboBox combo, int optionsStartIndex) throws ValidationException {
        
        createComboboxItemsKeys(combo, "CP-FILE", optionsStartIndex,
                new StringBuffer().append(instanceId).append("").toString(),
                shareList[0], shareList[1]);

    }

    protected void updateShareListComboBox(String[][] shareList, WComboBox combo, int index)
    {
        releaseComboBoxOptions(combo);
        try
        {
            initShareListComboBox(shareList, combo, index);
        } catch (ValidationException ve)
        {
        }
        releaseSessionValues(combo);
        updateComponentValue(getWebProperty(combo));
        WebAppActivator.notifyChannel();
    }

    /**
     * Each file name is both the text and the value of its option.
     */
    protected void initSoundListComboBox(WComboBox combo, int optionsStartIndex) throws ValidationException {
        String[] files = readSoundValues();

        createComboboxItemsKeys(combo, "sysprefs", optionsStartIndex,
                new StringBuffer().append(instanceId).append("").toString(), files, files);
    }

    protected void updateSoundListComboBox(WComboBox combo, int optionsStartIndex)
    {
        releaseComboBoxOptions(combo);
        try
        {
            initSoundListComboBox(combo, optionsStartIndex);
        } catch (ValidationException ve)
        {
        }
        releaseSessionValues(combo);
        updateComponentValue(getWebProperty(combo));
        WebAppActivator.notifyChannel();
    }

    /**
     * Lists the directory resources/sounds under the system property mbs.storage.root (default
     * "storage"). "$no_sound" always comes first and is the only entry when the directory is
     * missing, empty or unreadable. listFiles includes subdirectories and returns no guaranteed
     * order.
     */
    private String[]  readSoundValues() {
        File dir = new File(new StringBuffer(System.getProperty("mbs.storage.root", "storage")).append("/resources/sounds").toString());
        File[] list = dir.listFiles();

        if (list == null || list.length == 0) {
            return new String[]{"$no_sound"};
        }

        Vector files = new Vector(20);
        files.addElement("$no_sound");

        for (int i = 0; i < list.length; i++) {
            files.addElement(list[i].getName());
        }

        String[] names = new String[files.size()];
        files.toArray(names);
        return names;
    }

    /**
     * Returns {labels, keys}: SHARE1 to SHARE10 where present, then USB and SD unless disabled.
     * The enable flags come from this application's own configuration and default to true, while
     * the labels come from CP-FILE. Without the CP-FILE configurable, or without its tree, the
     * list holds USB and SD (unless disabled) under their default labels.
     */
    protected String[][] getShareList() {
        String[][] shareNames = new String[2][];
        CPConfigurable config = WebAppActivator.getCPConfigurable("CP-FILE", -1);
        ConfigNode cpFileConfiguration = config != null ? config.getConfig() : null;
        if (cpFileConfiguration == null) {
            cpFileConfiguration = new ConfigNode();
        }
        {
            // Read Shares
            Vector shares = new Vector(11);
            Vector labels = new Vector(11);

            ConfigNode child;
            // Checks SHARE1 to SHARE10 and skips absent ones, so the keys need not be consecutive.
            for (int i = 1; i < 11; i++) {
                child = cpFileConfiguration.getChild(new StringBuffer("SHARE").append(i).toString());
                if (child != null) {
                    String shareName = getShareListLabel(child, i);
                    shares.addElement(new StringBuffer("SHARE").append(i).toString());
                    labels.addElement(shareName);
                }
            }
            // Check if USB & SD cards enabled - add to list
            if (getConfigBooleanValue("STORAGE_USB_ENABLE", true)) {
                // Get USB configuration label (if available)
                String shareName = (String)cpFileConfiguration.getProperty("STORAGE_USB");
                // Without a configured label the resource key "$STORAGE_USB" is used; SD follows
                // the same rule below.
                if (shareName == null) {
                    shareName = "$STORAGE_USB";
                }
                shares.addElement("USB");
                labels.addElement(shareName);
            }
            if (getConfigBooleanValue("STORAGE_SD_ENABLE", true)) {
                String shareName = (String)cpFileConfiguration.getProperty("STORAGE_SD");
                if (shareName == null) {
                    shareName = "$STORAGE_SD";
                }
                shares.addElement("SD");
                labels.addElement(shareName);
            }
            shareNames[0] = new String[labels.size()];
            labels.toArray(shareNames[0]);
            shareNames[1] = new String[shares.size()];
            shares.toArray(shareNames[1]);
        }
        return shareNames;
    }


    /**
     * Prefers the node's NET_SHARE_NAME, returned as is; otherwise the CP-FILE locale text for
     * "SHARE<i>.NET_SHARE_NAME", or failing that "SHARE<i>", prefixed with "$". Index 3 with
     * nothing found gives "$SHARE3".
     */
    protected String getShareListLabel(ConfigNode child, int index)
    {
        String value = null;
        if (child != null) {
            value = (String)child.getProperty("NET_SHARE_NAME");
        }
        if (value == null) {
            value = getLocaleProperty("CP-FILE", new StringBuffer("SHARE").append(index).append(".NET_SHARE_NAME").toString());
            if (value == null) {
                value = new StringBuffer("SHARE").append(index).toString();
            }
            value = new StringBuffer("$").append(value).toString();
        }
        return value;
    }

    /**
     * Assigns labels in order to the non-null options and stops when labels run out, so extra
     * options keep their text. The labels must follow the same order the options were built in.
     */
    protected void updateComboLabels(WComboBox combo, String[] labels)
    {
        WInput[] options = combo.getOptions();
        
        if (options == null) {
            return;
        }
        int index = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                ((WOption)options[i]).setText(labels[index]);
                index++;
                if (index >= labels.length) {
                    break;
                }
            }
        }
        WebAppActivator.notifyChannel();
    }


    /**
     * Looks up "error.<code>.text" in "webaccess" and sends an alert script to the channel; when
     * no text is found, the key itself is shown.
     */
    protected void showErrorMsg(byte errorCode)
    {
        String errorKey = new StringBuffer("error.").append(errorCode).append(".text").toString();
        String errorText = WebAppActivator.getLocaleString("webaccess", errorKey);
        if (errorText != null)
        {
            String js = new StringBuffer("<script>alert('").append(errorText).append("');</script>").toString();
            SessionHandler.sendToChannel(js);
        } else
        {
            System.out.println(new StringBuffer("Error text not found! '").append(errorKey).append("'").toString());
            String js = new StringBuffer("<script>alert('").append(errorKey).append("');</script>").toString();
            SessionHandler.sendToChannel(js);
        }
    }

    /**
     * Same as the code variant but with a caller-chosen resource type and key.
     */
    protected void showErrorMsg(String resourceType, String errorKey)
    {
        String errorText = WebAppActivator.getLocaleString(resourceType, errorKey);
        if (errorText != null)
        {
            String js = new StringBuffer("<script>alert('").append(errorText).append("');</script>").toString();
            SessionHandler.sendToChannel(js);
        } else
        {
            System.out.println(new StringBuffer("Error text not found! '").append(errorKey).append("'").toString());
            String js = new StringBuffer("<script>alert('").append(errorKey).append("');</script>").toString();
            SessionHandler.sendToChannel(js);
        }
    }

    /**
     * Registers the handler as an OSGi EventHandler service with its "event.topics" property set
     * to the topics from getAdditionalConfigTopic. The class is resolved once and cached in the
     * static eventHandlerClass field, and bc must already be set.
     */
    private void registerAddConfigHandler() {
        String[] addConfigHandlerTopic = getAdditionalConfigTopic();
        if (addConfigHandlerTopic != null)
        {
            // create Add Config Handler
            addConfigHandler = new AddConfigHandler(this);

            // Dictionary class instance
            Hashtable props = new Hashtable(2);
            props.put("event.topics", addConfigHandlerTopic);
            // Register the EventHandler service
            if (Logger.isDebugOn()) {
                Logger.debug("Register additional handler");
            }
            addConfigHandlerReg = bc.registerService(
                    ((eventHandlerClass == null) ? (eventHandlerClass = classForName("org.osgi.service.event.EventHandler")) : eventHandlerClass).getName(),
                    addConfigHandler,
                    props);
        }

    }

    /**
     * Safe to call when nothing was registered; both fields are checked for null first.
     */
    private void unregisterAddConfigHandler()
    {
        if (addConfigHandlerReg != null)
        {
            addConfigHandlerReg.unregister();
        }
        if (addConfigHandler != null) {
            addConfigHandler.release();
            addConfigHandler = null;
        }
    }



    /**
     * Returns null here, meaning no handler is registered; a non-null array selects the event
     * topics to receive.
     */
    protected String[] getAdditionalConfigTopic()
    {
        return null;
    }

    /**
     * Only the CP_PIN_CONFIG topic is handled, by replacing option texts; updateUserLevelComboBox
     * is what rebuilds the options themselves. A null topic throws NullPointerException.
     */
    protected void additionalConfigurationUpadated(String topic) {
        if (topic.equals(CP_PIN_CONFIG)) {
            // call update user lists
            if (userLevelComboBox != null)
            {
                String[][] userLevels = getUserLevels();
                // Update combo box labels for changed labels
                updateComboLabels(userLevelComboBox, userLevels[1]);
            }
        }
    }

    /**
     * Rebuilds the combo with one option per temporary child, named prefix plus number with values
     * counting up from firstIndex. With three children and firstIndex 1 the values are "1", "2",
     * "3" and the ids run from optionsStartIndex.
     */
    protected void initList(int optionsStartIndex, WComboBox combo, int firstIndex, String configPrefix, ConfigNode tempNode)
    {
        releaseComboBoxOptions(combo);

        combo.removeValueSessionValues();

        int optionsCount = tempNode.getChildrenCount();
        int value = firstIndex;
        for (int i = 0; i < optionsCount; i++)
        {
            addOption(combo, optionsStartIndex + i, new StringBuffer().append(configPrefix).append(value).toString(),
                new StringBuffer().append("").append(value).toString());
            value++;
        }
    }

    protected void selectListItem(WComboBox combo, String configPrefix, String selectedIndex,
            ConfigNode tempNode, WInput[] subComponents, String sessionId)
    {
        // Sub-inputs are loaded first, then the combo's session value is set to the selected
        // index.
        updateSubComponents(combo, configPrefix, selectedIndex, tempNode, subComponents, sessionId);
        
        try
        {
            ((WInput)combo).setValue(new StringBuffer().append("").append(selectedIndex).toString(), sessionId);
        } catch (ValidationException ve)
        {
        }
    }

    protected void updateSubComponents(WComboBox combo, String configPrefix,
            String selectedIndex, ConfigNode tempNode, WInput[] subComponents, String sessionId)
    {
        // The node name is the prefix plus the selected index, looked up in the temporary node.
        ConfigNode subConfigNode = tempNode.getChild(
                new StringBuffer().append(configPrefix).append(selectedIndex).toString());
        updateSubComponents(combo, subConfigNode, subComponents, sessionId);
    }

    /**
     * Throws IllegalArgumentException when the node is missing; otherwise each sub-input gets a
     * session value from the node, using the locale path for locale properties.
     */
    protected void updateSubComponents(WComboBox combo,
            ConfigNode subConfigNode, WInput[] subComponents, String sessionId)
    {
        if (subConfigNode == null)
        {
            throw new IllegalArgumentException("Can not select. ConfigNode is null!");
        }

        WInput input;
        WebProperty webProperty;
        for (int i = 0; i < subComponents.length; i++)
        {
            input = subComponents[i];
            webProperty = getWebProperty(input);

            if (webProperty.isLocaleProperty())
            {
                // set component locale value for sub node
                setSubComponentLocaleValue(subConfigNode, webProperty, sessionId);
            } else
            {
                setSubComponentValue(subConfigNode, webProperty, sessionId);
            }
        }
    }

    protected void addListItem(int optionsStartIndex, WComboBox combo, String configPrefix, int addIndex,
            ConfigNode tempNode, WInput[] subComponents, String sessionId)
    {
        // Adding the first item re-enables the sub-inputs, which removing the last item had
        // disabled.
        if (tempNode.getChildrenCount() == 0)
        {
            setEnabledSubComponents(subComponents, true, sessionId);
        }

        // Create config node
        ConfigNode newNode = new ConfigNode();
        // With prefix "USER" and addIndex 3 the new node is "USER3" and its option has value "3"
        // and id optionsStartIndex + 3.
        newNode.setName(new StringBuffer().append(configPrefix).append(addIndex).toString());
        tempNode.addChild(newNode);

        addOption(combo, optionsStartIndex + addIndex, new StringBuffer().append(configPrefix).append(addIndex).toString(),
                new StringBuffer().append("").append(addIndex).toString());

        // select added entity
        selectListItem(combo, configPrefix, new StringBuffer().append("").append(
                    addIndex).toString(), tempNode, subComponents, sessionId);


    }

    protected void removeListItem(WComboBox combo, String configPrefix,
            int removeIndex, ConfigNode tempNode, WInput[] subComponents, String sessionId)
    {
        // Throws IllegalArgumentException when no node has that name; the remaining nodes keep
        // their names and are not renumbered.
        ConfigNode removeNode = tempNode.getChild(
                new StringBuffer().append(configPrefix).append(removeIndex).toString());
        if (removeNode == null)
        {
            throw new IllegalArgumentException("Can not remove. ConfigNode is null!");
        }
        
        tempNode.remove(removeNode);

        WOption option = null;
        WInput[] options = combo.getOptions();

        String removeValue = new StringBuffer().append("").append(removeIndex).toString();
        String value;
        // Finds the option whose value equals the removed index as text; notifyChannel runs
        // between removing it and releasing it.
        for (int i = 0; i < options.length; i++)
        {
            if (options[i] != null)
            {
                value = (String)options[i].getValue();
                if (removeValue.equals(value))
                {
                    option = (WOption)options[i];
                    break;
                }
            }
        }

        if (option != null)
        {
            combo.removeOption(option);
            WebAppActivator.notifyChannel();
            option.release();
        }


        // check subcomponents status
        if (tempNode.getChildrenCount() > 0)
        {
            // When items remain, the item numbered removeIndex - 1 is selected next; otherwise the
            // sub-inputs are cleared and disabled.
            selectListItem(combo, configPrefix, new StringBuffer().append("").append(
                    removeIndex - 1).toString(), tempNode, subComponents, sessionId);
        } else {
            setEnabledSubComponents(subComponents, false, sessionId);
        }
    }

    /**
     * Same rules as the count-based overload, followed by a final notifyChannel.
     */
    protected void setEnabledSubComponents(WInput[] subNodeComponents, boolean enabled, String sessionId)
    {
        if (enabled)
        {
            WebProperty webProperty;
            boolean controlCheckBoxChecked;
            for (int i = 0; i < subNodeComponents.length; i++)
            {
                webProperty = getWebProperty(subNodeComponents[i]);
                if (webProperty.isControlInput())
                {
                    controlCheckBoxChecked = ((WSelect)getContolCheckBox(webProperty.getName())).isSelected();
                    setEnabled(subNodeComponents[i], !controlCheckBoxChecked);
                } else {
                    setEnabled(subNodeComponents[i], true);
                }
            }
        } else {

            for (int i = 0; i < subNodeComponents.length; i++)
            {
                clearInput(subNodeComponents[i]);
                setEnabled(subNodeComponents[i], false);
            }
        }

        WebAppActivator.notifyChannel();
    }


    /**
     * Set sub component as localized property
     *
     * @param configNode
     * @param webProperty
     * @param sessionId
     */
    protected void setSubComponentLocaleValue(ConfigNode configNode, WebProperty webProperty, String sessionId)
    {

        WInput comp = webProperty.getWComponent();
        String configProperty = webProperty.getConfigProperty();
        String propertyValue = null;

        if (configNode != null) {
            propertyValue = (String)configNode.getProperty(configProperty);
        }

        // With no stored value the session value becomes "$" plus USE_DEFAULT_KEY, showing the
        // locale default text.
        if (propertyValue == null) {
            if (Logger.isDebugOn())
            {
                System.out.println(new StringBuffer("[WebApp] [").append(appType).append("] ").
                append(configProperty).append(" NOT found as config node value.").toString());
            }
            propertyValue = "$"+USE_DEFAULT_KEY;
        } else {
            if (Logger.isDebugOn())
            {
                System.out.println(new StringBuffer("[WebApp] [").append(appType).append("] ").
                        append(configProperty).append(" found as config node value.").toString());
            }
        }

        try
        {
            comp.setValue(propertyValue, sessionId);
        } catch (ValidationException ve)
        {
        }
    }

    /**
     * Set sub component value
     *
     * @param configNode
     * @param webProperty
     * @param sessionId
     */
    protected void setSubComponentValue(ConfigNode configNode, WebProperty webProperty, String sessionId)
    {
        // A control checkbox is set by its paired control input below, so it is skipped here.
        if (webProperty.isControlCheckBox())
        {
            // The control ceckbox value is set from the control input value
            return;
        }

        // Takes the node's value, falling back to the default when the node or the property is
        // missing.
        Object value = null;
        
        if (configNode != null)
        {
            value = configNode.getProperty(webProperty.getConfigProperty());
            if (value == null)
            {
                value = webProperty.getDefaultValue();
            }
        } else {
            value = webProperty.getDefaultValue();
        }
        
        String newValue = value.toString();
        WInput comp = webProperty.getWComponent();
        String webName = webProperty.getName();

        if (comp instanceof WCheckBox) {
            ((WCheckBox)comp).setSelected(newValue, sessionId);
        } else {
            if (webProperty.isControlInput())
            {
                WCheckBox controlCheckBox = getContolCheckBox(webName);

                releaseSessionValues(controlCheckBox);

                // Same "0" rule as updateControlInput, but scoped to this session: "0" shows the
                // default, disables the input and checks the checkbox.
                if ("0".equals(newValue))
                {
                    newValue = getWebDefaultValueAsString(webProperty);
                    // disable control input
                    setEnabled(comp, false, sessionId);
                    // select control checkbox
                    ((WSelect)controlCheckBox).setSelected(true, sessionId);
                } else {
                    setEnabled(comp, true, sessionId);
                    ((WSelect)controlCheckBox).setSelected(false, sessionId);
                }
            }
            if (webProperty.isFormatable())
            {
                newValue = formatPropertyValue(webName, newValue);
            }

            try
            {
                comp.setValue(newValue, sessionId);
            } catch (ValidationException e)
            {
            }

            if (Logger.isDebugOn())
            {
                Object defaultValue = getWebDefaultValue(webProperty);
                System.out.println(new StringBuffer("[WebApp] [").append(appType).append("]").
                        append(" *UPDATE ").append(webName).append("=").append(newValue).
                        append("\r\n default=").append(defaultValue).append(" ;").append(defaultValue.getClass().getName()).
                        append("\r\n componentId ").append(((WComponent)webProperty.getWComponent()).getComponentId()).toString());
            }
        }
    }

    protected void updateSubComponentValue(String configPrefix, String selectedIndex,
            ConfigNode tempNode, WInput cmp, String value, String sessionId)
    {
        // The sub-node name is prefix plus selected index; the edit goes into the temporary node,
        // not rootConfigNode.
        String nodeName = new StringBuffer().append(configPrefix).append(selectedIndex).toString();
        ConfigNode configNode = tempNode.getChild(nodeName);
        updateSubComponentValue(configNode, cmp, value, sessionId);
    }

    protected void updateSubComponentValue(ConfigNode configNode, WInput cmp, String value, String sessionId)
    {
        WebProperty webProperty = getWebProperty(cmp);
        String configProperty = webProperty.getConfigProperty();

        // A control checkbox writes its paired input's property: checked stores "0", unchecked
        // stores the input's current form value. A value equal to the default is removed, so with
        // default "0" checking the box leaves nothing stored.
        if (webProperty.isControlCheckBox())
        {
            String controlCheckBoxName = webProperty.getName();
            // Strips the six characters of "_CHECK" to get the paired input's name.
            String controlInputProperty = controlCheckBoxName.substring(0, controlCheckBoxName.length() - 6);

            WebProperty controlInputWebProperty = getWebProperty(controlInputProperty);
            String controlValue = getFormValue(controlInputWebProperty.getWComponent(), sessionId);
            String defaultValue = getWebDefaultValueAsString(controlInputWebProperty);

            if ("true".equals(value))
            {
                // control checkbox checked - input disabled
                controlValue = "0";
            }
            if (controlValue != null && !controlValue.equals(defaultValue))
            {
                configNode.setProperty(controlInputProperty,
                        createConfigProperty(controlInputWebProperty, controlValue));
            } else {
                configNode.remove(controlInputProperty);
            }
        } else {
            // Other inputs follow the same format, locale-default and store-or-remove steps as
            // formSubmitted, applied to the sub-node.
            if (webProperty.isFormatable() && value != null)
            {
                value = formatComponentValue(webProperty.getName(), value);
            }

            if (webProperty.isLocaleProperty())
            {
                String defaultText = getLocaleProperty(resourceType, USE_DEFAULT_KEY);
                if (value != null && value.equals(defaultText))
                {
                    value = null;
                }
            }

            String defaultValue = getWebDefaultValueAsString(configProperty);
            boolean required = webProperty.isRequired();
            if (value != null && (required || !defaultValue.equals(value)))
            {
                configNode.setProperty(configProperty, createConfigProperty(webProperty, value));
            } else {
                configNode.remove(configProperty);
            }
        }
    }
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
     * catch.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
