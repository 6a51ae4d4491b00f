/*
 * Models a compact feed-reader application that can sit on a panel's welcome-screen grid, checks
 * its channel settings and reacts to its own property changes. A static block loads the metadata
 * once and records the descriptors in guiMutators. Each constructor registers the instance as a
 * metadata listener and adds a CHANNEL1 node to its configuration. Grid position lives in x and y,
 * and height follows the CP-FEED.$ROW_COUNT property. setParent and iObjectStateChanged keep that
 * size in step with the panel, while resetConfiguration rebuilds the configuration through the
 * DoManager.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.objects.applications.BasicApplication;
import com.zennotec.ipp.objects.applications.GridApplicationWrapper;
import com.zennotec.ipp.objects.containers.BasicContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.events.ControlListener;

public class FeedReader extends BasicApplication
                                          implements IGridElement, MetaDataListener {

   private static final String GENERIC_ID = "FeedReader";
   /**
    * Descriptors whose change should trigger a repaint; the static block fills this list once and
    * iObjectStateChanged only reads it.
    */
   private static final List<PropertyDescriptor> guiMutators = new ArrayList<PropertyDescriptor>();
   private static final String[] ADD_CFGS = {"rss"};
   
   static {
      // load must run before fillGuiMutators, because MetaDataManager.get(GENERIC_ID) below reads
      // the group this call registers; the second stream picks the properties file for the current
      // localization language.
      MetaDataManager.load(GENERIC_ID,
         FeedReader.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/"+GENERIC_ID+"_properties.xml"),
         FeedReader.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/"+GENERIC_ID+"_"+
                                              MetaDataManager.getLocalizationLanguage()+".properties"));

		fillGuiMutators((PropertyDescriptorGroup)MetaDataManager.get(GENERIC_ID),guiMutators);
   }

	/**
	 * Grid column and row start at -1 before the reader is positioned, and setParent sets both
	 * back to -1 when the last reader leaves a panel.
	 */
	private int x=-1; //needed for display in the welcome screen
	private int y=-1; //needed for display in the welcome screen
   /**
    * Row count in grid cells; it stays 2 until getHeight or a $ROW_COUNT change event reads the
    * property.
    */
   private int height = 2; //needed for display in the welcome screen
   
   public FeedReader() throws IPPObjectOperationException {
      this(null,false);
   }
   
   @Override
   public IObject create(IGenericContainer parent) throws IPPObjectOperationException {

      // A cross-reference does not copy the reader: it wraps this same instance in a
      // GridApplicationWrapper under the new parent and registers the wrapper with the active
      // project.
      if (isCrossReference()) {
         GridApplicationWrapper wrapper = new GridApplicationWrapper(this);
         wrapper.setParent(parent);

         //mark as a cross-reference of this object
         Project.getActiveProject().addCrossReference(wrapper);
         return wrapper;
      }

    	// A real copy inherits this reader's grid position only when it is placed under a parent.
    	FeedReader reader = (FeedReader)super.create(parent);
      if (parent!=null) {
         reader.setX(this.x);
         reader.setY(this.y);
      }

    	return reader;
   }

   public FeedReader(IGenericContainer parent,
                               boolean      libraryTemplate) throws IPPObjectOperationException {
      super(parent,libraryTemplate);
      this.setIppProperty("com.zennotec.ipp.objects.operations.libicon","IP_LB_CF_compact_1col.png");
      // Registers for the property events handled by iObjectStateChanged; the registration is a
      // weak one.
      MetaDataManager.addWeakMetaDataListener(this);
      initConfiguration();
   }
     
   /**
    * Adds one empty CHANNEL1 child to the configuration node; called by the constructor and again
    * by resetConfiguration after the configuration has been cleared.
    */
   private void initConfiguration() {
      
      ConfigNode node = getNode();
      
      ConfigNode channel1 = new ConfigNode();
      channel1.setName("CHANNEL1");
      node.addChild(channel1);
      
   }
   
   @Override
   protected String getAppSavePath() {
      return "singletons";
   }

	@Override
	protected String getGenericID() {
		return GENERIC_ID;
	}
  
	@Override
	protected PropertyDescriptor getNamePD() {
		return (PropertyDescriptor)MetaDataManager.get(cfgName+"."+"TITLE");
	}
   
   @Override
   protected String getCfgName() {
      return "CP-FEED";
   }
   
   @Override
   public String getGroup() {
      return "app.group.messages";
   }
   
   @Override
   public boolean isCompact() {
      return true;
   }
  
   @Override
   public Status isValid() {
      return isValid(ObjectUtil.getParentPanel(this));
   }

   @Override
   public Status isValid(IPanel panel) {

      Object mandatoryProperty;
      // Number of channels to check; URLs are read as CP-FEED.CHANNEL1.URL up to
      // CP-FEED.CHANNELn.URL. For example, with 2 channels and a blank CHANNEL2 URL, the message
      // gets the invalid-URL text followed by 2.
      int countFeed =
         Integer.parseInt(getProperty("CP-FEED.CHANNEL").toString());
      String errorMessage = "";

      // URL validation
      for (int i = 0; i < countFeed; i++) {

         mandatoryProperty = getProperty("CP-FEED.CHANNEL"+
                                         (i+1)+
                                         ".URL");

         if (mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim())) {
            errorMessage +=
               Messages.getString("consistency.check.error.invalid.feed.url")+" "+(i+1)+
               System.getProperty("line.separator");
         }

      }

      // check if there is at least one CP-INTERNET instance
      boolean hasWebBrowser = false;

      // Any application on the panel whose configuration node is named CP-INTERNET counts as a
      // browser; a null panel leaves hasWebBrowser false, so validation then reports a missing
      // browser.
      if(panel != null)
      {
      
         List<IApplication> l = panel.getApplications();
         
         for(IApplication app : l)
         {
            if(app.getNode().getName().equals("CP-INTERNET"))
            {
               hasWebBrowser = true;
               break;
            }
         }
      }
      
      if (!hasWebBrowser) {
         errorMessage += Messages.getString("consistency.check.error.missing.webbrowser");
      }

      // Messages accumulate, so one Status reports every blank URL and the missing browser
      // together.
      if (!"".equals(errorMessage)) {
         return new Status(IStatus.ERROR,"dummy",errorMessage,this);
      } else {
         return Status.OK_STATUS;
      }
   }
   
	public void addControlListener(ControlListener l) {
	}
   
   public boolean canBeResized() {
      return false;
   }

   public List<PropertyDescriptor> getSizeMutators() {
      return null;
   }

   /**
    * Re-reads the row count on each call, which also updates the cached height; the property must
    * hold an Integer.
    */
   public int getHeight() {
      height = (Integer)getProperty("CP-FEED.$ROW_COUNT");
      return this.height;
   }

   /**
    * Always one column wide; because canBeResized returns false, only the height changes, through
    * the row-count property.
    */
   public int getWidth() {
      return 1;
   }

   public int getX() {
      return this.x;
   }

   public void setX(int x) {
      this.x = x;
   }

   public int getY() {
      return this.y;
   }

   public void setY(int y) {
      this.y = y;
   }
   
   @Override
   public void setParent(IGenericContainer parent) {
      
      // Must be evaluated before super.setParent, because it inspects the old parent that the call
      // replaces.
      boolean isLast = isLastCrossRef(this.parent);

      super.setParent(parent);

      // The reader was detached and no other reader remains on the former panel, so the grid
      // position is discarded.
      if (this.parent == null && isLast) {
         this.x = -1;
         this.y = -1;
      } else if ((parent instanceof IPanel || parent instanceof BasicContainer) && ObjectUtil.getParentPanel(parent) != null) {

         IPanel                  panel  = ObjectUtil.getParentPanel(parent);
         PropertyDescriptorImpl  dh = (PropertyDescriptorImpl)MetaDataManager.get("CP-SYS-PREFS.PANEL_SIZE");
         PropertyDescriptorImpl  pd = (PropertyDescriptorImpl)MetaDataManager.get("CP-FEED.$ROW_COUNT");
         // Example: if the row-count type id ends in 1 while the panel size is 2, the type does
         // not match the panel. The descriptor is then told about the panel-size descriptor and
         // the old row count is written back. Events are disabled so listeners see neither step.
         Byte               panelSize = (Byte)dh.getCurrentValue(panel);
         Integer            frameSize = (Integer)pd.getCurrentValue(this);
         com.zennotec.ipp.core.properties.Type  t = pd.getExtendedType(this);
         if (t.getId() != null && !t.getId().endsWith(Byte.toString(panelSize))) {
            MetaDataManager.disableEvents();
            pd.valueChanged(this,dh);
            pd.setValue(this,frameSize);
            MetaDataManager.enableEvents();
         }
      }
   }
   
   /**
    * A non-cross-reference always counts as the last reader, a null parent gives false, and a
    * parent with no enclosing panel gives true. Otherwise the method scans the panel's children,
    * and one level inside BasicContainers, for a FeedReader or a wrapper around one; any hit gives
    * false.
    */
   private boolean isLastCrossRef(final IObject parent) {
      if (!isCrossReference()) {
         return true;
      }
      
      if (parent == null) {
         return false;
      }
      
      IPanel panel = ObjectUtil.getParentPanel(parent);
      if (panel == null) {
         return true;
      }
      
      Vector<IObject> children = panel.getChildren();
      for (IObject child : children) {
         
         if (child instanceof FeedReader) {
            return false;
         } else if (child instanceof GridApplicationWrapper) {
            if (((GridApplicationWrapper)child).getRealObject() instanceof FeedReader) {
               return false;
            }
         } else if (child instanceof BasicContainer) {
            for (IObject contChild : child.getChildren()) {
               if (contChild instanceof FeedReader) {
                  return false;
               } else if (contChild instanceof GridApplicationWrapper
                           && ((GridApplicationWrapper)contChild).getRealObject() instanceof FeedReader) {
                  return false;
               }
            }
         }
            
      }
      
      return true;
   }
   
   public void removeControlListener(ControlListener l) {
	}

	public boolean hasCustomEditor() {
		return false;
	}
   
   /**
    * Deletes the reader's resources, then runs the rebuild as a ConfigurationUpdateOperation
    * between startBackwardBatch and stopBackwardBatch, so the DoManager handles it as one batch.
    */
   public void resetConfiguration() {

      CPResourceManager.delete(this);

      Runnable op = new Runnable() {
         public void run() {
            IGenericContainer parent = getParent();
            if (parent != null) {
               // Walks up to the enclosing panel, since the reader may sit inside a container; if
               // the reader is on that panel's welcome screen, it is removed before the
               // configuration is cleared.
               while (parent != null && !(parent instanceof IPanel)) {
                  parent = parent.getParent();
               }
               if (parent != null && ((IPanel)parent).getWelcomeScreen().getChildren().contains(FeedReader.this)) {
                  ((IPanel)parent).getWelcomeScreen().remove(FeedReader.this, false);
               }
            }
            configuration.clearAll();
            // Restores CHANNEL1, so a reset reader has the same configuration as a newly
            // constructed one.
            initConfiguration();
         };
      };

      DoManager.getInstance().startBackwardBatch();
      DoManager.getInstance().execute(new ConfigurationUpdateOperation(this,op,true));
      DoManager.getInstance().stopBackwardBatch();
   };
   
   @Override
   public void iObjectStateChanged(MetaDataEvent evt) {
      // Only descriptor changes aimed at this reader are handled; events for other objects or
      // other source types are ignored.
      if (evt.getUpdated() == this &&
         evt.getSourceType() == MetaDataEvent.Source.PD) {

         PropertyDescriptor src = (PropertyDescriptor)evt.getSource();
         if (src == null) {
            return;
         }

         // Descriptors collected in guiMutators affect the reader's appearance, so the reader asks
         // to be repainted.
         if (guiMutators.contains(src)) {
            IObjectEvent evt1 =
               new IObjectEvent(
                     this,
                     IObjectEvent.Type.CF_REPAINT_REQUEST,
                     null,
                     null);
               fireIObjectEvent(evt1);
         }

         if (src.getId().equals("CP-FEED.$ROW_COUNT")) {
            // The new row count is cached even when the reader has no parent.
            this.height = (Integer)src.getCurrentValue(this);
            if (this.parent == null) {
               return;
            }
            IPanel panel = null;
            if (this.parent instanceof IPanel) {
               panel = (IPanel)this.parent;
            } else if (this.parent instanceof BasicContainer) {
               // Inside a BasicContainer, the container's parent is taken as the panel.
               panel = (IPanel)this.parent.getParent();
            }
            // The size change is announced when the reader is not on the welcome screen, or when
            // the welcome screen reports that it can take the new row count; otherwise no event is
            // fired.
            if (panel != null &&
                (!panel.getWelcomeScreen().getChildren().contains(this) ||
                 panel.getWelcomeScreen().canResize(this,src.getSizeMutator(),((Number)evt.getNewValue()).intValue()))) {
               IObjectEvent evt1 =
                  new IObjectEvent(
                        this,
                        IObjectEvent.Type.CF_SIZE_CHANGE,
                        evt.getOldValue(),
                        (Integer)evt.getNewValue());

               fireIObjectEvent(evt1);
            }
         }
      }
   }

   @Override
   public List<String> getAdditionalConfigurations() {

      return Arrays.asList(ADD_CFGS);
   }
}
