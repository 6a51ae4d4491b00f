/*
 * Holds the settings for one grid cell: ContainerManager fills them and CFContainer reads them,
 * with zero-based cell coordinates.
 */
package com.zennotec.cp.impl.app.web.cf.wgui;

import com.zennotec.cp.app.appmodel.KApplication;

public class CFProperties {
    protected int cellX;
    protected int cellY;
    protected String headLine;
    protected String userLevel;
    protected String appType;
    protected String cfType;
    protected KApplication application;
}
