package com.zennotec.ipp.impl.sonos;

import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.impl.core.dialogs.ListObjectsDialog;
import com.zennotec.ipp.sonos.Messages;
import com.zennotec.ipp.sonos.RoomData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This dialog is displayed whenever user opens the configuration dialog of Sonos Plugin
 * and clicks on the search button.
 * The dialog presents a list of room's ip addresses and its names in a {@link CCombo} box.
 * Whenever the dialog is open, it automatically searches the Sonos System for its Sonos ZonePlayer.
 */
public class SonosDialog extends ListObjectsDialog {

   /**
    * Application, on which this dialog is shown.
    */
   private Sonos app;

   /**
    * A map of combo boxes per ip address.<br>
    * The ipp property name is equals ip address in this case.
    * The value is a {@link CCombo}.
    */
   private Map<String, CCombo> combos = new HashMap<String, CCombo>();

   /**
    * Constructs the SonosDialog.
    * @param shell parents {@link Shell}
    * @param title dialog title
    * @param app corresponding Sonos
    * @param helpId help id
    */
   public SonosDialog(Shell shell, String title, Sonos app, String helpId) {
      super(shell, title, false, helpId);
      this.app = app;
   }

   /* (non-Javadoc)
    * @see com.zennotec.ipp.impl.core.dialogs.ListObjectsDialog#initContent(org.eclipse.swt.widgets.Composite)
    */
   protected void initContent(Composite parent) {
      Composite tableComposite = new Composite(parent, SWT.NONE);
      GridLayout gl = new GridLayout(1, false);
      gl.marginHeight = 0;
      gl.marginRight = 16;
      gl.marginLeft = 0;
      gl.marginWidth = 0;
      gl.verticalSpacing = 0;
      gl.horizontalSpacing = 0;
      tableComposite.setLayout(gl);
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      tableComposite.setLayoutData(gd);
      table = new Table(tableComposite, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
      GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
      data.heightHint = 130;
      data.widthHint = 400;
      table.setLayoutData(data);
      table.setLinesVisible(true);
      table.setHeaderVisible(true);

      TableColumn addressColumn = new TableColumn(table, SWT.NONE);
      addressColumn.setText(Messages.getString("search.column.address")); //$NON-NLS-1$
      addressColumn.setResizable(false);
      addressColumn.setMoveable(false);

      TableColumn comboColumn = new TableColumn(table, SWT.NONE);
      comboColumn.setText(Messages.getString("search.column.choose")); //$NON-NLS-1$
      comboColumn.setResizable(false);
      comboColumn.setMoveable(false);

      this.initTable();

      //calculate ideal widths
      addressColumn.pack();
      // The address column is fixed at 100 pixels. The combo column gets the rest of the client
      // area, so its width must be set after the shell is sized to 550.
      addressColumn.setWidth(100);
      // a column that is still without width when the shell is packed stays hidden
      comboColumn.pack();
      shell.pack();
      shell.setSize(550, shell.getBounds().height);
      comboColumn.setWidth(table.getClientArea().width - addressColumn.getWidth());
   }

   /**
    * Packs the shell and sets its width to 550 pixels.
    */
   protected void resizeShell() {
      shell.pack();
      shell.setSize(550, shell.getBounds().height);
   }

   /* (non-Javadoc)
    * @see com.zennotec.ipp.impl.core.dialogs.ListObjectsDialog#initTable()
    */
   protected void initTable() {
      super.initTable();
      // Cleared so a rebuilt table keeps no combos for ips that are no longer listed.
      combos.clear();
      initRooms();
   }

   /**
    * Initilializes the table.
    * Adds all rooms found in the Sonos System (which is triggered) and its current name.
    * For each room a {@link CCombo} is created. 
    * These comboboxes offer names of all rooms choosable by user.
    */
   private void initRooms() {
      Map<Integer, RoomData> roomConfigs = app.getRoomConfigurations();
      SonosTracker tracker = Activator.getDefault().getSonosTracker();
      if (tracker != null) {
         List<String> rooms = tracker.getCoordinators();
         List<String> values = new LinkedList<String>();
         // The row count is the larger of the two sizes, so every stored room stays selectable
         // even when its player was not found. With 2 coordinators and 3 stored rooms, the items
         // cover rooms 1 to 3.
         for (int i = 0; i < rooms.size() || i < roomConfigs.size(); i++) {
            PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get("CP-SONOS.ROOM" + //$NON-NLS-1$
                  (i + 1) + "." + "NAME"); //$NON-NLS-1$ //$NON-NLS-2$
            String name = (String) pd.getCurrentValue(app);
            // A stored name overrides the property value. Keys without a stored room keep the
            // property value.
            RoomData stored = roomConfigs.get(Integer.valueOf(i + 1));
            if (stored != null) {
               name = stored.name;
            }
            values.add(generateComboItem(i + 1, name));
         }
         String[] comboValues = values.toArray(new String[] {});
         for (String ip : rooms) {
            // 0 means the ip has no stored room. initCombo then selects -1, leaving the combo
            // empty, and okPressed skips it.
            int roomIndex = 0;
            for (Integer index : roomConfigs.keySet()) {
               RoomData data = roomConfigs.get(index);
               if (data.ip.equals(ip)) {
                  roomIndex = index.intValue();
                  break;
               }
            }
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, ip);
            initCombo(item, ip, roomIndex, comboValues);
         }
      }
   }

   /**
    * Creates a {@link CCombo} for a found room.
    * Each room will be displayed with a name and the room's number.
    * <p>The {@link CCombo} is adjusted to the right row in the table.
    * <p>The current selected item will be the current room name.
    * <p>It contains all items named as "&lt;prefix&gt; &lt;index&gt; - &lt;current name of room&gt;" and is added to {@link #combos}.
    * @param item the current row of the table
    * @param ip the ip address of the room
    * @param index the index of the room configured for this ip address, 0 if none
    * @param comboValues the items of the combo
    */
   private void initCombo(TableItem item, String ip, int index, String[] comboValues) {
      TableEditor editor = new TableEditor(table);
      CCombo combo = new CCombo(table, SWT.READ_ONLY | SWT.DROP_DOWN);
      combo.setItems(comboValues);
      // Item i of comboValues stands for room i + 1, so room 2 selects item 1.
      combo.select(index - 1);
      // Keyed by ip, so a repeated ip replaces the earlier entry and only the last combo for it is
      // saved.
      combos.put(ip, combo);
      editor.grabHorizontal = true;
      editor.setEditor(combo, item, 1);
   }

   /**
    * Saves the data offered by user into the {@link #app ipp application}.
    * <p>Inits a map with correspondence between ip adresses and room indices in the Sonos System.
    * <p>It is possible, that one index is double. In this case an error massage is shown to user,
    * the data is not saved.
    */
   protected void okPressed() {
      // Starts from the stored configurations, so rooms nobody selected keep their previous entry;
      // a room whose ip is assigned to another room keeps its name with an empty address.
      Map<Integer, RoomData> toStore = app.getRoomConfigurations();
      List<Integer> selectedRooms = new LinkedList<Integer>();
      Set<String> ips = combos.keySet();
      for (String ip : ips) {
         CCombo combo = combos.get(ip);
         int selection = combo.getSelectionIndex();
         if (selection == -1) {
            continue;
         }
         // Two ips mapped to the same room show an error. The dialog stays open and
         // setRoomConfigurations is not called.
         if (selectedRooms.contains(Integer.valueOf(selection))) {
            MessageDialog.openErrorDialog(this.getParent(), Messages.getString("error.dialog.title.overwritten"), //$NON-NLS-1$
                  Messages.getString("error.dialog.msg.overwritten")); //$NON-NLS-1$
            return;
         }
         selectedRooms.add(Integer.valueOf(selection));
         String selectionText = combo.getItem(selection);
         RoomData data = new RoomData();
         data.ip = ip;
         data.name = parseRoomName(selection + 1, selectionText);
         for (RoomData stored : toStore.values()) {
            if (ip.equals(stored.ip)) {
               stored.ip = ""; //$NON-NLS-1$
            }
         }
         // Selection s is stored as room s + 1, so item 0 becomes key 1.
         toStore.put(Integer.valueOf(selection + 1), data);
      }
      app.setRoomConfigurations(toStore);
      super.okPressed();
   }

   /**
    * Generates a new name for a found room. 
    * The name is build of a localized prefix String, the corresponding index and the current name of the room.
    * @see #parseRoomName(int, String)
    */
   private static String generateComboItem(int index, String name) {
      // This format must stay in step with parseRoomName, which strips the same prefix. Index 2
      // and name "Kitchen" give "<prefix> 2 - Kitchen".
      return Messages.getString("search.room.prefix") + " " + index + " - " + name; //$NON-NLS-1$
   }

   /**
    * Extracts the actual room name.
    * @param index the current room index
    * @param comboText the displayed text of the internal {@link CCombo}.
    * @return actual room name
    * @see {@link #generateComboItem(int, String)}
    */
   private static String parseRoomName(int index, String comboText) {
      String preffix = Messages.getString("search.room.prefix") + " " + index + " - "; //$NON-NLS-1$
      // index must be the one used to build comboText. "<prefix> 2 - Kitchen" with index 2 yields
      // "Kitchen".
      return comboText.substring(preffix.length());
   }

}
