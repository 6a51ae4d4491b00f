/*
 * Describes one configurable web form property: its name, the configuration key and
 * slash-separated path it maps to, a required default value, and flags telling other code how to
 * treat it. It can be bound to a WInput component and a Validator. isValid applies the empty rule
 * and then the validator to a submitted value. The path is split into configTree once, at
 * construction.
 */
package com.zennotec.cp.app.web;

import java.util.StringTokenizer;

import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

public class WebProperty {

    private String name;
    /**
     * Falls back to name when no configuration key is given.
     */
    protected String configProperty;
    private String configPath;
    private Object defaultValue;
    private boolean realProperty;
    private boolean controlInput;
    private boolean controlCheckBox;
    private boolean formatable;
    private boolean localeProperty;
    private WInput wComponent;
    /**
     * Segments of configPath produced by pathToTree; null when no path is given.
     */
    protected String[] configTree;
    private Validator validator;
    private boolean allowEmpty;
    private boolean required;


    
    /**
     * configProperty becomes name, and configPath and configTree are null.
     */
    public WebProperty(String name, Object defaultValue) {
        init(name, null, null, defaultValue);
    }

    
    public WebProperty(String name, String configProperty, String configPath, Object defaultValue) {
        init(name, configProperty, configPath, defaultValue);
    }

    
    /**
     * Defaults after construction: realProperty and allowEmpty are true, all other flags false,
     * with no component and no validator.
     */
    private void init(String name, String configProperty, String configPath, Object defaultValue) {
        this.name = name;
        this.configProperty = configProperty != null ? configProperty : name;
        this.configPath = configPath;
        this.configTree = pathToTree(configPath);

        // A default is mandatory, and toString relies on it being non-null.
        if (defaultValue == null)
            throw new IllegalArgumentException("No default value!");
        this.defaultValue = defaultValue;

        this.realProperty = true;
        this.controlInput = false;
        this.controlCheckBox = false;
        this.formatable = false;
        this.localeProperty = false;
        this.allowEmpty = true;
        this.required = false;
    }


    public String getName() {
        return this.name;
    }

    public String getConfigProperty() {
        return this.configProperty;
    }

    public String[] getConfigTree() {
        return this.configTree;
    }

    public String getConfigPath() {
        return this.configPath;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }


    public boolean isRealProperty() {
        return this.realProperty;
    }

    public void setRealProperty(boolean realProperty) {
        this.realProperty = realProperty;
    }


    public void setControlInput(boolean controlInput) {
        this.controlInput = controlInput;
    }

    public boolean isControlInput() {
        return this.controlInput;
    }

    /**
     * Also clears realProperty whatever the argument. Auto update is switched on only if a
     * component is already bound, so setWComponent must come first for that effect. Passing false
     * never switches it off.
     */
    public void setControlCheckBox(boolean controlCheckBox) {
        this.controlCheckBox = controlCheckBox;
        this.realProperty = false;
        if (wComponent != null)
            wComponent.setAutoUpdate(true);
    }

    public boolean isControlCheckBox() {
        return this.controlCheckBox;
    }


    public void setWComponent(WInput wComp) {
        this.wComponent = wComp;
    }

    public WInput getWComponent() {
        return wComponent;
    }

    public void setFormatable(boolean formatable) {
        this.formatable = formatable;
    }

    public boolean isFormatable() {
        return this.formatable;
    }

    public void setLocaleProperty(boolean localeProperty) {
        this.localeProperty = localeProperty;
    }

    public boolean isLocaleProperty() {
        return localeProperty;
    }


    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public boolean isEmptyAllowed() {
        return this.allowEmpty;
    }

    /**
     * An empty string is judged by allowEmpty alone, without the validator. Null is not treated as
     * empty and goes to the validator. Example: with allowEmpty false, "" gives false, while "abc"
     * with no validator gives true. Only ValidationException turns into false; other exceptions
     * propagate.
     */
    public boolean isValid(String value) {
        if ("".equals(value))
            return this.allowEmpty;

        if (validator == null)
            return true;

        try {
            this.validator.validate(value);
            return true;
        }
        catch (ValidationException ve) {
            return false;
        }
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isRequired() {
        return this.required;
    }


    /**
     * Lines end in CRLF. The bound WInput is cast to WComponent to print its id.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[WEB Property] ").append("\r\n")
                .append("{name: ").append(name).append("}").append("\r\n")
                .append("{configProperty: ").append(configProperty).append("}").append("\r\n")
                .append("{configPath: ").append(configPath).append("}").append("\r\n")
                .append("{defaultValue: ").append(defaultValue.toString()).append(" ;").append(defaultValue.getClass().getName()).append("}").append("\r\n")
                .append("{realProperty: ").append(realProperty).append("}").append("\r\n")
                .append("{controlInput: ").append(controlInput).append("}").append("\r\n")
                .append("{controlCheckBox: ").append(controlCheckBox).append("}").append("\r\n")
                .append("{formatable: ").append(formatable).append("}").append("\r\n")
                .append("{localeProperty: ").append(localeProperty).append("}").append("\r\n")
                .append("{allowEmpty: ").append(allowEmpty).append("}").append("\r\n")
                .append("{wComponentID: ").append(wComponent != null ? ((WComponent) wComponent).getComponentId() + "" : " none ").append("}").append("\r\n")
                .append("{validator: ").append(validator != null ? "YES" : " none ").append("}").append("\r\n");
        return sb.toString();
    }


    /**
     * StringTokenizer drops empty segments, so "/a//b/" gives {"a", "b"}. An empty string gives an
     * empty array and null gives null.
     */
    public static String[] pathToTree(String path) {
        if (path == null)
            return null;

        StringTokenizer st = new StringTokenizer(path, WebAppManager.SLASH);
        String[] tree = new String[st.countTokens()];


        for (int i = 0; st.hasMoreTokens(); i++) {
            tree[i] = st.nextToken();
        }

        return tree;
    }
}
