package com.zalnoren.mgui;

import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.CompositeImage;
import com.zalnoren.mgui.gfx.CompositeImageImpl;
import com.zalnoren.mgui.gfx.CompositeImageImplOld;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.MediaTracker;
import com.zalnoren.mgui.io.IniClass;
import com.zalnoren.mgui.io.IniFile;
import com.zalnoren.mgui.io.IniSection;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.utils.DataHasher;
import com.zalnoren.mgui.utils.Hashtable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * The <code>SkinManager</code> is a look and feel implementation.
 * It loads all look and feel parameters which are described
 * in a .ini file and also can load them from .jar file.
 */
public class SkinManager extends LookAndFeel {
	/* SkinManager Attributes */

	/**
	 * The name of the SkinManager look and feel.
	 */
    public static String MGUI_SKIN_LOOK_AND_FEEL = "mGUI Skin Look-and-feel 1.0";

	/**
	 * The skin jar file.
	 */
    protected ZipFile zipFile;

	/**
	 * Path to the folder which contains the skin images.
	 */
    protected String skinPath;
	
	/**
	 * CompositeImage instance.
	 */
	protected CompositeImage imgMBM;
	
	/**
	 * Images ID in multi image.
	 */
	protected Vector imgIndex;
	
	/**
	 * MBM file name
	 */
	protected String skinMBM;
	
	/**
	 * <code>true</code> if the skin file is loaded.
	 */
    protected boolean skinLoaded;

	/**
	 * The IniFile instance used to store parsed data from the .ini file.
	 */
    protected IniFile skinFile;

	/**
	 * Hashtable used as a cache for the skin data.
	 */
    protected Hashtable cache;

	/**
	 * The ClassLoader to be used.
	 */
    protected ClassLoader cloader;

	/**
	 * Flag indication if the SkinManager is initialized.
	 */
    protected boolean initializedSM = false;

    // cached in place of values which are missing from the skin file
    protected static final Object DEFAULT_VALUE = new Object();
	
	protected static final Integer INTEGER_0 = new Integer(0);

    static {
        // Each Class is looked up only once and kept in its static field below. A class that
        // cannot be found makes classForName throw NoClassDefFoundError, and then this class fails
        // to initialize. The number is the capacity handed to Recycler for that class.
        Recycler.setClassCapacity(SkinManager.runEventClass == null ? (runEventClass = classForName("com.zalnoren.mgui.PGUIUtilities$RunEvent")) : SkinManager.runEventClass, 101);
        Recycler.setClassCapacity(SkinManager.vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : SkinManager.vectorClass, 21);
        Recycler.setClassCapacity(SkinManager.hashtableClass == null ? (hashtableClass = classForName("com.zalnoren.mgui.utils.Hashtable")) : SkinManager.hashtableClass, 21);
        Recycler.setClassCapacity(SkinManager.dataHasherClass == null ? (dataHasherClass = classForName("com.zalnoren.mgui.utils.DataHasher")) : SkinManager.dataHasherClass, 11);
        Recycler.setClassCapacity(SkinManager.propertyChangeEventClass == null ? (propertyChangeEventClass = classForName("com.zalnoren.mgui.event.PropertyChangeEvent")) : SkinManager.propertyChangeEventClass, 11);
        Recycler.setClassCapacity(SkinManager.queueClass == null ? (queueClass = classForName("com.zalnoren.mgui.utils.Queue")) : SkinManager.queueClass, 301);
        Recycler.setClassCapacity(SkinManager.rectangleClass == null ? (rectangleClass = classForName("com.zalnoren.mgui.gfx.Rectangle")) : SkinManager.rectangleClass, 301);
        Recycler.setClassCapacity(SkinManager.insetsClass == null ? (insetsClass = classForName("com.zalnoren.mgui.gfx.Insets")) : SkinManager.insetsClass, 301);
        Recycler.setClassCapacity(SkinManager.colorClass == null ? (colorClass = classForName("com.zalnoren.mgui.gfx.Color")) : SkinManager.colorClass, 301);
        Recycler.setClassCapacity(SkinManager.dimensionClass == null ? (dimensionClass = classForName("com.zalnoren.mgui.gfx.Dimension")) : SkinManager.dimensionClass, 301);
        Recycler.setClassCapacity(SkinManager.pointClass == null ? (pointClass = classForName("com.zalnoren.mgui.gfx.Point")) : SkinManager.pointClass, 101);
    }
    
	/**
	 * Instantiates the SkinManager.
	 */
    public SkinManager() {}

	/**
	 * Initializes the SkinManager.
	 */
    public synchronized void initialize() {
        // Only the first call, or the first call after uninitialize or reinitialize, does any
        // work. Later calls only log.
        if (!initializedSM) {
            cache = new Hashtable(300);
            // Stays true unless an IniClass named by mgui.skin.iniclass supplies a non-null
            // IniFile. While it is true, the ini file must be read from a stream below.
            boolean isErrorLoading = true;

            String strSectionName = System.getProperty("mgui.skin.iniclass", null);
            if (strSectionName != null) {
                try {
                    Class clazz = Class.forName(strSectionName);
                    IniClass iniClass = (IniClass) clazz.newInstance();
                    skinFile = iniClass.getIniFile();
                    isErrorLoading = (skinFile == null);
                } catch (Throwable thr) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", thr);
                    }
                }
            }

            cloader = this.getClass().getClassLoader();

            String iniFileName = System.getProperty("mgui.skin.ini", "default.ini");
            InputStream inputStream = null;

            // get system properties
            String skinPathPath = System.getProperty("mgui.skin.path", null);
            String skinJarPath  = System.getProperty("mgui.skin.jar", null);
            String skinMBMName  = System.getProperty("mgui.skin.mbmimage", null);

            // if the debug is enabled prints on the console some information
            if (Env.DEBUG) {
                PGUIUtilities.log(4, "SkinManager");
                PGUIUtilities.log(4, "\tclass: " + getClass());
                PGUIUtilities.log(4, "\tclassloader: " + cloader);

                if (skinPathPath != null) {
                    PGUIUtilities.log(4, "\tskinPath: " + skinPathPath);
                }
                if (skinJarPath != null) {
                    PGUIUtilities.log(4, "\tskinJar: " + skinJarPath);
                }
                if (skinMBMName != null) {
                    PGUIUtilities.log(4, "\tskinMBM: " + skinMBMName);
                }
                if (isErrorLoading) {
                    PGUIUtilities.log(4, "\tUse ini file: " + iniFileName);
                } else {
                    PGUIUtilities.log(4, "\tUse ini class: " + strSectionName);
                }
                if (LookAndFeel.USE_OLD_COMPOSITE) {
                    PGUIUtilities.log(4, "\tUse old composite image");
                } else {
                    PGUIUtilities.log(4, "\tUse new composite image");
                }
            }

            // Sources are tried in this order: skin folder, then skin jar, then class loader
            // resources. skinPath or zipFile is set even when an IniClass supplied the data,
            // because images are still read from them.
            if (skinPathPath != null) {
                // use skin path
                skinPath = skinPathPath;
                if (isErrorLoading) {
                    try {
                        inputStream = new FileInputStream(skinPath + File.separator + iniFileName); // throw exceptions if not found
                    } catch (Throwable thr) {
                        skinPath = null;
                        // The path is cleared before throwing, so a failed start leaves no
                        // half-set source.
                        throw new Error("Could not load skin path: " + skinPathPath);
                    }
                }    
            } else if (skinJarPath != null) {
                // use skin jar
                try {
                    zipFile = new ZipFile(new File(skinJarPath));
                    if (isErrorLoading) {
                        // Any failure opening the jar or the ini entry ends in the catch. There
                        // zipFile is cleared and an Error is thrown.
                        inputStream = zipFile.getInputStream(zipFile.getEntry(iniFileName));
                    }
                } catch (Throwable thr) {
                    closeZipFile();
                    throw new Error("Could not load skin jar: " + skinJarPath);
                }
            } else {
                // try to use the defualtini file
                if (isErrorLoading) {
                    // getClassLoader returns null for the bootstrap loader, so the system class
                    // loader is used instead.
                    if (cloader == null) {
                        inputStream = ClassLoader.getSystemResourceAsStream(iniFileName);
                    } else {
                        inputStream = cloader.getResourceAsStream(iniFileName);
                    }
                }
            }

            if (isErrorLoading) {
                if (inputStream == null) {
                    throw new Error("Can not get defaultini InputStream");
                }
                try {
                    // Errors from loadSkin pass through unchanged. Any other throwable also clears
                    // the skin source and becomes an Error.
                    loadSkin(iniFileName, inputStream);
                } catch (Error err) {
                    throw err;
                } catch (Throwable thr) {
                    skinPath = null;
                    closeZipFile();
                    throw new Error("Could not load skin from stream");
                } finally {
                    try {
                        inputStream.close();
                    } catch (Throwable thr) {
                    }
                }
            }

            // imgIndex exists only when a multi image is named. loadMultiImage and findMultiImage
            // depend on it.
            skinMBM = skinMBMName;
            if (skinMBMName != null) {
            	imgIndex = new Vector();
            }
            
            // skinFile is non-null here. It came either from the IniClass or from loadSkin, which
            // throws when loading fails.
            IniSection recyclerSection = skinFile.getSection("Recycler", true);
            if (recyclerSection != null) {
                for (int i = 0, size = recyclerSection.getKeyCount(); i < size; i++) {
                    String key = recyclerSection.getKey(i);
                    String value = recyclerSection.getValue(i);
                    // Keys are class names and values are capacities. Overlay classes are skipped
                    // whatever their case. Unknown classes and bad numbers are ignored and logged
                    // only in debug.
                    if (key.toLowerCase().startsWith("com.zalnoren.mgui.overlay")) {
                        continue;
                    }
                    try {
                        Recycler.setClassCapacity(Class.forName(key), Integer.parseInt(value));
                    } catch (Throwable thr) {
                        if (Env.DEBUG) {
                            PGUIUtilities.log(1, "", thr);
                        }
                    }
                }
            }

            // The flags are set last. A failure above therefore leaves the manager uninitialized,
            // and a later initialize tries again.
            skinLoaded = true;
            initializedSM = true;
            LookAndFeel.initialized = true;
        }

        if (Env.DEBUG)
            PGUIUtilities.log(4, "SkinManager initialized");
    }


    /**
     *  Uninitializes the SkinManager.
     */ 
    public synchronized void uninitialize() {
    	// disposeAllImages must run before skinFile and cache are cleared, because it walks both
    	// of them.
    	if (initializedSM) {
    		closeZipFile();
    		skinPath = null;
    		if (Env.DEBUG) {
    			PGUIUtilities.log(4, "SkinManager uninitializing...");
    		}
            disposeAllImages();
            // skinLoaded must be false, or loadSkin returns early on the next initialize.
            skinLoaded = false;
            skinFile = null;
            cache.clear();
            cache = null;
            cloader = null;
            initializedSM = false;
            if (Env.DEBUG) {
                PGUIUtilities.log(4, "SkinManager uninitialized");
            }
        }
    }

    public void disposeAllImages() {
		Hashtable cacheT = this.cache;
		// Does nothing once the skin file or the cache is gone, so it is harmless after
		// uninitialize.
		if (skinFile == null || cacheT == null) {
			return;
		}
		for (int i = 0, sectionCount = skinFile.getSectionCount(); i < sectionCount; i++) {
			IniSection section = skinFile.getSection(i);
			String sectionName = section.getName();
			for (int j = 0, keyCount = section.getKeyCount(); j < keyCount; j++) {
				String key = section.getKey(j);
				if (key == null || !isImage(key)) {
					continue;
				}
				DataHasher dataHasher = DataHasher.getDataHasher();
				Object hashKey = dataHasher.setData(sectionName, key);
				// A zero hash is treated as no usable key, the same as in the getters.
				if (hashKey.hashCode() != 0) {
					Object value = cacheT.get(hashKey);
					if (value instanceof Image) {
						((Image) value).dispose();
					}
				}
				// The hasher was only used for a lookup, so it always goes back to the pool.
				DataHasher.recycle(dataHasher);
			}
		}
		// Disposing the multi image here also drops every image taken from it.
		if (imgMBM != null) {
			imgMBM.dispose();
			imgMBM = null;
		}
    }

    private void closeZipFile() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (Throwable thr) {
            }
            zipFile = null;
        }
    }

	protected boolean isImage(String key) {
		// Key names are matched by suffix only, and the match is case-sensitive except for the
		// leading letter of "image".
		return key.endsWith("image") || key.endsWith("Image") || key.endsWith("icon");
	}

    /**
     * Uninitializes and initializes again the SkinManager.
     */
    public synchronized void reinitialize() {
    	// Unlike uninitialize, this disposes no images. The cleared cache is replaced anyway,
    	// since initialize builds a new one.
    	if (initializedSM) {
            closeZipFile();
            skinPath = null;
            if (Env.DEBUG) {
                PGUIUtilities.log(4, "SkinManager reinitializing...");
            }
            // Must be reset so that initialize reloads the skin and loadSkin does not return
            // early.
            skinLoaded = false;
            skinFile = null;
            cache.clear();
            initializedSM = false;

            initialize();
            if (Env.DEBUG) {
                PGUIUtilities.log(4, "SkinManager reinitialized...");
            }
        }
    }

    /**
     * Loads the skin from the specified file.
     *
     * @param      filename  the name of the file to load.
     *
     * @param      inputStream the inputStream from which to load the skin.
     */
    protected synchronized void loadSkin(String filename, InputStream inputStream) {
		Hashtable cacheT = this.cache;
        // Returns without loading when a skin is already loaded or there is no cache. initialize
        // relies on skinLoaded being false.
        if (skinLoaded || cacheT == null) {
            return;
        }

        cacheT.clear();

        boolean isError = true;

        if (filename != null) {
            // An existing IniFile is reused and loaded from the new stream.
            if (skinFile == null) {
                skinFile = new IniFile();
            }
            try {
                if (inputStream != null) {
                    // A null stream leaves isError true, so the call ends in an Error.
                    skinFile.load(inputStream);
                    isError = false;
                }
            } catch (Throwable thr) {
                if (Env.DEBUG)
                    PGUIUtilities.log(1, "", thr);
            }
        }

        // skinLoaded reflects only whether the stream was parsed.
        skinLoaded = !isError;

        if (isError) {
            throw new Error("Could not load the skin file: " + filename);
        }
    }

    /**
     * Returns the <code>int</code> property which corresponds to the specified
     * section name and key name specific for this
     * <code>LookAndFeel</code>.
     *
     * @param      sectionName the name of the section which contains the property.
     *
     * @param      key the name of the key which is associated with the property.
     *
     * @return     the <code>int</code> property which corresponds to the specified
     *             sectionName and key. If the sectionName or the key doesn't exist
     *             or the property is not an <code>int</code> returns 0.
     *
     * @see        #getBoolean
     * @see        #getFont
     * @see        #getColor
     * @see        #getString
     * @see        #getInsets
     * @see        #getDimension
     */
    public synchronized int getInt(String sectionName, String key) {
		Hashtable cacheT = this.cache;
        if (cacheT == null || sectionName == null) {
            return 0;
        }

        // The hasher is borrowed from a pool. It is recycled when the cache already holds an equal
        // key or nothing is stored. When a new entry is put, the hasher itself becomes the cache
        // key and must not be recycled while the cache holds it.
        DataHasher dh = DataHasher.getDataHasher();
        Object hashcode = dh.setData(sectionName, key);

        // A zero hash is treated as no usable key. The default is returned and nothing is cached.
        if (hashcode.hashCode() == 0) {
            DataHasher.recycle(dh);
            return 0;
        }

   		Object tmp_result = cacheT.get(hashcode);
   		// DEFAULT_VALUE marks a key already looked up and found missing, so the skin file is
   		// searched only once per key. A null result means the key was never looked up.
   		if (tmp_result == DEFAULT_VALUE) {
   			DataHasher.recycle(dh);
            return 0;
   		}
        if (tmp_result == null) {
            IniSection section = skinFile.getSection(sectionName, true);
            String buff = null;

            if (section != null) {
                buff = section.getValue(key);
            }

            if (buff == null) {
 				// The hasher stays in the cache as the key of the missing-value marker.
 				cacheT.put(hashcode, DEFAULT_VALUE);
 				return 0;
            } else {
                // The parsed Integer is cached, so each value is parsed only once.
                tmp_result = LookAndFeel.getInteger(buff, INTEGER_0);
            }

     	    cacheT.put(hashcode, tmp_result);
        } else {
			DataHasher.recycle(dh);
        }

        // The cast needs an Integer under this key. All typed getters share one cache keyed by
        // section and key.
        return ((Integer)tmp_result).intValue();
    }

    /**
     * Returns the boolean property which corresponds to the specified section
     * name and key name specific for this <code>LookAndFeel</code>.
     *
     * @param      sectionName the name of the section which contains the property.
     *
     * @param      key the name of the key which is associated with the property.
     *
     * @return     the boolean property which corresponds to the specified
     *             sectionName and key . If the sectionName or the key doesn't exist
     *             or the property is not an <code>boolean</code> returns false.
     *
     * @see        #getInt
     * @see        #getFont
     * @see        #getColor
     * @see        #getString
     * @see        #getInsets
     * @see        #getDimension
     */
    public synchronized boolean getBoolean(String sectionName, String key) {
		Hashtable cacheT = this.cache;
        if (cacheT == null || sectionName == null) {
            return false;
        }

        DataHasher dh = DataHasher.getDataHasher();
        Object hashcode = dh.setData(sectionName, key);

        if (hashcode.hashCode() == 0) {
            DataHasher.recycle(dh);
            return false;
        }

    
    	Object tmp_result = cacheT.get(hashcode);
    	if (tmp_result == DEFAULT_VALUE) {
			DataHasher.recycle(dh);
    		return false;
    	}
        if (tmp_result == null) {
            IniSection section = skinFile.getSection(sectionName, true);
            String buff = null;

            if (section != null) {
                buff = section.getValue(key);
            }

            if (buff == null) {
				cacheT.put(hashcode, DEFAULT_VALUE);
				return false;
            } else {
                // Only the Boolean.TRUE and Boolean.FALSE constants are stored, which makes the
                // identity test below valid.
                tmp_result = LookAndFeel.getBoolean(buff, false) ? Boolean.TRUE : Boolean.FALSE;
            }

            cacheT.put(hashcode, tmp_result);
        } else {
			DataHasher.recycle(dh);
        }

        return tmp_result == Boolean.TRUE;
    }

	/**
	 * Returns the object in the cache corresponding to specific key or null not found.
	 * This method may be useful for extracting predefined cached object outside of the skin file.
	 * @param key the cache look up key
	 * @return the cached object if any, or null
	 */
	public Object getObject(Object key) {
		Hashtable cacheT = this.cache;
		if (key == null || cacheT == null) {
			return null;
		}
		return cacheT.get(key);
	}
	
	/**
	 * Put an object to the cache for later use placed or replaced using the specified key.
	 * This method may be useful for putting an object to the cache while that process is time
	 * or resource consuming.
	 * @param key the cache look up key
	 * @param value the value of the cached object
	 * @return the object previously put with that key or null
	 */
	public Object putObject(Object key, Object value) {
		Hashtable cacheT = this.cache;
		if (key == null || cacheT == null) {
			return null;
		}
		return cacheT.put(key, value);
	}
    /**
     * Returns the <code>Image</code> which corresponds to the specified <code>prefix</code>
     * and <code>pic_key</code> for this GUI component.
     *
     * @param      prefix the name of the section which contains the property.
     *
     * @param      pic_key the name of the picture key which is associated with the property.
     *
     * @return     the <code>Image</code> instance associated to the specified section name and
     *             image key  If the <code>prefix</code> or the <code>pic_key</code>
     *             doesn't exist returns null.
     *
     */
    public synchronized Image getImage(final String prefix, final String pic_key) {
		final Hashtable cacheT = this.cache;
        if (cacheT == null || prefix == null) {
            return null;
        }

    
    	Object result = null;
        final DataHasher dh = DataHasher.getDataHasher();
        final Object hashcode = dh.setData(prefix, pic_key);

        if (hashcode.hashCode() == 0) {
            DataHasher.recycle(dh);
            return null;
        }

        result = cacheT.get(hashcode);
        if (result == DEFAULT_VALUE) {
			DataHasher.recycle(dh);
            return null;
        }
        if (result == null) {
            final IniSection section = skinFile.getSection(prefix, true);
            // With a skin folder, images are read from files, which allows the multi image.
            // Otherwise they come from the jar or the class loader.
            if (skinPath != null) { // use the skin path
                result = createImage(section, pic_key, cacheT);
            } else {
                result = LookAndFeel.createImage(zipFile, cloader, section, pic_key, cacheT);
            }
            
            // A missing image is cached as DEFAULT_VALUE so that it is not searched for again.
            cacheT.put(hashcode, result == null ? DEFAULT_VALUE : result);
            if (result != null) {
                ((Image)result).setLFDependent(true);
            }
        } else {
			DataHasher.recycle(dh);
        }
        
        // Another getter may have cached a different type under the same section and key. This
        // logs every key that maps to that object and returns null instead of casting.
        if (result != null && !(result instanceof Image)) {
			PGUIUtilities.log(4,
					 "\n\n\n[Start Debug]Total BUG need image but not image"
					+ "][result: " + result + "]"
					+ "prefix: " + prefix + " suffix: " + pic_key);
			Vector keys = cacheT.getKeysAsVector();
			for (int i=0; i < keys.size(); i++) {
				Object key = keys.elementAt(i);
				Object value = cacheT.get(key);
				if (value == result) {
					PGUIUtilities.log(4, "found key: " + key);
				}
			}
			PGUIUtilities.log(4, "[End DEBUG]\n\n\n");
			return null;
		}

		return (Image) result;
    }

    /**
     * Returns the name of this <code>SkinManager</code> look-and-feel.
     *
     * @return     the name of this <code>SkinManager</code>
     *             look-and-feel.
     */
    public String getName() {
        return MGUI_SKIN_LOOK_AND_FEEL;
    }

    /**
     * Returns the font which corresponds to the specified <code>prefix</code> and
     * <code>pic_key</code> for this <code>SkinManager</code> look-and-feel.
     *
     * @param      prefix the name of the section which contains the property.
     *
     * @param      pic_key the name of the key which is associated with the property.
     *
     * @return     the font which corresponds to the specified <code>prefix</code>
     *             and <code>pic_key</code>. If the  <code>prefix</code> or the
     *             <code>pic_key</code>
     *             doesn't exist returns null.
     *
     * @see        #getInt
     * @see        #getBoolean
     * @see        #getColor
     * @see        #getString
     * @see        #getInsets
     * @see        #getDimension
     */
    public Font getFont(String prefix, String pic_key) {
        Font font = null;
        if (prefix != null && pic_key != null) {
            // The font is not cached. It is parsed from the cached string on every call.
            String fontString = getString(prefix, pic_key);

            font = LookAndFeel.getFont(fontString, (Font)null);
        }
        return font;
    }
    
    /**
     * Returns the color which corresponds to the specified section name and key,
     * from the cache or parsed from the skin file.
     *
     * @param      sectionName the name of the section which contains the property.
     *
     * @param      pic_key the name of the key which is associated with the property.
     *
     * @return     the <code>Color</code> which corresponds to the specified <code>prefix</code>
     *             and <code>pic_key</code>. If the sectionName or the key
     *             doesn't exist returns null.
     *
     * @see        #getInt
     * @see        #getBoolean
     * @see        #getFont
     * @see        #getString
     * @see        #getInsets
     * @see        #getDimension
     */

    public synchronized Color getColor(String sectionName, String pic_key) {
		Hashtable cacheT = this.cache;
        if (sectionName == null || pic_key == null || cacheT == null) {
            return null;
        }

		
		Object result = null;

		final DataHasher hasher = DataHasher.getDataHasher();
		final Object hashcode = hasher.setData(sectionName, pic_key);
		result = cacheT.get(hashcode);
		if (result == DEFAULT_VALUE) {
			DataHasher.recycle(hasher);
			return null;
		}
		DataHasher.recycle(hasher);
		// The string lookup uses the same section and key. The parsed Color is not stored under
		// that key, which holds the string.
		result = LookAndFeel.getColor(getString(sectionName, pic_key), (Color) null);
		// Colors handed out here are flagged as belonging to the look and feel.
		if (result != null) {
			((LFObject) result).lfDependent = true;
		}

		return (Color) result;
    }

    /**
     * Returns the border which corresponds to the specified
     * <code>sectionName</code> and <code>key</code> specific for this GUI component.
     * <b>Note:</b> Not implemented in this <code>SkinManager</code>
     *
     * @return     always returns <code>null</code>.
     */
    public AbstractBorder getBorder(String sectionName, String key) {
        return null;
    }

    /**
     * Returns the <code>String</code> property which corresponds to the specified section
     * name and key name specific for this <code>LookAndFeel</code>.
     *
     * @param      sectionName the name of the section which contains the property.
     *
     * @param      key the name of the key which is associated with the property.
     *
     * @return     the <code>String</code> which corresponds to the specified
     *             <code>sectionName</code> and <code>key</code> If the <code>sectionName</code>
     *             or the <code>key</code> doesn't exist returns null.
     *
     * @see        #getInt
     * @see        #getBoolean
     * @see        #getFont
     * @see        #getColor
     * @see        #getInsets
     * @see        #getDimension
     */
    public synchronized String getString(String sectionName, String key) {
        Hashtable cacheT = this.cache;
        if (sectionName == null || key == null || cacheT == null) {
            return null;
        }

		Object result = null;
        DataHasher hasher = DataHasher.getDataHasher();
        Object hashcode = hasher.setData(sectionName, key);
        result = cacheT.get(hashcode);
        if (result == DEFAULT_VALUE) {
			DataHasher.recycle(hasher);
            return null;
        }
        // The lookup caches either the string or DEFAULT_VALUE. In both cases the hasher is kept
        // as the key.
        if (result == null) {
			boolean noVal = true;

			IniSection section = skinFile.getSection(sectionName, true);
			String buff;

			if (section != null) {
				buff = section.getValue(key);
				if (buff != null) {
					result = buff;
					cacheT.put(hashcode, buff);
					noVal = false;
				}
			}

			if (noVal) {
				cacheT.put(hashcode, DEFAULT_VALUE);
			}
		} else {
			DataHasher.recycle(hasher);
		}

		return (String) result;
    }

    /**
     * Returns the <code>Insets</code> property which corresponds to the specified <code>prefix</code>
     * and <code>key</code> specific for this <code>LookAndFeel</code>.
     *
     * @param      sectionName the name of the section which contains the property.
     *
     * @param      key the name of the key which is associated with the property.
     *
     * @return     the <code>Insets</code> which corresponds to the specified <code>sectionName</code>
     *             and <code>key</code> If the <code>sectionName</code> or the <code>key</code>
     *             doesn't exist returns null.
     *
     * @see        #getInt
     * @see        #getBoolean
     * @see        #getFont
     * @see        #getColor
     * @see        #getString
     * @see        #getDimension
     */
    public Insets getInsets(String sectionName, String key) {
		Hashtable cacheT = this.cache;
		if (sectionName == null || key == null || cacheT == null) {
            return null;
        }

        Object result = null;

		DataHasher dh = DataHasher.getDataHasher();
        Object hashcode = dh.setData(sectionName, key);

		result = cacheT.get(hashcode);
		if (result == DEFAULT_VALUE) {
			DataHasher.recycle(dh);
			return null;
		}
		DataHasher.recycle(dh);
		// Parsed from the string value, which getString caches under the same section and key.
		result = LookAndFeel.getInsets(getString(sectionName, key), (Insets)null);

		return (Insets)result;
    }

    /**
     * Returns the <code>Dimension</code> property which corresponds to the specified
     * <code>sectionName</code> and <code>key</code> specific for this <code>LookAndFeel</code>.
     *
     * @param      sectionName the name of the section which contains the property.
     *
     * @param      key the name of the key which is associated with the property.
     *
     * @return     the <code>Dimension</code> which corresponds to the specified <code>sectionName</code>
     *             and <code>key</code>. If the <code>sectionName</code> or the <code>key</code>
     *             doesn't exist return null.
     *
     * @see        #getInt
     * @see        #getBoolean
     * @see        #getFont
     * @see        #getColor
     * @see        #getString
     * @see        #getInsets
     */
    public Dimension getDimension(String sectionName, String key) {
        Hashtable cacheT = this.cache;
        if (sectionName == null || key == null || cacheT == null) {
            return null;
        }

        Object result = null;
        DataHasher dh = DataHasher.getDataHasher();
        Object hashcode = dh.setData(sectionName, key);

		result = cacheT.get(hashcode);
		if (result == DEFAULT_VALUE) {
			DataHasher.recycle(dh);
			return null;
		}
		DataHasher.recycle(dh);
		// Parsed from the string value, which getString caches under the same section and key.
		result = LookAndFeel.getDimension(getString(sectionName, key), (Dimension)null);

        return (Dimension)result;
    }
    
    /**
     * Returns object from additional to the LookAndFeel  cache.
     *
     * @param      sectionName search object String prefix.
     *
     * @param      key search object String suffix.
     *
     * @return     the object in the cache corresponding to specific key or null not found.
     *
     * @see        #putObject
     */
    public synchronized Object getObject(String sectionName, String key) {
        Hashtable cacheT = this.cache;
        if (cacheT == null) {
            return null;
        }
        DataHasher dataHasher = DataHasher.getDataHasher();
        // The hasher is only used for the lookup and is never stored, so it is always recycled.
        Object result = cacheT.get(dataHasher.setData(sectionName, key));

        DataHasher.recycle(dataHasher);

        return result;
    }

    /**
     * Adds some object to the cache, under sectionName prefix and key lookup key.
     * Similar function have getObject method.
     *
     * @param      sectionName key for put object lookup prefix.
     * @param      key set key for put object lookup suffix.
     * @param      value value of the put object.
     *
     * @return     if some object is stored before instead hot this object. In this case it will replace
     *    previous one.
     *
     * @see getObject
     */
    public synchronized Object putObject(String sectionName, String key, Object value) {
        Hashtable cacheT = this.cache;
        if (cacheT == null) {
            return null;
        }

        DataHasher dh = DataHasher.getDataHasher();
        Object hashcode = dh.setData(sectionName, key);
        Object result = null;

        if (hashcode.hashCode() != 0) {
            if (value == null) {
                cacheT.remove(hashcode);
            } else {
                // The hasher becomes the cache key, so it is not recycled.
                return cacheT.put(hashcode, value);
            }
        }
        DataHasher.recycle(dh);

        return result;
    }

    public ComponentUI getUI(PComponent pc) {
        ComponentUI ui = null;

        if (pc != null && skinFile != null) {
            String uiKey = pc.getUIKey();

            if (uiKey != null) {
                IniSection section = skinFile.getSection("UI Implementations", true);

                // Every skin must have this section. Its absence is an Error, not a null UI.
                if (section == null) {
                    throw new Error("UI Implementations section not found in the skin file!");
                }

                String buff = section.getValue(uiKey);

                if (buff != null) {
                    try {
                        // An Error while creating the UI is swallowed, and the component gets
                        // null.
                        ui = LookAndFeel.createLFUI(cloader, pc, buff);
                    } catch (Error e) {
                        if (Env.DEBUG) {
                            PGUIUtilities.log(1, "", e);
                        }
                    }
                }
            }
        }

        return ui;
    }


    private Image createImage(IniSection section, String prefix, Hashtable cacheT) {
        Image result = null;
        if (section == null) {
            return result;
        }
        
        // A blank or null key selects the section's main "Image" entry.
        boolean hasPrefix = prefix != null && prefix.trim().length() > 0;

        String value = section.getValue(hasPrefix ? prefix : "Image");
        if (value == null) {
            return result;
        }

        String pngPath = value.trim();
        if (pngPath.length() <= 0) {
            return result;
        }

        String filename = skinPath + File.separator + pngPath;
        Env env = Env.getShared();

        // plain image unless it is the section's main image and it is composite
        boolean asBasic = hasPrefix || LookAndFeel.getBoolean(section.getValue("Not composite"), false);

        boolean shouldCache = true;

        Image img;
        if (skinMBM == null) {
        	// Images are cached by file name, so several sections that name the same file share
        	// one Image.
        	img = LookAndFeel.getCacheLFImages(cacheT, filename, filename);
        	if (img == null) {
        		if (asBasic) {
        			img = env.createImage(filename);
        		} else {
                	img = MediaTracker.createImage(filename);
        		}
        	}
        } else { // images from the multi image are not put in the image cache
        	// Images taken from the multi image are not kept in the file-name cache.
        	shouldCache = false;
        	if (imgMBM == null) {
        		loadMultiImage();
        	}
        	img = findMultiImage(pngPath); 
        }

        if (img != null) {
            if (asBasic) {
                result = img;
                if (img != null && shouldCache) {
        			LookAndFeel.setCacheLFImages(cacheT, filename, filename, img);
                }
            } else {
                // A composite needs pixel data. Without it the result stays null.
                int[] rgb = img.getImageData();
                if (rgb != null) {

                    String centerFilename = section.getValue("Centered image");
                    Image centerImage = null;

                    if (centerFilename != null && (centerFilename = centerFilename.trim()).length() > 0) {
			if (Env.DEBUG && centerFilename.equals(pngPath)) {
				PGUIUtilities
					.log(2,
						"[LookAndFeel] Canter Image is equal to Main Image, this is unusable "
							+ "and lead to memory leaks! img: "
							+ section.getName(), new Throwable());
			}
						if (skinMBM == null) {
							centerImage = env.createImage(skinPath + File.separator + centerFilename);
						} else {
							centerImage = findMultiImage(centerFilename);
						}
                    }

                    // The four border sizes are read as ints with 0 as default. For example, Top=4
                    // and Left=3 give a 4-pixel top edge and a 3-pixel left edge.
                    String topS = section.getValue("Top");
                    String leftS = section.getValue("Left");
                    String rightS = section.getValue("Right");
                    String bottomS = section.getValue("Bottom");

                    boolean topFit = LookAndFeel.getBoolean(section.getValue("Top stretched"), false);
                    boolean leftFit = LookAndFeel.getBoolean(section.getValue("Left stretched"), false);
                    boolean rightFit = LookAndFeel.getBoolean(section.getValue("Right stretched"), false);
                    boolean bottomFit = LookAndFeel.getBoolean(section.getValue("Bottom stretched"), false);

                    boolean shouldBg = LookAndFeel.getBoolean(section.getValue("Border needed"), false);
                    boolean shouldFg = LookAndFeel.getBoolean(section.getValue("Background needed"), false);
                    boolean shouldTransparent = LookAndFeel.getBoolean(section.getValue("Component opaque"), false);


                    int fullWidth = img.getWidth(), fullHeight = img.getHeight();

                    if (USE_OLD_COMPOSITE) {
                        // The old composite is cut from the pixel data, so the source image is no
                        // longer needed.
                        img.dispose(); // it is not cached in this mode
                        img = null;

                        int topHeight = LookAndFeel.getInt(topS, 0),
                                bottomHeight = LookAndFeel.getInt(bottomS, 0),
                                leftWidth = LookAndFeel.getInt(leftS, 0),
                                rightWidth = LookAndFeel.getInt(rightS, 0);

                        Image[] images = LookAndFeel.getImages(env, rgb, fullWidth, fullHeight,
                                                               topHeight, leftWidth, bottomHeight, rightWidth);

                        if(images != null){
                            // Slot 9 of the array from getImages receives the center image, which
                            // may be null.
                            images[9] = centerImage;
                            result = new CompositeImageImplOld(images, shouldBg, shouldFg, shouldTransparent,
                                                               topFit, leftFit, bottomFit, rightFit,
                                                               fullWidth, fullHeight);
                        }

                    } else {

                        // The new composite keeps the source image, so that image goes into the
                        // file-name cache.
                        if (img != null && shouldCache) {
        				LookAndFeel.setCacheLFImages(cacheT, filename, filename, img);
                        }
                        result = new CompositeImageImpl(img, rgb, centerImage,
                                                        LookAndFeel.getInt(topS, 0), LookAndFeel.getInt(leftS, 0),
                                                        LookAndFeel.getInt(bottomS, 0), LookAndFeel.getInt(rightS, 0),
                                                        topFit, leftFit, bottomFit, rightFit,
                                                        shouldTransparent, shouldFg, shouldBg);
                    }

                }
            }
        }
        return result;
    }
	
	/**
	 * 
	 * Loads Image atlas with specified name.
	 * 
	 */
	protected void loadMultiImage() {
		// Needs skinPath and imgIndex, which initialize creates when mgui.skin.mbmimage is set.
		String imgPath = skinPath + File.separator + skinMBM;

		// The last four characters of the name are replaced, so "skin.mbm" gives the index file
		// "skin.ind".
		String indexPath = imgPath.substring(0, imgPath.length() - 4) + ".ind";

		Env env = Env.getShared();
		Image ima = env.createImage(skinPath + File.separator + skinMBM);
		// The file must load as a CompositeImage. Anything else is a RuntimeException.
		if (ima == null || !(ima instanceof CompositeImage)) {
			throw new RuntimeException("Can not load multi image file: " + skinPath + File.separator + skinMBM);
		}
		imgMBM = (CompositeImage) ima;
		ima = null;

		BufferedReader inIndex = null;
		try {
			inIndex = new BufferedReader(new FileReader(indexPath));
			String str = inIndex.readLine();
			while (str != null) {
				str = str.trim();
				// Only lines ending in ".bmp" count. The line order gives the image's index in the
				// multi image, and names are stored without the extension, so "ok.bmp" is stored
				// as "ok".
				if (str.endsWith(".bmp")) {
					imgIndex.addElement(str.substring(0, str.length() - 4));
				}
				str = inIndex.readLine();
			}
			inIndex.close();

		} catch (Exception e) {
			// Any read failure becomes a RuntimeException that carries only the message.
			throw new RuntimeException(e.getMessage());
		}

		// check
		if (imgMBM.getImageCount() != imgIndex.size()) {
			// Each image in the multi image needs exactly one index line.
			throw new RuntimeException("Invalid image index file need size: " + imgMBM.getImageCount());
		}
	}
	
	/**
	 * Find Image in atlas.
	 * @param name the image name.
	 * @return the acquired image.
	 */
	
	protected Image findMultiImage(String name) {
		Image iIm = null;
		// Strips the last four characters, so "button.png" becomes "button". The name must be at
		// least four characters long.
		String newName = name.substring(0, name.length() - 4);
		int index = -1;
		int size = imgIndex.size();
		for (int i = 0; i < size; i++) {
			String temp = (String) imgIndex.elementAt(i);
			// Index entries are lowercased before the comparison but the name is not, so only an
			// all-lowercase name can match. When nothing matches, null is returned.
			if (temp.toLowerCase().equals(newName)) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			iIm = imgMBM.getImage(index);
		}
		return iIm;
	}
	
    static Class runEventClass;
    static Class vectorClass;
    static Class hashtableClass;
    static Class dataHasherClass;
    static Class propertyChangeEventClass;
    static Class queueClass;
    static Class rectangleClass;
    static Class insetsClass;
    static Class colorClass;
    static Class dimensionClass;
    static Class pointClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // The checked exception is turned into an Error so that this can be used inside the
            // static initializer expressions.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


}
