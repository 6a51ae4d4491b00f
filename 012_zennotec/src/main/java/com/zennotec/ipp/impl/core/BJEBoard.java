package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.util.BoardUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.ServiceReference;

/**
 * This class wraps the osgi representation of a device in a more
 * convenient instance. <br/>
 * It provides access to the main info fields of the device, and other
 * convenience functions such as identification, uploading, and downloading
 */
public class BJEBoard {

    public String FRIENDLY_NAME;
    public String IP_ADDRESS;
    public String SERIAL_NUMBER;
    public String version;
    public String DESCRIPTION_TEXT;
    private IPanel.Types ptype;


    /**
     * For friendly name "Hall" and serial "42", DESCRIPTION_TEXT is "Hall (42)". Missing
     * properties appear as "null" in the text.
     */
    public BJEBoard(ServiceReference device, int psize, String version) {
        this.FRIENDLY_NAME = this.getFriendlyName(device);
        this.IP_ADDRESS = this.getDeviceIP(device);
        this.SERIAL_NUMBER = this.getSerialNumber(device);
        this.DESCRIPTION_TEXT = FRIENDLY_NAME + " (" + SERIAL_NUMBER + ")";
        this.ptype = IPanel.Types.getPanelType(psize);
        this.version = version;
    }


    private String getFriendlyName(ServiceReference device) {
        // Returns null if the property is absent; a non-String value causes a ClassCastException.
        return (String) device.getProperty("UPnP.device.friendlyName");
    }


    private String getSerialNumber(ServiceReference device) {
        return (String) device.getProperty("UPnP.device.serialNumber");
    }


    private String getDeviceIP(ServiceReference device) {
        // This fallback value is returned when the presentation URL cannot be parsed. The error is
        // logged.
        String host = "7.7.7.7.7";
        String presentation_url = (String) device.getProperty("UPnP.presentationURL");

        try {
            URL url = new URL(presentation_url);
            host = url.getHost();
        } catch(MalformedURLException e) {
            Activator.log(IStatus.ERROR, this.getClass().getName()
                + " getDeviceIP(): error parsing presentation URL: "
                + presentation_url, e);
        }

        return host;
    }


    /**
     * Instructs the device to identify itself.
     */
    public void identify() {
        // All device operations address the board by IP_ADDRESS, so a failed URL parse sends them
        // to the fallback host.
        BoardUtil.identify(this.IP_ADDRESS);
    }


    /**
     * Instructs the device to identify itself.
     * @param seconds how long the device should identify itself
     */
    public void identify(int seconds) {
        BoardUtil.identify(this.IP_ADDRESS, seconds);
    }


    /**
     * Uploads the given panel to the device.
     *
     * @param panel
     *            the panel where all relevant settings are stored
     */
    public void upload(IPanel panel) {
        BoardUtil.uploadToBoard(this.IP_ADDRESS, panel);
    }


    /**
     * Download the data on this device.
     */
    public void download() {
        BoardUtil.downloadFromBoard(this.IP_ADDRESS);
    }


    public IPanel.Types getPType() {
        return ptype;
    }
}
