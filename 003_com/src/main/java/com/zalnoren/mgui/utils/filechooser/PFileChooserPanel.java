package com.zalnoren.mgui.utils.filechooser;

import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.ActionImpl;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.ItemSelectable;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.ObjectIcon;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.POptionPane;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.ItemEvent;
import com.zalnoren.mgui.event.ItemListener;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.TabLayout;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.menu.PPopupMenu;
import com.zalnoren.mgui.text.PTextField;
import com.zalnoren.mgui.utils.filechooser.impl.FileSorterImpl;
import com.zalnoren.mgui.utils.filechooser.impl.FileSystemImpl;

/**
 * PFileChooserPanel class represent a list of all files according to the
 * properties of the file list model.
 */

public class PFileChooserPanel extends PPanel implements ActionListener,
        ItemSelectable, ListSelectionListener, ChangeListener {

    /**
     * List component used to display the list of files and folders.
     */
    protected PList fileList;

    /**
     * Reference to the scroll pane object.
     */
    protected PScrollPane pane;


    /**
     * Link for the up button.
     */
    protected PButton upButton;

    /**
     * Link for the home button.
     */
    protected PButton homeButton;

    /**
     * Link fot the drive button.
     */
    protected PButton driveButton;
    
    /**
     * Refresh button.
     */
    protected PButton refreshButton;
    
    /**
     * The up arrow image.
     */
    protected Image upImage;

    /**
     * The home icon image.
     */
    protected Image homeImage;

    /**
     * The drive icon image.
     */
    protected Image driveImage;
    
    /**
     * The floppy icon image.
     */
    protected Image floppyImage;

    /**
     * The file icon image.
     */
    protected Image fileImage;
    
    /**
     * The closed folder image.
     */
    protected Image closedImage;
    
    /**
     * The opened folder image.
     */
    protected Image openedImage;
    
    /**
     * The refresh icon image.
     */
    protected Image refreshImage;
    
    /**
     * TextField component providing the current directory address
     */
    protected PTextField addressField;
    
    /**
     * TextField component providing the selected file
     */
    protected PTextField fileField;
    
    /**
     * TextField component providing the file filter
     */
    protected PTextField filterField;
    
    /**
     * Popup providing drives.
     */
    protected PPopupMenu drivePopup;
    
    /**
     * List providing drives.
     */
    protected PList driveList;    
    
    /**
     * Reference for up action. Linked with the up button.
     */
    protected Action upAction;
    
    /**
     * Reference for home action. Linked with the home button.
     */
    protected Action homeAction;
    
    /**
     * Reference for drive action. Linked with the drive button.
     */
    protected Action driveAction;
    
    /**
     * Reference for refresh action. Linked with the refresh button.
     */
    protected Action refreshAction;
    
        
    /**
     * File system used to resolve paths.
     */
    protected FileSystem fileSystem;

    /**
     * Sorting Algorithm used to sort files.
     */
    protected FileSorter fileSorter;

    /**
     * Filtering Algorithm used to filter files.
     */
    protected FileFilter fileFilter;

    /**
     * Current Directory determined by the path. It is set or changed by the
     * home, up andset current dir.
     */
    protected FileObject curDir;
    
    /**
     * Current list of drives.
     */
    protected DriveObject[] drives;
    
    /**
     * List of drive objects.
     */
    protected ObjectIcon[] driveObjects;    

    /**
     * String for all types of directories.
     */
    protected String dirType;

    /**
     * The file list type: {@link #FILE} or {@link #FOLDER}.
     */
    protected int fileType = 0;
    
    /**
     * Default file separator char.
     */
    protected String fileSep;
    
    /**
     * Last directory used.
     */
    public static String LAST_DIR;
    
    /**
     * Value for home directory.
     */
    public static String HOME_DIR;
    
    /**
     * Value for user directory.
     */
    public static String USER_DIR;
        
    /**
     * Drives  string.
     */
    public static final String DRIVES = "Drives";

    /**
     * A flag indicating the file type.
     */
    public static final int FILE = 0;

    /**
     * A flag indicating the folder type.
     */
    public static final int FOLDER = 1;
    
    /**
     * Action command string for the enter.
     */
    public static final String ENTER = "Enter";    

    /**
     * Action command string for the escape.
     */
    public static final String ESCAPE = "Escape";
    
    /**
     * Selected file.
     */
    protected String selectedFile;
    
    /**
     * Index of the last selected list entry.
     */
    protected int lastSelected = -1;
    
    /**
     * Event ID for Action event: user press 'Enter' key;
     */
    public static final int ENTER_ID = 20;
    
    /**
     * Event ID for Action event: user press 'Escape' key;
     */
    public static final int ESCAPE_ID = 21;    
    
    /**
     * The event listener list.
     */
    protected EventListenerList listenerList = new EventListenerList();
    
    boolean avoidSelection= false;
    boolean drivesLoaded = false;

    /**
     * Constructs a PFileChooserPanel.
     */
    public PFileChooserPanel () {
        this(null, null, 0);
    }
        
    /**
     * Constructs a PFileChooserPanel.
     *
     * @param fileSystem the file system representation
     * @param fileSorter the file sorter algorithm
     * @param fileType file type
     */
    public PFileChooserPanel (FileSystem fileSystem, FileSorter fileSorter, int fileType) {
        
        // The order of these calls matters. setFileType runs while curDir is still null, so its
        // reload returns at once, before the buttons and list it would touch exist. setFileSystem
        // then sets curDir, and init builds the components.
        setOpaque(true);
        setFileType(fileType);
        setFileSystem(fileSystem);
        setFileSorter(fileSorter);

        init();
        
        // This must follow init because setFileFilter writes to filterField. fileFilter is still
        // null here, so this call always passes the change check and produces the first directory
        // listing.
        setFileFilter(new FileFilter("All Files", "*"));
    }

    /**
     * Creates button with the specified action link.
     *
     * @param action the specified action link
     * @return the created button
     */
    protected PButton makeButton (Action action) {
        PButton button = new PButton();
        button.setLinkedAction(action);
        // Toolbar buttons do not take focus, so keyboard focus stays in the file list.
        button.setRequestFocusEnabled(false);
        button.setFocusPainted(false);
        return button;
    }

    /**
     * Returns the look and feel image for the specified key.
     *
     * @param imgKey key for the image
     * @return the image
     */
    protected Image prepareImage (String imgKey) {
        return LookAndFeel.getLFImage("PFileChooser", imgKey);
    }

    /**
     * Creates a panel with the specified layout manager and border.
     *
     * @param layoutManager layout manager
     * @param border border instance
     */
    protected PPanel makePanel (LayoutManager layoutManager, AbstractBorder border) {
        PPanel pan = new PPanel(layoutManager);
        pan.setBorder(border);
        return pan;
    }

    /**
     * Set the home directory.
     *
     * @param hd the home directory
     */
    public void setHomeDir (String hd) {
        // HOME_DIR is static, so this affects every panel. Null restores the file system's own
        // home directory.
        if (hd != null) {
            HOME_DIR = hd;
        } else {
            HOME_DIR = fileSystem.getHomeDirectory();
        }
    }
    
    /**
     * Sets the file filter. A null filter is ignored.
     *
     * @param filter the file filter
     */    
    public void setFileFilter(FileFilter filter) {
        // Setting the filter that is already in use does nothing. A new filter relists the current
        // directory unless drives are shown.
        if (filter != null && filter != fileFilter) {
            fileFilter = filter;
            filterField.setText(fileFilter.getDescription());
            if (LAST_DIR != DRIVES) {
                setCurrentDirectory(curDir);                
            }
        }
    }
           
    
    /**
     * Sets the current directory for file operation.
     *
     * @param dir FileObject dir
     */
    public void setCurrentDirectory(FileObject dir) {

        if ( dir == null ) return;
        
        // Any successful directory view re-enables Up. It is disabled only while the drive list is
        // shown.
        upButton.setEnabled(true);

        FileObject[] subFiles = null;        
        FileInfo[] files = null;
        ObjectIcon[] sortFlags = null;      
        
        try {
            if (fileType == FILE) {
                subFiles = dir.list(fileFilter);
            } else {
                subFiles = dir.listDirs();
            }
        } catch (FileChooserException fce) {
            POptionPane.showDialog((AbstractWindow) PGUIUtilities.getWindow(this), 2,
                         1,
                         "Error setting directory", fce.getMessage());
            
            // Remember the row selected before the failure. avoidSelection stops the reload below
            // from jumping to row 0, so the user's previous row can be restored afterwards.
            int selected = fileList.getSelectedIndex();
            
            avoidSelection = true;
            // Fall back to the last directory only when it is a real path that still exists and
            // is not the directory that just failed. Otherwise the drive list is shown.
            if (LAST_DIR != null && !LAST_DIR.equals(DRIVES) &&
                    !LAST_DIR.equals(dir.getPath()) &&
                    fileSystem.getFile(LAST_DIR).exists()) {
                // read the old directory
                setCurrentDirectory(curDir);
            } else {
                // read the drives
                listDrives();
            }  
            avoidSelection = false;
            if (selected != -1) {
                fileList.setSelectedIndex(selected);
                fileList.scrollRowToVisible(selected);
            }
            return;
        }            
        
        if (subFiles != null) {
            int length = subFiles.length;
                                                            
            files = new FileInfo[length]; 
            for (int i = 0; i < length; i++) {
                FileObject file = subFiles[i];
                
                String name = file.getName();                        
                // Size and modification time are not read here. Both are passed to FileInfo as
                // zero; only the name and the directory flag come from the file.
                long sizeFile = 0;
                boolean isDirectory;
                
                isDirectory = file.isDirectory();
                
                files[i] = new FileInfo(file, name, sizeFile,
                        isDirectory, 0L);            
            }            

            if (fileSorter != null) {
                fileSorter.sort(files);
            }

            sortFlags = new ObjectIcon[length];
            for (int i = 0; i < length; i++)
                sortFlags[i] = new ObjectIcon(files[i].file,
                        (files[i].isDirectory?closedImage: fileImage));
        }
        
        // When the listing returns null, sortFlags stays null and the list receives null instead
        // of an empty array.
        fileList.setListData(sortFlags);
        
        // The first row is selected only for a non-empty listing, and never while avoidSelection
        // is set. This lets upDir and the error path choose the row themselves.
        if (sortFlags != null && sortFlags.length > 0 && !avoidSelection) {
            fileList.setSelectedIndex(0);
            fileList.scrollRowToVisible(0);
        }
                        
        addressField.setText(dir.getPath());
        
        // curDir and LAST_DIR are assigned only after listing succeeds. On a listing error, curDir
        // therefore still names the previously shown directory, which the recovery branch above
        // reloads.
        curDir = dir;
        LAST_DIR = curDir.getPath();
    }
    
    /**
     * Initializes this panel.
     */
    protected void init() {
        fileImage = prepareImage("File icon");
        closedImage = prepareImage("Closed icon");
        openedImage = prepareImage("Opened icon");
        upImage = prepareImage("Up icon");
        homeImage = prepareImage("Home icon");
        refreshImage = prepareImage("Refresh icon");
        driveImage = prepareImage("Drive icon");
        floppyImage = prepareImage("Floppy icon");
        
        // The actions have empty labels, so the buttons show only their icons.
        upAction = new ActionImpl("", upImage);        
        homeAction = new ActionImpl("", homeImage);        
        driveAction = new ActionImpl("", driveImage);
        refreshAction = new ActionImpl("", refreshImage);
        
        upAction.addActionListener(this);
        homeAction.addActionListener(this);
        driveAction.addActionListener(this);
        refreshAction.addActionListener(this);
        
        upButton = makeButton(upAction);
        homeButton = makeButton(homeAction);
        driveButton = makeButton(driveAction);
        refreshButton = makeButton(refreshAction);
        
        fileList = new PList(); 
        fileList.setDefaultIcon(fileImage);
        fileList.setMaintainSelection(true);
        fileList.setSelectionMode(0);                
        fileList.addListSelectionListener(this);
        fileList.setPreferredScrollableViewportSize(
                Dimension.getDimension(90, 114));
        
        pane = new PScrollPane(fileList);            
        
        PLabel filterLabel = new PLabel("Filter: ");
        PLabel fileLabel = new PLabel("File: ");
        PLabel addressLabel = new PLabel("Contents:");
        PComponent imageLabel = new PLabel(openedImage);
        imageLabel.setBorder(new EmptyBorder(0,0,0,1));
        
        filterField = new PTextField (15);
        filterField.setEditable(false);
        filterField.setRequestFocusEnabled(false);
        
        addressField = new PTextField (12);
        addressField.setEditable(false);
        
        fileField = new PTextField (16);
        // Enter and Escape in the file field arrive in actionPerformed as ACTION_ENTER and
        // ACTION_ESCAPE.
        fileField.setCapturesEnter(true);
        fileField.setCapturesEscape(true);
        fileField.addActionListener(this);
        fileField.addChangeListener(this);
        
        PComponent buttonPanel = makePanel(new TabLayout(2, 0, 0),
                new EmptyBorder(1,1,1,1));
        PComponent addressPanel = makePanel(new BorderLayout(),
                new EmptyBorder(1,1,1,1));
        PComponent filterPanel = makePanel(new BorderLayout(),
                new EmptyBorder(1,1,1,1));
        PComponent infoPanel = makePanel(new TabLayout(1),
                new EmptyBorder(1,1,1,1));        
        PComponent filePanel = makePanel(new BorderLayout(),
                new EmptyBorder(1,1,1,1));        
        
        setBorder(new EmptyBorder (2,2,2,2));

        buttonPanel.add(upButton);  
        buttonPanel.add(homeButton);  
        buttonPanel.add(driveButton);
        buttonPanel.add(refreshButton);

        addressPanel.add(imageLabel, "West");
        addressPanel.add(addressField, "Center");
        addressPanel.add(buttonPanel, "East");
        addressPanel.add(addressLabel, "South");
        
        filterPanel.add(filterLabel, "West");
        filterPanel.add(filterField, "Center");
        
        filePanel.add(fileLabel, "West");
        filePanel.add(fileField, "Center");
                
        infoPanel.add(filePanel);        
        infoPanel.add(filterPanel);

        add(addressPanel, "North");
        add(pane, "Center");            
        add(infoPanel, "South");
        
        fileList.addActionListener(this);
        fileList.setFireFlags(PList.FIRE_PRESSED);
                
        // backspace goes up one directory
        fileList.registerKeyboardAction(upAction, KeyStroke.getKeyStroke(8, 0), PComponent.WHEN_FOCUSED);
    }

    /**
     * Adds the notification object to this component.  
     */
    public void addNotify() {
        super.addNotify();
        if (fileList != null) {
                // Focus goes to the list as soon as the panel is shown, so Enter and Backspace
                // work without a click first.
                fileList.requestFocus();
        }
    }
    
    /**
     * Sets the file system used for this file chooser panel. If the file
     * system is not set or it is null the default one will be used.
     *
     * @param fileObjectResolver the file system representation
     */
    public void setFileSystem(FileSystem fileObjectResolver) {
        if (fileObjectResolver == null) {
            fileObjectResolver = new FileSystemImpl();
        }
        
        fileSystem = fileObjectResolver;
        // Forces the drive popup to reload its list the next time it is shown.
        drivesLoaded = false;
        drives = null;
        driveObjects = null;
        // These static values are shared by all panels. Setting a file system on any panel resets
        // them, and LAST_DIR returns to the user directory.
        HOME_DIR = fileSystem.getHomeDirectory();
        USER_DIR = fileSystem.getUserDirectory();
        
        LAST_DIR = USER_DIR;
        
        curDir = fileSystem.getFile(LAST_DIR);                
        
        fileSep = fileSystem.getFileSeparator();
    }
    
    /**
     * Sets the file sorter. If the sorter is not set or it is null the default
     * one will be used.
     *
     * @param fileSorter file sorter algorithm that will be used to sort files
     */
    public void setFileSorter(FileSorter fileSorter) {
        if (fileSorter == null) {
            fileSorter = new FileSorterImpl();
        }
        this.fileSorter = fileSorter;

    }
    
    /**
     * Called by the system when a key/button action is performed from source.
     *
     * @param event an action event object
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        String cmd = event.getActionCommand();

        if (source == fileList) {
            if (cmd.equals("PList.Enter")) {
                Object[] fileEntries = fileList.getSelectedValues();
                if (fileEntries != null) {
                    // Enter acts only when exactly one entry is selected.
                    if (fileEntries.length != 1) {
                        return;
                    }
                    
                    Object fileEntry = ((ObjectIcon) fileEntries[0]).getObject();
                    
                    FileObject file;
                    // Drive entries are resolved to a file through their name.
                    if (fileEntry instanceof DriveObject) {
                        file = fileSystem.getFile(((DriveObject) fileEntry).getName());
                    } else  {
                        file = (FileObject) fileEntry;
                    }                    
                    
                    if (file.isDirectory()) {
                        setCurrentDirectory(file);
                    } else {
                        // Enter on a file, not a directory, is passed on to this panel's action
                        // listeners as ENTER with id ENTER_ID.
                        fireActionEvent (new ActionEvent(this, 
                                ActionEvent.ACTION_PERFORMED, ENTER ,
                                ENTER_ID, 0));
                    }
                }
            } else if (cmd.equals("PList.Escape")) {
                fireActionEvent (new ActionEvent(this, 
                        ActionEvent.ACTION_PERFORMED, ESCAPE ,
                        ESCAPE_ID, 0));                
            }
        } else if ( source == upAction ) {
            // The Up action is also bound to Backspace on the list. Because of this check, it does
            // nothing while the button is disabled at drive level.
            if (upButton.isEnabled())
                upDir();
        } else if ( source == homeAction ) {
            goHome();
        } else if (source == refreshAction) {
            refresh();
        } else if ( source == fileField ) {
            if (cmd.equals("ACTION_ENTER")) {
                analyzePath(fileField.getText());
            } else if (cmd.equals("ACTION_ESCAPE")) {                                    
                // Escape in the file field restores the name of the selected entry. Drives give
                // their name only in FOLDER mode, and directories give an empty field.
                ObjectIcon selObject = (ObjectIcon) fileList.getSelectedValue();
                if (selObject != null) {
                    Object object = selObject.getObject();
                    String name = "";
                    if (fileType == FOLDER && object instanceof DriveObject) {
                        name = ((DriveObject) object).getName();
                    } else if (object instanceof FileObject) {
                        FileObject file = (FileObject) object;
                        name = file.isFile()? file.getName() : "";
                    }
                    fileField.setText(name);
                }
            }
        } else if ( source == driveAction ) {
            showDrivePopup();
        } else if (source == driveList) {
            int index = driveList.getSelectedIndex();
            // The index is checked against drives before use. The popup closes only for a valid
            // index, and a drive that does not exist is not opened.
            if (index >= 0 && index < drives.length) {
                FileObject file = fileSystem.getFile(drives[index].getName());
                if (file.exists()) {
                    setCurrentDirectory(file);
                }
                drivePopup.hidePopup();
            }
        }
    }

    /**
     * Resolves the typed path: opens it if it is a directory, otherwise
     * selects it as the chosen file.
     *
     * @param path the file path
     */
    protected void analyzePath (String path) {
        String fullPath;
        int index = path.indexOf(fileSep);
        
        // Both separator styles are accepted after "..", whatever fileSep is. substring(2) keeps
        // the separator, so parent "/home" and input "../x" give "/home/x". Only the first ".." is
        // resolved against the parent.
        if (path.startsWith("../") || path.startsWith("..\\")) {
            String parentDir = curDir.getParent();
            if (parentDir == null) {
                upDir();  
                return;
            }
            
            StringBuffer buf = new StringBuffer(parentDir);                                    
            buf.append(path.substring(2));
            fullPath = buf.toString();
        } else if (index != -1 || path.endsWith(":") || DRIVES.equals(LAST_DIR)) {
            fullPath = path;
        } else {
            StringBuffer buf = new StringBuffer();           
            // A bare name is resolved against LAST_DIR. For example, LAST_DIR "/tmp" with
            // separator "/" and input "a.txt" gives "/tmp/a.txt".
            buf.append(LAST_DIR).append(fileSep).append(path);
            fullPath = buf.toString();
        }
        FileObject f = fileSystem.getFile(fullPath);
        
        // The field is cleared whether or not the path is a directory.
        fileField.setText(""); 
        if (f.exists() && f.isDirectory()) {
            setCurrentDirectory(f);                                    
        } else {
            // Listeners receive the item event carrying the file before the Enter action event.
            // The file need not exist.
            selectedFile = f.getPath();
            
            fireItemEvent(new ItemEvent(
                    this, 1, f, ItemEvent.SELECTED));
            
            fireActionEvent (new ActionEvent(this, 
                ActionEvent.ACTION_PERFORMED, ENTER ,
                ENTER_ID, 0));
        }        
    }
    
    /**
     * Sets the  parent directory to current directory.
     */
    protected void upDir () {
        // At the top of a path the parent may be null or missing. In that case the drive list is
        // shown and Up is disabled until a directory is opened again.
        FileObject parent = fileSystem.getFile(curDir.getParent());
        
        String text;
        if (parent != null && parent.exists()) {
            // After moving up, the directory just left is preselected by name in the parent
            // listing.
            text = curDir.getName();
            avoidSelection = true;
            setCurrentDirectory(parent);
            avoidSelection = false;
        } else {
            String path = curDir.getPath();

            avoidSelection = true;
            listDrives();
            avoidSelection = false;
            
            upButton.setEnabled(false);
            
            int index = path.indexOf(fileSep);
            // At drive level, the drive prefix is selected instead. For example, path "C:\dir"
            // with separator "\" gives "C:\", which is then matched against drive names ignoring
            // case. A path without a separator gives null, and no row is selected.
            text = index != -1?path.substring(0, index + 1) : null;
        }
        
        ListModel model = fileList.getModel();
        int length = model.size();
            
        for (int i = 0; i < length; i++) {
            ObjectIcon elem = (ObjectIcon) model.elementAt(i);
            Object object = elem.getObject();
            String fileName;
            if (object instanceof DriveObject) {
                fileName = ((DriveObject) object).getName();
            } else {
                fileName = ((FileObject) object).getName();
            }
            
            if (fileName.equalsIgnoreCase(text)) {
                fileList.setSelectedIndex(i);
                fileList.scrollRowToVisible(i);
                break;
            }            
        }
    }

    /**
     * Called when the user clicks the Home button.
     */
    protected void goHome () {
        // A home directory that does not exist is ignored and the view stays as it is.
        FileObject dir = fileSystem.getFile(HOME_DIR);
        if (dir != null && dir.exists()) {
            setCurrentDirectory(dir);
        }
    }           

    /**
     * Shows the popup listing the system drives and selects the current one.
     */
    protected void showDrivePopup() {
        // The popup and its list are created once and reused.
        if (drivePopup == null) {
            drivePopup = new PPopupMenu();
            driveList = drivePopup.getList();
            driveList.addActionListener(this);
            driveList.setFireFlags(PList.FIRE_PRESSED);
        }
        
        // Drives are loaded into the popup once. refresh and setFileSystem clear drivesLoaded so
        // the next popup reloads them.
        if (!drivesLoaded) {
            if (drives == null) {
                drives = fileSystem.getSystemDrives();
            }
            
            driveList.setListData(drives);
            drivesLoaded = true;
        }
        drivePopup.showPopup(driveButton, 0,driveButton.getHeight());
        
        // The current drive is the prefix of LAST_DIR up to and including the first separator. It
        // is preselected in the popup when it matches a drive name, ignoring case.
        int index = LAST_DIR.indexOf(fileSep);
        if (index != -1) {
            String currentDrive = LAST_DIR.substring(0, index + 1);
            int count = drives.length;
            for (int i = 0; i < count; i++) {
                if (currentDrive.equalsIgnoreCase(drives[i].getName())) {
                    driveList.setSelectedIndex(i);
                    driveList.scrollRowToVisible(i);
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the appropriate file type which can be shown in file chooser.
     * 
     * @param fType file type {@link #FILE} or{@link #FOLDER}
     */
    public void setFileType(int fType) {
             
        // Any value other than FILE or FOLDER is treated as FILE.
        if (fType != FILE && fType != FOLDER) {
            fType = FILE;
        } 
        
        fileType = fType;        
        
        // The current directory is reloaded so that the new type takes effect, unless the drive
        // list is showing.
        if (LAST_DIR != DRIVES) { 
        // reload the current directory
            setCurrentDirectory(curDir);
        }
    }
    
    /**
     * Called whenever the user changes the selection.
     */
    public void valueChanged(ListSelectionEvent event) {
        int index = fileList.getSelectedIndex();        
        FileObject file = null;
        ItemEvent item;
        ListModel model = fileList.getModel();
        if (index != -1) {
            Object fileEntry = ((ObjectIcon) model.elementAt(index)).getObject();
            if (fileEntry instanceof DriveObject) {
                DriveObject entry = (DriveObject) fileEntry;
                // Only drive entries of type 2 are turned into a file. Any other drive entry is
                // reported as no selection.
                if ( entry.getType() == DriveObject.NON_REMOVABLE) {
                    file = fileSystem.getFile(entry.getName());                    
                }
            } else {
                file = (FileObject) fileEntry;
            }
            
            // Plain files are always valid selections. Directories, and drives resolved to a file,
            // are valid only in FOLDER mode.
            boolean valid = (file != null) &&  
                    ((file.isFile()) || (fileType == FOLDER)); 
                                                        
            fileField.setText(valid? file.getName() : "");
            
            selectedFile = valid ? file.getPath() : null;
            
            item = new ItemEvent(this, 1, 
                    valid ? file : null, ItemEvent.SELECTED);            
        } else {
            item = new ItemEvent(this, 1, null, ItemEvent.SELECTED);
        }
        fireItemEvent(item);
        // lastSelected is written after the field text is set and listeners are notified;
        // stateChanged compares against it.
        lastSelected = index;
    }        
        

    /**
     * Returns an array containing only the currently selected objects,
     * if any
     */
    public Object[] getSelectedObjects () {
        ObjectIcon flag = (ObjectIcon) fileList.getSelectedValue();
        // Returns null when nothing is selected. Otherwise it returns a one-element array, whose
        // element stays null if the entry is neither a file nor a drive.
        FileObject[] result = null;
        if (flag != null) {
            result = new FileObject[1];
            Object obj = flag.getObject();
            if (obj instanceof FileObject) {
                result[0] =(FileObject) obj;
            } else if (obj instanceof DriveObject) {
                result[0] = fileSystem.getFile( ((DriveObject) obj).getName());
            }
        }
        return result;
    }

    /**
     * Adds an item listener.
     *
     * @param l the item listener
     * @see #removeItemListener
     */
    public void addItemListener(ItemListener l) {
        // The listener class is looked up on first use and cached in a static field.
        listenerList.add(itemListenerClass == null ? (itemListenerClass = classForName("com.zalnoren.mgui.event.ItemListener"))
                : itemListenerClass, l);
    }

    /**
     * Removes an item listener.
     *
     * @param l the item listener
     * @see #addItemListener
     */
    public void removeItemListener(ItemListener l) {
        listenerList.remove(itemListenerClass == null ? (itemListenerClass = classForName("com.zalnoren.mgui.event.ItemListener"))
                : itemListenerClass, l);
    }
    
    /**
     * Adds an action listener.
     *
     * @param l the action listener
     * @see #removeActionListener
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(actionListenerClass == null ? (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener"))
                : actionListenerClass, l);
    }

    /**
     * Removes an action listener.
     *
     * @param l the action listener
     * @see #addActionListener
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(actionListenerClass == null ? (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener"))
                : actionListenerClass, l);
    }
    
    /**
     * Fire items events to the corresponding listeners.
     *
     * @param e the event
     */
    protected void fireItemEvent(ItemEvent e) {
        Object[] listeners = listenerList.getListenerList();
        // The list stores class and listener pairs. Walking it backwards from the last pair
        // notifies the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] != null &&
                    listeners[i] == (itemListenerClass == null ? 
                            (itemListenerClass = classForName("com.zalnoren.mgui.event.ItemListener"))
                            : itemListenerClass)) {
                // An exception from one listener is caught, and logged only in debug mode, so the
                // remaining listeners are still notified.
                try {
                    ((ItemListener) listeners[i + 1]).itemStateChanged(e);
                } catch (Throwable t) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", t);
                    }
                }
            }
        }
    }

    /**
     * Fires action events to the corresponding listeners.
     * 
     * @param e the event
     */
    protected void fireActionEvent(ActionEvent e) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] != null &&
                    listeners[i] == (actionListenerClass == null ? 
                            (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener"))
                            : actionListenerClass)) { 
                try {
                    ((ActionListener) listeners[i + 1]).actionPerformed(e);
                } catch (Throwable t) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", t);
                    }
                }
            }
        }        
    }    

    /**
     * Sets the initial directory, represented by the given path string.
     * The {@link #DRIVES} string lists the system drives.
     *
     * @param path the path of the initial directory of this
     * file system panel
     */
    public void setInitialDirectory(String path) {
        // The DRIVES string shows the drive list. Any other value, including null, is resolved
        // through the file system.
        if ( (path != null) && path.equals( DRIVES ) ) {
            listDrives();
        } else {
            setCurrentDirectory(fileSystem.getFile(path));
        }
    }

    /**
     * Returns the selected file.
     *
     * @return the selected file
     */
    public String getSelectedFile() {
        return selectedFile;
    }
    
    /**
     * Shows the system drives in the file list.
     */
    protected void listDrives() {
        // The drive icons are built once and cached. refresh clears driveObjects to force a
        // rebuild from a fresh drive query.
        if (driveObjects == null) {
            if (drives == null) {
                drives = fileSystem.getSystemDrives();
            }

            int length = drives.length;

            driveObjects = new ObjectIcon[length];
            for (int i = 0; i < length; i++) {
                // Drives of type 1 get the floppy icon; all others get the drive icon.
                driveObjects[i] = new ObjectIcon(drives[i], 
                        drives[i].getType() == DriveObject.REMOVABLE?floppyImage :  driveImage);
            }            
        }
        fileList.setListData(driveObjects);
        upButton.setEnabled(false);
        
        addressField.setText(DRIVES);
        // LAST_DIR equal to DRIVES marks the drive view. setFileFilter, setFileType and refresh
        // check it so they do not reload curDir over the drive list. curDir itself is left
        // unchanged.
        LAST_DIR = DRIVES;
        
        if (!avoidSelection && driveObjects != null) {        
            fileList.setSelectedIndex(0);
            fileList.scrollRowToVisible(0);
        }
    }

    /**
     * Invoked when the target of the listener has changed its state.   
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == fileField) {
            int index = fileList.getSelectedIndex();
            // Text is taken as a typed path only while the list selection is the one valueChanged
            // last reported. valueChanged updates lastSelected as its final step.
            if (lastSelected == index) {
                String text = fileField.getText();
                int tokenIndex = text.indexOf(fileSep);
                
                String fullPath;
                // Path resolution follows the same three cases as analyzePath.
                if (text.startsWith("../") || text.startsWith("..\\")) {
                    String parentDir = curDir.getParent();
                    if (parentDir == null) {
                        // When curDir has no parent, the input is ignored and no item event is
                        // fired.
                        return;
                    }
                    
                    StringBuffer buf = new StringBuffer(parentDir);                                    
                    buf.append(text.substring(2));
                    fullPath = buf.toString();
                } else if (tokenIndex != -1 || text.endsWith(":") || DRIVES.equals(LAST_DIR)) {
                    fullPath = text;
                } else {
                    StringBuffer buf = new StringBuffer();
                    buf.append(LAST_DIR).append(fileSep).append(text);
                    fullPath = buf.toString();
                }
                // Empty text clears the selection and fires an item event with a null item.
                FileObject file = text.length() == 0 ? null : fileSystem.getFile(fullPath);
                
                selectedFile = file != null ? file.getPath() : null;
                fireItemEvent(new ItemEvent(this, 1, file, ItemEvent.SELECTED));
            }
        }
    }    

    /**
     * Refresh the files and drivers.
     */
    protected void refresh() {
        if (LAST_DIR.equals(DRIVES)) {
            // In the drive view, refresh re-queries the drives and clears both caches, so the list
            // and the popup are rebuilt.
            drives = fileSystem.getSystemDrives();
            driveObjects = null;
            drivesLoaded = false;
            listDrives();
        } else {
            setCurrentDirectory(curDir);
        }
        
    }
    
    /**
     * Returns the used file list.
     * 
     * @return the list used to display the list of files and folders.
     */
    public PList getFileList() {
        return fileList;
    }
    
    
    static Class itemListenerClass;
    static Class actionListenerClass;
    static Class classForName(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException cnfe){
            // A missing listener class is reported as an Error, so callers need not handle a
            // checked exception.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }    
}
