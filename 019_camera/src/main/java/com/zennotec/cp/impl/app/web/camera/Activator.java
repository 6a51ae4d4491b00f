/*
 * Registers the camera settings page as a web application. start fills the inherited activator
 * fields (alias, app type, resource type, id base, page renderer, instance and config types, debug
 * pid) and then calls super.start. newInstance supplies a fresh CameraCPWebApplication.
 */
package com.zennotec.cp.impl.app.web.camera;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.camera.jsp.Camera;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/camera";
        group = 2;
        appType = "CP-CAM";
        resourceType = "camera";
        // the page's component ids start at 11800 + 1
        startIndex = 11800;
        jsp = new Camera();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.cameraweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new CameraCPWebApplication();
    }
}
