/*
 * Upgrades one panel's config files to minor version 2 through the processPanel and
 * getMinorVersion overrides of its base class. Each of the three files is loaded only if it exists
 * and is rewritten in place. In CP-MAIL, DP3 is dropped from DATA_POINTS. In CP-WEB, proxy modes
 * are narrowed and the proxy URL is removed. In CP-LOGIC, a recursive walk strips a leading "("
 * from names and values and renames CONST operators.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class Converter2_1To2_2 extends AbstractConverter2
{
   private static final int   MINOR_VERSION        = 2;

   private static final String CP_MAIL_FILE = "configuration/singletons/CP-MAIL/config.xml";
   private static final String CP_WEB_FILE = "configuration/singletons/CP-WEB/config.xml";
   private static final String CP_LOGIC_FILE     = "configuration/always_present/services/CP-LOGIC/config.xml";

   private static final String DATA_POINTS_NODE = "DATA_POINTS";

   private static final String DP3_NODE = "DP3";
   
   private static final String PROXY_MODE = "PROXY_MODE";
   private static final String PROXY_HTTP_URL = "PROXY_HTTP_URL";
   

   
   /**
    * {@inheritDoc}
    */
   @Override
   protected void processPanel(File panel) throws IOException 
   {
      File cpMail = new File(panel, CP_MAIL_FILE);
      if (cpMail.exists()) {
         ConfigNode node = ConverterUtil.loadConfigNode(cpMail);
         
         if (node.getChild(DATA_POINTS_NODE) != null) {
            ConfigNode dpNode = node.getChild(DATA_POINTS_NODE);
            if (dpNode.getChild(DP3_NODE) != null) {
               dpNode.remove(dpNode.getChild(DP3_NODE));
               // The mail file is written back only when a DP3 child was actually removed, so an
               // unchanged file is left as it was.
               ConverterUtil.storeConfigNode(node, cpMail);
            }
         }
      }
      
      File cpWeb = new File(panel, CP_WEB_FILE);
      if (cpWeb.exists()) {
         ConfigNode node = ConverterUtil.loadConfigNode(cpWeb);
        if (node != null) {
           if (node.getProperty(PROXY_MODE) != null && (((Byte)node.getProperty(PROXY_MODE)).byteValue() == 2 || ((Byte)node.getProperty(PROXY_MODE)).byteValue() == 3)) {    //proxy modes 2 and 3 fall back to mode 1
              node.setProperty(PROXY_MODE, Byte.valueOf("1"));
           }
           // The URL is removed whatever the proxy mode is, and the web file is always stored
           // again once it has loaded.
           if (node.getProperty(PROXY_HTTP_URL) != null)
              node.remove(PROXY_HTTP_URL);

           ConverterUtil.storeConfigNode(node, cpWeb);
        }
      }
      
      File cpLogic = new File(panel, CP_LOGIC_FILE);
      if (cpLogic.exists()) {
         
         ConfigNode node = ConverterUtil.loadConfigNode(cpLogic);
         
         if (node != null) {
            // The walk starts outside any INPUTS node, so only OP values and node names are
            // stripped until an INPUTS node is reached.
            processLogicNode(node, false);
            ConverterUtil.storeConfigNode(node, cpLogic);
         }
      }
      
   }
   
   /**
    * The inputs flag is a copy per call, so it marks an INPUTS node and all its descendants
    * without leaking to siblings. Example: node "(and1" becomes "and1", and under INPUTS the value
    * "(x" becomes "x".
    */
   private void processLogicNode(ConfigNode node, boolean inputs) {
      if (node.getName().equals("INPUTS")) {
         inputs = true;
      }
      if (node.getName().startsWith("(")) {
         node.setName(node.getName().substring(1));
      }
      Hashtable<String, Object> properties = node.getProperties();
      if (properties != null) {
         for (String key: properties.keySet()) {
            if (key.equals("OP") && properties.get(key).equals("CONST")) {
               // The replacement does not start with "(", so the stripping step below leaves it
               // unchanged.
               properties.put(key, "LOG-CONST-1_0");
            }
            // strip the leading "(" from OP values and from values below an INPUTS node
            if ((key.equals("OP") || inputs) && properties.get(key) instanceof String && ((String)properties.get(key)).startsWith("(")) {
               properties.put(key, ((String)properties.get(key)).substring(1));
            }
         }
      }
      int childrenCount = node.getChildrenCount();
      for (int i = 0; i < childrenCount; i++) {
         processLogicNode(node.getChildAt(i), inputs);
      }
      if (inputs) inputs = false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected int getMinorVersion() 
   {
      return MINOR_VERSION;
   }
   
}
