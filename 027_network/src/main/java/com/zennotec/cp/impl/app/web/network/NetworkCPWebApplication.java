/*
 * Serves a control-panel web page for network settings: a DHCP mode with static IP, mask, gateway
 * and DNS fields, and a LAN/WLAN mode whose SSID, channel and encryption widgets depend on it.
 * initComponents builds each widget at an id offset from startIndex and binds it to a named
 * property with a default and a validator. updateDependentComponents applies enable states from
 * the stored property values, while stateChanged does the same for one session when either mode
 * combo box changes. formSubmitted checks IP, mask and gateway as a group before passing the
 * submission to the base class.
 */
package com.zennotec.cp.impl.app.web.network;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.IPValidator;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.utils.IPAddress;
import com.zennotec.cp.sys.utils.Netmask;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class NetworkCPWebApplication extends BaseWebApplication {

    // DHCP
    private WComboBox dhcpComboBox;
    /**
     * The address fields below are enabled or disabled by the DHCP value: 1 enables all five, 2
     * only the two DNS fields, 3 none.
     */
    private WTextField ipAddressTextField;
    private WTextField subnetmaskTextField;
    private WTextField gatewayTextField;
    private WTextField primDNSTextField;
    private WTextField secDNSTextField;
    
    // WLAN
    private WComboBox wlanLanComboBox;
    /**
     * SSID, channel and the encryption combo box are enabled only when WLAN_LAN is 3; values 1 and
     * 2 both disable them.
     */
    private WTextField wlanSSIDTextField;
    private WTextField wlanChannelTextField;
    private WComboBox wlanEncryptionComboBox;
    private WTextField wlanKeyTextField;
    
    /**
     * Widget ids are startIndex plus fixed offsets, and each combo box's items take ids starting
     * at the offset after it (for example +2 for DHCP), so changing an offset can make ids
     * collide. A ValidationException from any binding is logged and skips every later binding and
     * the final notifyChannel call.
     */
    public void initComponents(String appType, String webInstanceId) {
        try {
            // DHCP
            //
            // DHCP Mode
            this.dhcpComboBox = new WComboBox(this.startIndex+1, webInstanceId);
            this.dhcpComboBox.setAutoUpdate(true);
            createComboboxItems(this.dhcpComboBox, this.resourceType, this.startIndex+2, webInstanceId, "$option_dhcp_", 1, 3);
            // Binds DHCP to a byte property limited to 1..3 with default 3, the mode in which
            // updateDependentComponents disables all five address fields.
            initIntegerComponent("DHCP", new Byte((byte)3), 1, 3, this.dhcpComboBox);
            
            // IP Address
            int[] ipAllowed = new int[]{1, 223, 0, 255, 0, 255, 0, 255};
            IPValidator ipValidator = new IPValidator(ipAllowed);
            this.ipAddressTextField = new WTextField(this.startIndex+5, webInstanceId);
            this.ipAddressTextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            WebProperty ipAddressWeb = initComponent("IP_ADDR", "10.0.0.1", this.ipAddressTextField, ipValidator);
            ipAddressWeb.setAllowEmpty(false);
            
            // Subnet Mask
            this.subnetmaskTextField = new WTextField(this.startIndex+6, webInstanceId);
            this.subnetmaskTextField.setTooltip("<0-255>.<0-255>.<0-255>.<0-255>");
            // The mask uses the base class IP_VALIDATOR rather than ipValidator, so a first octet
            // of 255 is not held to the 1..223 limit set here.
            WebProperty subnetmaskWeb = initComponent("SUBNETMASK", "255.255.0.0", this.subnetmaskTextField, IP_VALIDATOR);
            subnetmaskWeb.setAllowEmpty(false);
            
            // Gateway
            this.gatewayTextField = new WTextField(this.startIndex+7, webInstanceId);
            this.gatewayTextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            initComponent("GATEWAY", "", this.gatewayTextField, ipValidator);
            
            // Primary DNS
            this.primDNSTextField = new WTextField(this.startIndex+8, webInstanceId);
            this.primDNSTextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            initComponent("PRIM_DNS", "", this.primDNSTextField, ipValidator);
            
            // Secondary DNS
            this.secDNSTextField = new WTextField(this.startIndex+9, webInstanceId);
            this.secDNSTextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            initComponent("SEC_DNS", "", this.secDNSTextField, ipValidator);
            
            // WLAN
            //
            // WLAN LAN
            this.wlanLanComboBox = new WComboBox(this.startIndex+10, webInstanceId);
            this.wlanLanComboBox.setAutoUpdate(true);
            createComboboxItems(this.wlanLanComboBox, this.resourceType, this.startIndex+11, webInstanceId, "$option_wlan_lan_", 1, 3);
            initIntegerComponent("WLAN_LAN", new Byte((byte)2), 1, 3, this.wlanLanComboBox);
            
            // WLAN SSID
            this.wlanSSIDTextField = new WTextField(this.startIndex+14, webInstanceId);
            WebProperty wlanSSIDWeb = initComponent("WLAN_SSID", "", this.wlanSSIDTextField);
            wlanSSIDWeb.setAllowEmpty(false);
            
            // WLAN Channel
            this.wlanChannelTextField = new WTextField(this.startIndex+15, webInstanceId);
            this.wlanChannelTextField.setTooltip("[1..11]");
            // The channel is a text field bound like the combo boxes, as a byte in 1..11 with
            // default 11.
            initIntegerComponent("WLAN_CHANNEL", new Byte((byte)11), 1, 11, this.wlanChannelTextField);
            
            // WLAN Encryption
            this.wlanEncryptionComboBox = new WComboBox(this.startIndex+16, webInstanceId);
            this.wlanEncryptionComboBox.setAutoUpdate(true);
            createComboboxItems(this.wlanEncryptionComboBox, this.resourceType, this.startIndex+17, webInstanceId, "$option_wlan_encryption_", 1, 4);
            // Encryption has four options (1..4) with default 1; its item ids start at
            // startIndex+17.
            initIntegerComponent("WLAN_ENCRYPTION", new Byte((byte)1), 1, 4, this.wlanEncryptionComboBox);
            
            // WLAN Key
            this.wlanKeyTextField = new WTextField(this.startIndex+25, webInstanceId);
            // WLAN_KEY defaults to "key.txt" and may not be empty; it is revalidated with the WLAN
            // fields but its enable state is not switched here.
            WebProperty wlanKey = initComponent("WLAN_KEY", "key.txt", this.wlanKeyTextField);
            wlanKey.setAllowEmpty(false);
            
            WebAppActivator.notifyChannel();
        } catch (ValidationException e) {
        	Logger.error("Error in initComponents!", e);
        }
    }
    
    /**
     * Uses the stored property values rather than a session's form values and calls the setEnabled
     * overload without a session id. A DHCP or WLAN_LAN value outside 1..3 matches no case and
     * leaves the enable states as they were.
     */
    public void updateDependentComponents() {
        // DHCP
        byte dhcp = getWebByteValue("DHCP");
        switch (dhcp) {
        case 1:
            setEnabled(this.ipAddressTextField, true);
            setEnabled(this.subnetmaskTextField, true);
            setEnabled(this.gatewayTextField, true);
            setEnabled(this.primDNSTextField, true);
            setEnabled(this.secDNSTextField, true);
            
            break;
        case 2:
            setEnabled(this.ipAddressTextField, false);
            setEnabled(this.subnetmaskTextField, false);
            setEnabled(this.gatewayTextField, false);
            setEnabled(this.primDNSTextField, true);
            setEnabled(this.secDNSTextField, true);
            
            break;
        case 3:
            setEnabled(this.ipAddressTextField, false);
            setEnabled(this.subnetmaskTextField, false);
            setEnabled(this.gatewayTextField, false);
            setEnabled(this.primDNSTextField, false);
            setEnabled(this.secDNSTextField, false);
            
            break;
        }
        
        // WLAN
        byte lan_wlan = getWebByteValue("WLAN_LAN");
        switch (lan_wlan) {
        case 1:
            setEnabled(this.wlanSSIDTextField, false);
            setEnabled(this.wlanChannelTextField, false);
            setEnabled(this.wlanEncryptionComboBox, false);
            
            break;
        case 2:
            setEnabled(this.wlanSSIDTextField, false);
            setEnabled(this.wlanChannelTextField, false);
            setEnabled(this.wlanEncryptionComboBox, false);
            
            break;
        case 3:
            setEnabled(this.wlanSSIDTextField, true);
            setEnabled(this.wlanChannelTextField, true);
            setEnabled(this.wlanEncryptionComboBox, true);
            
            break;
        }
        
        // Every text property except WLAN_CHANNEL is revalidated with a null session id after the
        // enable states change; stateChanged makes the same calls per session, limited to the
        // group that changed.
        validate("IP_ADDR", null);
        validate("SUBNETMASK", null);
        validate("GATEWAY", null);
        validate("PRIM_DNS", null);
        validate("SEC_DNS", null);
        validate("WLAN_SSID", null);
        validate("WLAN_KEY", null);
    }

    /**
     * An event from an invalid session returns before the base class sees it; the debug message
     * goes to standard output rather than through Logger.
     */
    public void stateChanged(ChangeEvent event) {
        // check if the user has a valid session
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        
        // The base class handles the change first; the code below only adjusts enable states and
        // validation for the two mode combo boxes.
        super.stateChanged(event);
        
        // Assumes every ChangeEvent here is a WebEvent; any other type would throw a
        // ClassCastException.
        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();
        String value = event.getValue();
        
        // Components are matched by identity against the fields set in initComponents, so events
        // from other widgets skip both branches.
        if (cmp == dhcpComboBox) {
            // Byte.parseByte throws NumberFormatException on a non-numeric value, and nothing in
            // this method catches it; e.g. "2" disables IP, mask and gateway but keeps DNS
            // editable.
            byte dhcp = Byte.parseByte(value);
            switch (dhcp) {
            case 1:
                setEnabled(this.ipAddressTextField, true, sessionId);
                setEnabled(this.subnetmaskTextField, true, sessionId);
                setEnabled(this.gatewayTextField, true, sessionId);
                setEnabled(this.primDNSTextField, true, sessionId);
                setEnabled(this.secDNSTextField, true, sessionId);
                
                break;
            case 2:
                setEnabled(this.ipAddressTextField, false, sessionId);
                setEnabled(this.subnetmaskTextField, false, sessionId);
                setEnabled(this.gatewayTextField, false, sessionId);
                setEnabled(this.primDNSTextField, true, sessionId);
                setEnabled(this.secDNSTextField, true, sessionId);
                
                break;
            case 3:
                setEnabled(this.ipAddressTextField, false, sessionId);
                setEnabled(this.subnetmaskTextField, false, sessionId);
                setEnabled(this.gatewayTextField, false, sessionId);
                setEnabled(this.primDNSTextField, false, sessionId);
                setEnabled(this.secDNSTextField, false, sessionId);
                
                break;
            }
            
            // Only the five address properties are revalidated for this session; the WLAN branch
            // below revalidates just SSID and key.
            validate("IP_ADDR", sessionId);
            validate("SUBNETMASK", sessionId);
            validate("GATEWAY", sessionId);
            validate("PRIM_DNS", sessionId);
            validate("SEC_DNS", sessionId);
        } else if (cmp == wlanLanComboBox) {
            byte lan_wlan = Byte.parseByte(value);
            switch (lan_wlan) {
            case 1:
                setEnabled(this.wlanSSIDTextField, false, sessionId);
                setEnabled(this.wlanChannelTextField, false, sessionId);
                setEnabled(this.wlanEncryptionComboBox, false, sessionId);
                
                break;
            case 2:
                setEnabled(this.wlanSSIDTextField, false, sessionId);
                setEnabled(this.wlanChannelTextField, false, sessionId);
                setEnabled(this.wlanEncryptionComboBox, false, sessionId);
                
                break;
            case 3:
                setEnabled(this.wlanSSIDTextField, true, sessionId);
                setEnabled(this.wlanChannelTextField, true, sessionId);
                setEnabled(this.wlanEncryptionComboBox, true, sessionId);
                
                break;
            }
            
            validate("WLAN_SSID", sessionId);
            validate("WLAN_KEY", sessionId);
        }
        
        // Runs for every event from a valid session, including changes to components other than
        // the two combo boxes.
        WebAppActivator.notifyChannel();
    }
    
    /**
     * The grouped IP/mask/gateway check runs before super.formSubmitted, so a failed check stops
     * the whole submission, not only the network fields.
     */
    public void formSubmitted(ActionEvent event) {
        // check if the user has a valid session
        if (!SessionHandler.isValidSession(event)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        
        String sessionId = ((WebEvent)event).getSessionId();
        
        if (!isValidNetSettings(sessionId)) {
            return;
        }
        
        super.formSubmitted(event);
    }
    
    /**
     * Reads this session's form values; if any of the three is null, it returns true and the
     * submission goes on without the grouped check.
     */
    private boolean isValidNetSettings(String sessionId) {
        String ip = getFormValue(this.ipAddressTextField, sessionId);
        String mask = getFormValue(this.subnetmaskTextField, sessionId);
        String gatewayValue = getFormValue(this.gatewayTextField, sessionId);
        
        if (ip == null || mask == null || gatewayValue == null) {
            // One or more of the IP, mask or gw values are missing, skip validation
            return true;
        }
        
        // Any nonzero code marks all three properties invalid, because the check judges them as a
        // group and cannot tell which one the user must change beyond the focused field.
        byte code = validateNetSettings(ip, mask, gatewayValue);
        if (code == 0) {
            // OK
            setValidValue("IP_ADDR");
            setValidValue("SUBNETMASK");
            setValidValue("GATEWAY");
            return true;
        } else {
            setInvalidValue("IP_ADDR");
            setInvalidValue("SUBNETMASK");
            setInvalidValue("GATEWAY");
            
            // Codes 6, 7 and 8 each focus the offending field and show a matching SYSTEM message;
            // validateNetSettings returns no other nonzero code.
            if (code == 6) {
                // Incorrect IP
                this.ipAddressTextField.requestFocus();
                showErrorMsg("SYSTEM", "Network.WRONG_IP");
            } else if (code == 7) {
                // Incorrect mask
                this.subnetmaskTextField.requestFocus();
                showErrorMsg("SYSTEM", "Network.WRONG_MASK");
            } else if (code == 8) {
                // Incorrect gateway
                this.gatewayTextField.requestFocus();
                showErrorMsg("SYSTEM", "Network.WRONG_GW");
            }
            
            // Called after the error display so the invalid marks and message reach the client;
            // the method then returns false to block submission.
            WebAppActivator.notifyChannel();
            return false;
        }
    }
    
    /**
     * Validates that the network address, subnet mask, and gateway are correct as a group.
     * 
     * @param ip IP address
     * @param mask subnet mask
     * @param gatewayValue default gateway, may be empty
     * 
     * @return byte error code
     *        0 - OK
     *        6 - incorrect IP
     *        7 - incorrect mask
     *        8 - incorrect default gateway
     */
    private byte validateNetSettings(String ip, String mask, String gatewayValue) {
        // Incorrect IP
        if (ip.equals("")) {
            // Empty strings are rejected before any parsing, IP first, so an empty IP and an empty
            // mask together give 6.
            return (byte)6;
        }
        
        // Incorrect mask
        if (mask.equals("")) {
            return (byte)7;
        }

        // Each step below catches any Exception, and the first failing step decides the code. For
        // example, ip "abc" with mask "xyz" returns 6, because the IP is parsed before the mask.
        IPAddress ipAddress = null;
        Netmask netmask = null;
        IPAddress gateway = null;

        // gatewayValue is optional
        boolean hasGateway = (gatewayValue != null && !gatewayValue.equals(""));

        if (!hasGateway) {
            try {
                ipAddress = new IPAddress(ip);
            } catch (Exception e) {
                // Incorrect IP, did not parse
                return (byte)6;
            }

            try {
                netmask = new Netmask(mask);
            } catch (Exception e) {
                // Incorrect mask, did not parse
                return (byte)7;
            }

            try {
                netmask.validate();
            } catch (Exception e) {
                // Incorrect mask, out of range
                return (byte)7;
            }
            
            try {
                // Only a thrown exception counts as a mismatch here; any return value is ignored.
                ipAddress.matchesNetmask(netmask);
            } catch (Exception e) {
                // Incorrect IP, does not match netmask
                return (byte)6;
            }
        } else {
            try {
                ipAddress = new IPAddress(ip);
            } catch (Exception e) {
                // Incorrect IP, did not parse
                return (byte)6;
            }

            try {
                netmask = new Netmask(mask);
            } catch (Exception e) {
                // Incorrect mask, did not parse
                return (byte)7;
            }

            // In this branch all three values are parsed before netmask.validate(), so an
            // unparsable gateway returns 8 even when the mask would later fail its range check.
            try {
                gateway = new IPAddress(gatewayValue);
            } catch (Exception e) {
                // Incorrect gateway, did not parse
                return (byte)8;
            }

            try {
                netmask.validate();
            } catch (Exception e) {
                // Incorrect mask, out of range
                return (byte)7;
            }

            try {
                ipAddress.matchesNetmask(netmask);
            } catch (Exception e) {
                // Incorrect IP, does not match netmask
                return (byte)6;
            }

            try {
                // The final check that the gateway fits the IP address and mask is only reached
                // after the mask and IP have passed every earlier step.
                netmask.validate(ipAddress, gateway);
            } catch (Exception e) {
                // Incorrect gateway, does not match IP address and netmask
                return (byte)8;
            }
        }

        // Zero is returned only when every step for the chosen branch completed without an
        // exception.
        return (byte)0;
    }
}
