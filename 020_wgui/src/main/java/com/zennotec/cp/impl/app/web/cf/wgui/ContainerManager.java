/*
 * Keeps at most one CFContainer per numeric instance id in a static table. createContainer
 * destroys any existing container for the id first. It then turns each config node into
 * CFProperties by resolving the application, a headline resource key and the stored user level. It
 * registers the new container only if every node resolves.
 */
package com.zennotec.cp.impl.app.web.cf.wgui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.impl.app.web.cf.Activator;
import com.zennotec.cp.impl.app.web.cf.Logger;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Hashtable;

import org.welnetra.services.wgui.WResource;

public class ContainerManager {
    /**
     * Shared by all callers; maps an Integer instance id to its CFContainer.
     */
    private static Hashtable cfContainers = new Hashtable(5);

    public static void createContainer(ConfigNode[] configNodes, int instanceId, String rootName, boolean columnFlag) {
        try {
            
            // Because the old container is destroyed first, an aborted build leaves no container
            // registered for this id.
            destroyContainer(instanceId);
            
            String instId = String.valueOf(instanceId);
            
            CFProperties[] cfPropsArr = new CFProperties[configNodes.length];

            for(int i=0;
            i<configNodes.length;
            i++) {
                String cfType = (String)configNodes[i].getProperty("$CF_TYPE");
                // $CF_TYPE must be a String and $CF_ID, $CELL_X and $CELL_Y Integers; a
                // ClassCastException aborts the build through the outer catch.
                int cfId = ((Integer)configNodes[i].getProperty("$CF_ID")).intValue();
                KApplication cfApp = Activator.appManager.getApplication(cfType, cfId);

                if(cfApp == null) {
                    Logger.error("Can not create web container. KApplication("+cfType+","+cfId+") NOT FOUND!");
                    // Returning here abandons the whole container, not just this cell.
                    return;
                }

                ConfigNode appConf = ((DefaultCPConfigurable)cfApp).getConfig();
                
                if(appConf == null) {
                    Logger.error("Can not create web container. Configuration for KApplication("+cfType+","+cfId+") is null!");
                    return;
                }
                
                
                CFProperties cfProps = new CFProperties();
                cfProps.appType = rootName;
                cfProps.cfType = cfType;
                // Config coordinates are 1-based; $CELL_X 1 becomes column 0.
                cfProps.cellX = ((Integer)configNodes[i].getProperty("$CELL_X")).intValue()-1;
                cfProps.cellY = ((Integer)configNodes[i].getProperty("$CELL_Y")).intValue()-1;
                
                try {
                     // For cfId 7 the headline is "$7.HEADLINE_TEXT"; the resource
                     // "7.HEADLINE_TEXT" is looked up under cfType. If that lookup returns null,
                     // the headline becomes "[cfType_7]", and if it throws, "MISSED TITLE".
                     cfProps.headLine = "$"+cfId+".HEADLINE_TEXT";
                     if(WResource.getString(cfType, cfProps.headLine.substring(1)) == null) {
                         cfProps.headLine = "["+cfType+"_"+cfId+"]";
                     }
                } catch(Exception e) {
                    cfProps.headLine = "MISSED TITLE";
                }
                
                try {
                    // USER_LEVEL must be a Byte. If it is absent the level becomes "0", and any
                    // other type throws, so "0" is set and an error is logged.
                    Object userLevel = appConf.getProperty("USER_LEVEL");
                    if(userLevel == null) {
                        cfProps.userLevel="0";
                    } else {
                        cfProps.userLevel = ((Byte)userLevel).toString();
                    }
                } catch(Exception e) {
                    cfProps.userLevel = "0";
                    Logger.error("Can't finde correct BYTE USER_LEVEL property in application["+appConf.getName()+"] configuration. Default LEVEL=0 is SET!");
                }
                
                cfProps.application = cfApp; 
                cfPropsArr[i] = cfProps;
            }
            
            // Every array slot is filled here, since any unresolved node returned earlier.
            CFContainer cfContainer = new CFContainer(cfPropsArr, instId, columnFlag);
            cfContainers.put(new Integer(instanceId), cfContainer);
            
        } catch (Exception e) {
            Logger.error("Exception creating web container ("+instanceId+")!", e);
        }
    }


    /**
     * Does nothing when no container is registered for the id.
     */
    public static void destroyContainer(int instanceId) {
        CFContainer cfContainer = (CFContainer)cfContainers.remove(new Integer(instanceId)); 
        
        if(cfContainer != null) {
            cfContainer.destroy();
        }
    }

    
    
    
    
}
