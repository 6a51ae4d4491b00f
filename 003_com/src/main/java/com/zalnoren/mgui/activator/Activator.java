/*
 * Connects the mGUI toolkit to an OSGi framework as its bundle activator. start stores the
 * BundleContext, listens for ImageDecoder, InputProvider and LogService registrations, and
 * registers decoders and input providers already present. It may also show a splash desktop titled
 * by the mgui.title.starting property. registerService and unregisterService route each tracked
 * service to Env, FocusManager or PGUIUtilities, and record its reference in serviceReferences so
 * stop can undo it. When the framework reports it has started and no desktop is current, a logo
 * desktop is shown; when that desktop is destroyed, the logo is disposed and
 * PGUIUtilities.safeExit is called.
 */
package com.zalnoren.mgui.activator;

import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.InputProvider;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;

import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator, ServiceListener, PropertyChangeListener, FrameworkListener {
	// it is protected so it can be set from subclasses.
	protected Image mguiImage; 
	/**
	 * Logo desktop built at framework start; null until then, and propertyChange uses it to tell
	 * the logo desktop from any other.
	 */
	protected Desktop desktop;
	BundleContext bc;
	boolean stopping;
  /**
   * References passed through registerService, in order; stop unregisters and releases each one,
   * last first.
   */
  Vector serviceReferences;
	/**
	 * Service type codes; UNIDENTIFIED is the only negative one, which unregisterService tests
	 * with < 0, and means the type must be read from the reference's objectClass property.
	 */
	private static final byte UNIDENTIFIED = -1;
	private static final byte IMAGE_DECODER = 1;
	private static final byte INPUT_PROVIDER = 2;
	private static final byte LOG_SERVICE = 100;
	/**
	 * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
	 * both flags are read once per instance.
	 */
	boolean DEBUG = Boolean.getBoolean("mgui.activator.debug");
	/**
	 * When set, no logo desktop is shown at framework start and the default fonts are not
	 * preloaded.
	 */
	boolean LOGO_DISABLE = Boolean.getBoolean("mgui.activator.logo.disable");
        
	// shouldn't create direct compile dependency to LogService not to
	// load LogService class if service is not registered.
	Object logService;	

        /**
         * Only STARTED matters: it makes the logo desktop current unless logos are disabled or
         * another desktop, such as the splash desktop, is already current; the desktop and image
         * are built once and reused.
         */
        public void frameworkEvent(FrameworkEvent event) {
            if (event.getType() == FrameworkEvent.STARTED) {
                if (LOGO_DISABLE) {
                    if (Env.DEBUG) {
    								PGUIUtilities.log(4, "[Activator] mGUI starting logo desktop is disabled");
                    }
                } else if (Env.getShared().getCurrentDesktop() == null) {
                    if(desktop == null) {
                        desktop = new Desktop();
                        if (mguiImage == null) {
                            try {
                                // catch any exceptions caused by wrong mGUI logo path.
                                // if it is not valid path there won't be splash screen.
                                mguiImage = LookAndFeel.getLFImage("mGUI.Logo");
                            } catch (Throwable ex) {
                                mguiImage = null;
                            }
                        }
                        desktop.getContentPane().setBackgroundImageDrawStyle(PComponent.IMAGE_CENTERED);
                        desktop.getContentPane().setBackgroundImage(mguiImage);
                    }
                    Env.getShared().setCurrentDesktop(desktop);
                }
            }
        }

    public void serviceChanged(ServiceEvent event) {
	int eventType = event.getType();
	ServiceReference sRef = event.getServiceReference();
	// The service is fetched only to check it still exists and is released at once, keeping the
	// get count balanced; registerService and unregisterService fetch it again as they need it.
	Object service = bc.getService(sRef);
	if (service == null) {
	    return;
	}
	bc.ungetService(sRef);
        try {
	    switch(eventType) {
	    case ServiceEvent.REGISTERED:
                registerService(sRef, UNIDENTIFIED);
                break;
            case ServiceEvent.UNREGISTERING:
		unregisterService(sRef, UNIDENTIFIED);
		break;
	    default:
		// others are not interesting
		break;
	    }
        } catch (Throwable e) {
            // Failures are logged only when DEBUG is set and are otherwise dropped.
            if (DEBUG) {
                PGUIUtilities.log(1,
                    "[mGUI Activator] Error registering or unregistering ImageDecoder or InputProvider!", e);
            }
        }
    }
	/**
	 * The type is derived from objectClass when UNIDENTIFIED is passed; the reference is stored in
	 * serviceReferences whatever the type, unknown types included.
	 */
	public void registerService(ServiceReference sRef, byte serviceType) {
		if (serviceType == UNIDENTIFIED) { 
			String[] objClassNames = (String[]) sRef.getProperty("objectClass");
			serviceType = getServiceType(objClassNames);
		} 
		switch(serviceType) {
		case IMAGE_DECODER:
			ImageDecoder imgDecoder = (ImageDecoder) bc.getService(sRef);
			if (imgDecoder != null) {
				Class decoderClass = imgDecoder.getClass();
				// Extensions selects file extensions: absent registers the decoder class for all,
				// a String for one, a String[] for each element; any other value type registers
				// nothing.
				Object prop = sRef.getProperty("Extensions");
				if (prop == null) {
					// register for all extensions
					Env.getShared().addImageDecoder(decoderClass, null);
				} else if (prop instanceof String) {
					Env.getShared().addImageDecoder(decoderClass, (String) prop);
				} else if (prop instanceof String[]) {
					String [] extensions = (String [])prop;
					int extLen = extensions.length;
					Env env = Env.getShared();
					for (int i = 0; i < extLen; i++) {
						env.addImageDecoder(decoderClass, extensions[i]);
					}
				}
			}
			if (DEBUG) {
				PGUIUtilities.log(4, "[mGUI Activator] Registering image decoder :" + imgDecoder);
			}
			break;
		case INPUT_PROVIDER:
			InputProvider inputProvider = (InputProvider) bc.getService(sRef);
			if (inputProvider != null) {
				FocusManager.getShared().addInputProvider(inputProvider);
			}
			if (DEBUG) {
				PGUIUtilities.log(4, "[mGUI Activator] Registering input provider :" + inputProvider);
			}
			break;
		case LOG_SERVICE:
			// Use Object to avoid LogService interface load 
			// if none LogService is found.
			Object logService = bc.getService(sRef);
			
			PGUIUtilities.setLogService(logService);  
			PGUIUtilities.log(4, "[mGUI Activator] Set new LogService: " + logService);
			break;
		default:
			break;
		}
		serviceReferences.addElement(sRef);
	}

	public void unregisterService(ServiceReference sRef, byte serviceType) {
		// Mirrors registerService, using the same type lookup and Extensions handling, then
		// removes the first stored copy of the reference.
		if (serviceType < 0) {
			String[] objClassNames = (String[]) sRef.getProperty("objectClass");
			serviceType = getServiceType(objClassNames);
		} 
		switch(serviceType) {
		case IMAGE_DECODER:
			ImageDecoder imgDecoder = (ImageDecoder) bc.getService(sRef);
			if (imgDecoder != null) {
				Class decoderClass = imgDecoder.getClass();
				Object prop = sRef.getProperty("Extensions");
				if (prop == null) {
					// unregister for all extensions
					Env.getShared().removeImageDecoder(decoderClass, null);
				} else if (prop instanceof String) {
					Env.getShared().removeImageDecoder(decoderClass, (String) prop);
				} else if (prop instanceof String[]) {
					String [] extensions = (String [])prop;
					int extLen = extensions.length;
					Env env = Env.getShared();
					for (int i = 0; i < extLen; i++) {
						env.removeImageDecoder(decoderClass, extensions[i]);
					}
				}
			}
			if (DEBUG) {
				PGUIUtilities.log(4, "[mGUI Activator] Unregistering image decoder :" + imgDecoder);
			}
			break;
		case INPUT_PROVIDER:
			InputProvider inputProvider = (InputProvider) bc.getService(sRef);
			if (inputProvider != null) {
				FocusManager.getShared().removeInputProvider(inputProvider);
			}
			if (DEBUG) {
				PGUIUtilities.log(4, "[mGUI Activator] Unregistering input provider :" + inputProvider);
			}
			break;
		case LOG_SERVICE:
			PGUIUtilities.log(4, "[mGUI Activator] Remove LogService!");
			PGUIUtilities.setLogService(null);  
			break;
		default:
			break;
		}
		serviceReferences.removeElement(sRef);
        }
        
  /**
   * serviceReferences must exist before the service listener is added, since an incoming
   * REGISTERED event appends to it; decoders and input providers already present are then
   * registered with their known type.
   */
  public void start(BundleContext bc) throws Exception {
		stopping = false;
  	  	this.bc = bc;
         PGUIUtilities.sharedContextPut(PGUIUtilities.SAFE_BUNDLE_CONTEXT, bc);
  	  	if (!LOGO_DISABLE) { 
  	  		// Listen for desktop property changes in order to
  	  		// release the logo when the splash desktop is destroyed.
  	  		Env.getShared().addPropertyChangeListener(this);
  	  	}

		// optional fault manager
		ServiceReference fmSref = bc.getServiceReference(FaultManager.class.getName());
		if (fmSref != null) {
	  		PGUIUtilities.fm = (FaultManager)bc.getService(fmSref);
		}
		
		serviceReferences = new Vector(5);
		
		bc.addFrameworkListener(this);
		// LDAP filter that passes events for any of the three tracked interfaces, matched against
		// objectClass.
		bc.addServiceListener(this,
			"(|" + "(objectClass=" + ImageDecoder.class.getName() + ")" + "(objectClass=" + InputProvider.class.getName() +	")" + "(objectClass=org.osgi.service.log.LogService)" + ")");
		//register currently registered ImageDecoders
		ServiceReference[] decodersRef = bc.getServiceReferences(ImageDecoder.class.getName(), null);
		if (decodersRef != null) {
			for (int i = 0; i < decodersRef.length; i++) {
				registerService(decodersRef[i], IMAGE_DECODER);
			}
		}
		ServiceReference[] inputProviderRef = bc.getServiceReferences(InputProvider.class.getName(), null);
		if (inputProviderRef != null) {
			for (int i = 0; i < inputProviderRef.length; i++) {
				registerService(inputProviderRef[i], INPUT_PROVIDER);
			}
		}
		
       if (!LOGO_DISABLE) {
  	  		// preload the default fonts
  	  		LookAndFeel.getLFFont("Defaults", "Smallest font");
  	  		LookAndFeel.getLFFont("Defaults", "Font");		
  	  	}
  	  	// The splash desktop appears only when mgui.title.starting is set; it is made current
  	  	// here, so the later STARTED event finds a current desktop and builds no logo desktop.
  	  	String title = System.getProperty("mgui.title.starting", null);
		if (title != null) {
            // With logos disabled the listener was not added earlier, so it is added here.
            if (LOGO_DISABLE) {
                // listen for destroying desktop
                Env.getShared().addPropertyChangeListener(this);
            }
            if (Env.DEBUG) {
                PGUIUtilities.log(4, "[Activator.start] setting splash desktop");
            }
            Env env = Env.getShared();
            Desktop splashDesktop = new Desktop();
            splashDesktop.setTitle("Splash Desktop");
            if (mguiImage == null) {
                try {
                    // catch any exceptions caused by wrong mGUI logo path.
                    // if it is not valid path it won't be splash screen.
                    mguiImage = LookAndFeel.getLFImage("mGUI.Logo");
                } catch (Throwable ex) {
                    mguiImage = null;
                }
            }
            PLabel splashPanel = null;
            splashPanel = new PLabel(title, mguiImage, 0);
            // allow custom starting title font size.
            int fontSize = Integer.getInteger("mgui.title.starting.font.size", -1).intValue();
            if (fontSize > 0) {
                splashPanel.setFont(env.getFont("Arial", fontSize, Font.PLAIN));
            }
            splashPanel.setVerticalAlignment(0);
            splashPanel.setVerticalTextPosition(3);
            splashPanel.setHorizontalTextPosition(0);
            splashDesktop.getContentPane().add(splashPanel);
				env.setCurrentDesktop(splashDesktop);
			}
  }
  
  /**
   * Tears down in reverse order: listeners and the current desktop first, then the log service,
   * then every stored reference is unregistered and released with ungetService.
   */
  public void stop(BundleContext bc) throws Exception {
		stopping = true;
		bc.removeFrameworkListener(this);
		Env.getShared().removePropertyChangeListener(this);
		Env.getShared().destroyDesktop();
		PGUIUtilities.setLogService(null); 
		// iterate backwards: unregisterService removes the reference from the vector
		for (int i = serviceReferences.size() - 1; i >= 0; i--) {
		    ServiceReference sref = (ServiceReference) serviceReferences.elementAt(i);
		    unregisterService(sref, UNIDENTIFIED);
	            bc.ungetService(sref);
	    }
  }

	// Implements PropertyChangeListener
	public void propertyChange(PropertyChangeEvent event) {
		// Acts only when the logo desktop is the one being destroyed: its background is cleared
		// before the image is disposed, then safeExit is called with the bundle context.
		if ("destroyingDesktop".equals(event.getPropertyName())) {
			if (desktop == null) {
				// Ignore nonsplash desktops
			} else if (desktop == Env.getShared().getCurrentDesktop()) {
				// Remove mGUI logo before it is disposed
				desktop.getContentPane().setBackgroundImage(null);
				
				if (mguiImage != null) {
					// Dispose logo in order to free resources.
					mguiImage.dispose(); 
					mguiImage = null;
				}
				PGUIUtilities.safeExit(bc);				
			}
		} else if (desktop != null && mguiImage != null && 
					"currentDesktop".equals(event.getPropertyName()) &&
					event.getOldValue() != desktop &&
					event.getNewValue() == desktop) {
		}
	}

	/**
	 * Returns the code of the first objectClass entry that names a tracked interface; a null array
	 * or no match gives UNIDENTIFIED.
	 */
	private byte getServiceType(String[] objClassNames) {
		if (objClassNames != null) {
			for(int i = 0; i < objClassNames.length; i++) {
				String className = objClassNames[i];
				if (className.equals(ImageDecoder.class.getName())) {
					return IMAGE_DECODER;
				} else if (className.equals(InputProvider.class.getName())) {
					return INPUT_PROVIDER;
				} else if (className.equals("org.osgi.service.log.LogService")) {
					return LOG_SERVICE;
				}
			}
		}
		return UNIDENTIFIED;
	}
}
