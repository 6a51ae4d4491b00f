/*
 * Validates a project's panels and everything beneath them, collecting findings as
 * ConsistencyCheckError entries in one static Vector. checkProject walks the panels of every
 * level, while checkPanel, checkPanel() and checkCurrentView narrow the scope to one panel or to
 * the editor's current object. Each of these empties the shared list first and returns that same
 * Vector. Most routes end in checkPanel0, which descends through containers, screens, operations
 * and applications, then checks scene references, scene nesting depth and the panel's system,
 * network and EIB properties. getDataPointsCount reruns the full project walk with time stamping
 * switched off, only to count visible data points.
 */
package com.zennotec.ipp.core.util;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.IPAddress;
import com.zennotec.cp.sys.utils.Netmask;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.util.CoreUtils;

import java.text.ParseException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Control;

public class ConsistencyChecker {

  /**
   * Shared result list. The check entry points empty it and return this same instance, so a Vector
   * returned earlier is overwritten by the next check. checkScenes and checkInnerScenesLevel
   * append to it without clearing it first.
   */
  private static Vector<ConsistencyCheckError> errors =
    new Vector<ConsistencyCheckError>();

  /**
   * Incremented in checkObject once for each visible data point. Only getDataPointsCount resets
   * it, so other checks keep adding to the last value.
   */
  private static int dataPointsCount = 0;

  /**
   * Read by checkProject to decide whether to store the current time as the project's last check.
   */
  private static boolean updateProjectLastConsistencyCheck = true; /* false while the check
    only counts data points */

  private static volatile int internalRtcFound = -1;

  /**
   * Resets the counter, switches time stamping off and runs the full project walk so that
   * checkObject counts visible data points. It then restores the flag and returns the count. Both
   * this method and checkProject are synchronized on the class, so checkProject cannot run in
   * between.
   */
  public static synchronized int getDataPointsCount() {
    dataPointsCount = 0;
    updateProjectLastConsistencyCheck = false;
    // The returned error list is ignored here; the call also clears and refills the shared list.
    checkProject();
    updateProjectLastConsistencyCheck = true;
    return dataPointsCount;
  }

  /**
   * Property key for user notes. On the project it is suffixed with an index; on objects it is
   * used as is. Any non-empty value produces a "note exists" entry with the flag false.
   */
  public static final String MY_NOTES = "my notes constant";

  /** Checks full project */
  public static synchronized Vector<ConsistencyCheckError> checkProject() {
    errors.removeAllElements();
    Project active = Project.getActiveProject();
    // Project notes are stored under MY_NOTES plus an index. Indices from 0 up to the project's
    // property count are probed, and each non-empty note adds one entry attributed to the project.
    if (active.getIppProperties() != null) {
      for (int i = 0; i <= active.getIppProperties().size(); i++) {
        if (active.getIppProperty(MY_NOTES + i) != null
          && !"".equals(active.getIppProperty(MY_NOTES + i))) {
          errors.add(new ConsistencyCheckError(
            Messages.getString("consistency.check.error.note.exists"),
            active, false));
        }
      }
    }
    // Panels are checked level by level. A panel that throws a runtime exception is logged inside
    // checkPanel0, so the other panels are still checked.
    Vector<String> levels = active.getLevels();
    if (levels != null) {
      for (int i = 0; i < levels.size(); i++) {
        Vector<IPanel> panels = active.getPanels(levels.elementAt(i));
        if (panels != null) {
          for (int j = 0; j < panels.size(); j++) {
            checkPanel0(panels.elementAt(j));
          }
        }
      }
    }
    // Skipped while getDataPointsCount is counting, so counting does not change the project's
    // last-check time.
    if (updateProjectLastConsistencyCheck) {
      Project.getActiveProject().setLastConsistencyCheck(
        System.currentTimeMillis());
    }
    // Added after all panel checks, flagged false, and attributed to the project.
    if (Project.getActiveProject().hasCreatedGroupAddresses()) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.created.groupaddress"),
        active, false));
    }
    return errors;
  }

  /** Checks the given panel */
  public static Vector<ConsistencyCheckError> checkPanel(IPanel panel) {
    // Unlike checkProject, this is not synchronized, but it clears and refills the same shared
    // list.
    errors.removeAllElements();
    checkPanel0(panel);
    return errors;
  }

  /** Checks one panel for all errors */
  private static void checkPanel0(IPanel panel) {
    // A RuntimeException from any step is logged and ends the remaining checks for this panel.
    // Entries added before it stay in the list.
    try {
      // Reset for each panel, so the one-internal-RTC rule in checkScreen applies per panel. The
      // finally block resets it again.
      internalRtcFound = -1;
      // Direct children are dispatched by type. Children that are none of these types are not
      // checked.
      Vector<IObject> children = panel.getChildren();
      if (children != null) {
        for (int i = 0; i < children.size(); i++) {
          IObject next = children.elementAt(i);
          if (next instanceof IContainer) {
            checkContainer(((IContainer) next), panel);
          }
          else if ((next instanceof IOperation) || (next instanceof IApplication)) {
            checkObject(next, panel);
          }
          else if (next instanceof IScreen) {
            checkScreen((IScreen) next, panel);
          }
        }
      }

      // Applications are taken from a separate list and each is checked as an object. For the
      // listed node names, the sequence steps are also checked against the scene application.
      List<IApplication> appsList = panel.getApplications();

      for (int i = 0; i < appsList.size(); i++) {
        IApplication app = appsList.get(i);
        checkObject(app, panel);

        if (app.getNode().getName().equals("CP-MSGCNTR")
          || app.getNode().getName().equals("CP-TPRG")
          || app.getNode().getName().equals("CP-SRTTMR")
          || app.getNode().getName().equals("CP-CAL")
          || app.getNode().getName().equals("CP-ALARM")
          || app.getNode().getName().equals("CP-SCN")) {
          checkScenes(panel, app);
        }

      }

      // The panel's own sequences live under its CP-SCR node; checkScenes picks that node when it
      // is given a panel.
      checkScenes(panel, panel);

      checkInnerScenesLevel(panel);

      // The welcome screen is checked twice: once as a screen, covering its children, access level
      // and the RTC rule, and once as an object, covering its data points.
      checkScreen(panel.getWelcomeScreen(), panel);
      checkObject(panel.getWelcomeScreen(), panel);
      checkPanelDefaultSettings(panel);
    }
    catch ( RuntimeException e ) {
      Activator.log(IStatus.ERROR, ConsistencyChecker.class.getName() + " Error while checking panel: " + panel, e); //$NON-NLS-1$
    }
    finally {
      // Reset even after an exception, so a later checkScreen call outside checkPanel0 starts
      // unmarked.
      internalRtcFound = -1;
    }
  }

  /**
   * Accepts only "HH:MM" with two characters per field and returns minutes since midnight, or -1
   * for anything else. For example, "07:30" gives 7*60+30 = 450, "7:30" has length 4 and gives -1,
   * "24:00" gives -1, and null gives -1.
   */
  private static int parseTime(String time) {

    if (time == null || (time.length() != 5)) {
      return -1;
    }

    if (time.charAt(2) != ':') {
      return -1;
    }

    int hour;
    int min;
    try {
      hour = Integer.parseInt(time.substring(0, 2));
      if (hour > 23 || hour < 0) {
        return -1;
      }
      min = Integer.parseInt(time.substring(3));
      if (min > 59 || min < 0) {
        return -1;
      }
    }
    catch ( NumberFormatException e ) {
      return -1;
    }

    return hour * 60 + min;
  }

  /**
   * Checks application property visibility
   * 
   * @param propName
   *          property name
   * @param app
   *          instance
   * @return true if property is visible and false otherwise
   */
  public static boolean checkAppPropVisibility(String propName, IApplication app) {

    // Searches the application's dialog subgroups for a descriptor whose id equals propName. The
    // first match in group order decides, through its isVisible(app). If no descriptor matches,
    // the result is false.
    List<PropertyDescriptorGroup> props =
      app.getPropertyDescriptors().getDialogSubGroups();

    for (int i = 0; i < props.size(); i++) {
      for (PropertyDescriptorGroup g : props) {
        List<PropertyDescriptor> list = g.getProperties();
        for (int j = 0; j < list.size(); j++) {
          PropertyDescriptor next = list.get(j);
          if (next.getId() != null && next.getId().equals(propName)) {
            return next.isVisible(app);
          }
        }
      }
    }

    return false;
  }

  /**
   * Checks panel property visibility
   * 
   * @param propName
   *          property name
   * @param panel
   *          instance
   * @return true if property is visible and false otherwise
   */
  private static boolean checkVisibility(String propName, IPanel panel) {

    // Searches two levels: the panel's editor subgroups, then each one's dialog subgroups,
    // skipping null lists. The first descriptor with a matching id returns isVisible(panel). An id
    // that is not found gives false, which makes the visibility-gated checks below skip that
    // property.
    List<PropertyDescriptorGroup> props =
      panel.getPropertyDescriptors().getEditorSubGroups();

    for (int i = 0; i < props.size(); i++) {
      List<PropertyDescriptorGroup> subGroups =
        props.get(i).getDialogSubGroups();
      if (subGroups == null) {
        continue;
      }
      for (PropertyDescriptorGroup g : subGroups) {
        List<PropertyDescriptor> list = g.getProperties();
        if (list == null) {
          continue;
        }
        for (int j = 0; j < list.size(); j++) {
          PropertyDescriptor next = list.get(j);
          if (next.getId() != null && next.getId().equals(propName)) {
            return next.isVisible(panel);
          }
        }
      }
    }

    return false;
  }

  /**
   * Checks the panel's system, network and EIB settings
   * 
   * @param panel
   * 
   */
  private static void checkPanelDefaultSettings(IPanel panel) {

    // Checks screen saver property
    Object mandatoryProperty = null;

    // Blank means null, or empty after trim. Folder path and share both use the same message, so a
    // panel missing both gets two identical warnings.
    mandatoryProperty = panel.getProperty("CP-SCR.DIA_PATH"); //$NON-NLS-1$
    if ((mandatoryProperty == null)
      || (mandatoryProperty.toString().trim().equals(""))) { //$NON-NLS-1$
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.screensaver.slide.folder.missing"), //$NON-NLS-1$
        panel, false));
    }

    mandatoryProperty = panel.getProperty("CP-SCR.DIA_SHARE"); //$NON-NLS-1$
    if ((mandatoryProperty == null)
      || (mandatoryProperty.toString().trim().equals(""))) { //$NON-NLS-1$
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.screensaver.slide.folder.missing"), //$NON-NLS-1$
        panel, false));
    }

    mandatoryProperty = panel.getProperty("CP-SCR.IMAGE"); //$NON-NLS-1$
    if ((mandatoryProperty == null)
      || ("".equals(mandatoryProperty.toString().trim()))) { //$NON-NLS-1$
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.screensaver.no.image"), //$NON-NLS-1$
        panel, false));
    }

    if ((mandatoryProperty != null)
      && (!("".equals(mandatoryProperty.toString().trim())))) { //$NON-NLS-1$
      // success path
    }

    // Checks reboot time property
    mandatoryProperty = panel.getProperty("CP-SYS-PREFS.REBOOT_STARTTIME"); //$NON-NLS-1$
    // Reported only when the property is visible. parseTime turns null or malformed values into
    // -1, and this is reported with the error flag true.
    boolean vis = checkVisibility("CP-SYS-PREFS.REBOOT_STARTTIME", panel); //$NON-NLS-1$

    int startMinutes = parseTime(mandatoryProperty == null ? null : mandatoryProperty.toString());

    if (vis && startMinutes == -1) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.incorrect.reboot.start.time"), //$NON-NLS-1$
        panel, true));
    }

    mandatoryProperty = panel.getProperty("CP-SYS-PREFS.REBOOT_ENDTIME"); //$NON-NLS-1$
    // The end time is parsed before its visibility is read, so endMinutes is valid for the window
    // check below.
    int endMinutes = parseTime(mandatoryProperty == null ? null : mandatoryProperty.toString());

    vis = checkVisibility("CP-SYS-PREFS.REBOOT_ENDTIME", panel); //$NON-NLS-1$
    if (vis && endMinutes == -1) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.incorrect.reboot.end.time"), //$NON-NLS-1$
        panel, true));
    }

    // Start and end must fall within one day, with start strictly before end. For example, 22:00
    // (1320) to 02:00 (120) is rejected because 1320 >= 120, and equal times are also rejected.
    // This check depends only on the end time's visibility.
    if (vis && startMinutes != -1 && endMinutes != -1) {
      if (startMinutes >= endMinutes) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.incorrect.reboot.time"), //$NON-NLS-1$
          panel, true));
      }
    }

    // Checks time server url property
    mandatoryProperty = panel.getProperty("CP-SYS-PREFS.NTPSERVER_URL1");
    // The property object is compared with "" without trimming. Unlike the screensaver checks, a
    // whitespace-only value passes. A missing value gives a warning.
    if (mandatoryProperty == null || mandatoryProperty.equals("")) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.incorrect.time.server"),
        panel, false));
    }

    mandatoryProperty = panel.getProperty("CP-SYS-PREFS.NTPSERVER_URL2");
    if (mandatoryProperty == null || mandatoryProperty.equals("")) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.incorrect.time.secserver"),
        panel, false));
    }
    // Only checks that the value parses as a float; no range is enforced. A missing or unparsable
    // value gives a warning with the flag false.
    mandatoryProperty = panel.getProperty("CP-SYS-PREFS.ASTRO_LONGITUDE");
    if (mandatoryProperty == null) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.incorrect.longitude"),
        panel, false));
    }
    else {
      try {
        Float.parseFloat(mandatoryProperty.toString());
      }
      catch ( NumberFormatException n ) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.incorrect.longitude"),
          panel, false));
      }
    }
    mandatoryProperty = panel.getProperty("CP-SYS-PREFS.ASTRO_LATITUDE");
    if (mandatoryProperty == null) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.incorrect.latitude"),
        panel, false));
    }
    else {
      try {
        Float.parseFloat(mandatoryProperty.toString());
      }
      catch ( NumberFormatException n ) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.incorrect.latitude"),
          panel, false));
      }
    }
    // Compared case-insensitively against TP, PN and LAN. If the property is visible, a missing
    // value or any other value is an error.
    mandatoryProperty = panel.getProperty("CP-EIB.MEDIA");
    vis = checkVisibility("CP-EIB.MEDIA", panel);
    if (vis) {
      if (mandatoryProperty == null) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.wrongMediaType"), panel, true));
      }
      else {
        String value = mandatoryProperty.toString().toUpperCase();
        if (!value.equals("TP") && !value.equals("PN") && !value.equals("LAN")) {
          errors.add(new ConsistencyCheckError(
            Messages.getString("consistency.check.error.wrongMediaType"), panel, true));
        }
      }
    }

    // Checks sys prefs date and time
    Object dateFormat = panel.getProperty("CP-SYS-PREFS.DATE_FORMAT");

    // Checked only when visible and present. DATE_FORMAT selects the layout: 1 is dd-mm-yy, 2 is
    // mm/dd/yy and 3 is dd.mm.yy. Any Throwable, including a null or non-numeric format code, ends
    // up as the invalid-format entry. An unknown code leaves months at 0, which the month switch
    // rejects.
    Object date_value = panel.getProperty("CP-SYS-PREFS.DATE_VALUE");
    vis = checkVisibility("CP-SYS-PREFS.DATE_VALUE", panel);
    if (vis && date_value != null) {

      try {
        int code = Integer.parseInt(dateFormat.toString());
        String str = date_value.toString();
        StringTokenizer st = null;

        int days = 0;
        int months = 0;
        int years = 0;
        switch (code) {
          case 1:
            st = new StringTokenizer(str, "-");
            // Exactly three tokens are required. StringTokenizer skips empty tokens, so "01--24"
            // counts as two tokens and is rejected.
            if (st.countTokens() != 3) {
              throw new ParseException("", 0);
            }
            int i = 0;
            while (st.hasMoreElements()) {
              String s = st.nextToken();
              int t = Integer.parseInt(s);
              switch (i++) {
                case 0: // dd
                  days = t;
                  break;
                case 1: // mm
                  months = t;
                  break;
                case 2: // yy
                  years = t;
                  // The year must be exactly two characters. Day and month lengths are not
                  // checked, so "1-2-24" passes.
                  if (s.length() != 2) {
                    throw new ParseException("", 0);
                  }
                  break;
              }
            }
            break;
          case 2:
            st = new StringTokenizer(str, "/");
            if (st.countTokens() != 3) {
              throw new ParseException("", 0);
            }
            int y = 0;
            while (st.hasMoreElements()) {
              String s = st.nextToken();
              int t = Integer.parseInt(s);
              switch (y++) {
                case 0: // mm
                  months = t;
                  break;
                case 1: // dd
                  days = t;
                  break;
                case 2: // yy
                  years = t;
                  if (s.length() != 2) {
                    throw new ParseException("", 0);
                  }
                  break;
              }
            }
            break;
          case 3:
            st = new StringTokenizer(str, ".");
            if (st.countTokens() != 3) {
              throw new ParseException("", 0);
            }
            int j = 0;
            while (st.hasMoreElements()) {
              String s = st.nextToken();
              int t = Integer.parseInt(s);
              switch (j++) {
                case 0: // dd
                  days = t;
                  break;
                case 1: // mm
                  months = t;
                  break;
                case 2: // yy
                  years = t;
                  if (s.length() != 2) {
                    throw new ParseException("", 0);
                  }
                  break;
              }
            }
            break;
        }
        // Validates the day against the month's length. A month outside 1..12 falls to default and
        // is reported as an invalid format.
        switch (months) {

          case 1:
          case 3:
          case 5:
          case 7:
          case 8:
          case 10:
          case 12:
            if (days < 1 || days > 31) {
              throw new ParseException("", 0);
            }
            break;
          case 2:
            // February accepts days 1..28 in every year and day 29 only when isLeap(years) holds.
            // For example, "29-02-24" maps to 2024 and passes, "29-02-23" maps to 2023 and fails,
            // and any day above 29 fails.
            if (days < 1 || !(days <= 28 || isLeap(years))) {
              throw new ParseException("", 0);
            }
            if (days <= 29) {
              break;
            }
            throw new ParseException("", 0);
          case 4:
          case 6:
          case 9:
          case 11:
            if (days < 1 || days > 30) {
              throw new ParseException("", 0);
            }
            break;
          default:
            throw new ParseException("", 0);
        }
        // A well-formed date whose two-digit year is 38..69 gets a separate range error. For
        // example, "01-01-50" is flagged, while years 37 and 70 pass.
        if (years < 70 && years > 37) {
          errors.add(new ConsistencyCheckError(
            Messages.getString("consistency.check.error.date.range"), panel, true));
        }
      }
      catch ( Throwable e ) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.invalid.date.format"), panel, true));

      }
    }
    // Requires three colon-separated numbers: hour 0..23, and minute and second 0..59. For
    // example, "12:60:00" fails. Token lengths are not checked, so "1:2:3" passes.
    mandatoryProperty = panel.getProperty("CP-SYS-PREFS.TIME_VALUE");
    vis = checkVisibility("CP-SYS-PREFS.TIME_VALUE", panel);
    if (vis && mandatoryProperty != null) {

      try {
        String value = mandatoryProperty.toString();
        StringTokenizer st = new StringTokenizer(value, ":");
        if (st.countTokens() != 3) {
          throw new NumberFormatException();
        }
        int i = 0;
        while (st.hasMoreTokens()) {
          String str = st.nextToken();
          int t = Integer.parseInt(str);
          switch (i++) {
            case 0: // hour
              if (t < 0 || t > 23) {
                throw new NumberFormatException();
              }
              break;
            case 1: // min
            case 2: // sec
              if (t < 0 || t > 59) {
                throw new NumberFormatException();
              }
              break;
          }
        }
      }
      catch ( Throwable e ) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.invalid.time.format"), panel, true));
      }
    }

    // Check the IP address property
    mandatoryProperty = panel.getProperty("CP-SYS-NET.IP_ADDR");
    // When visible, the address must survive the IPAddress constructor and isValid. Any exception,
    // including from a null value, gives the incorrect-IP error. ip_address is assigned as soon as
    // the constructor succeeds.
    vis = checkVisibility("CP-SYS-NET.IP_ADDR", panel);

    IPAddress ip_address = null;
    if (vis) {
      try {
        ip_address = new IPAddress(mandatoryProperty.toString());
        ip_address.isValid();
      }
      catch ( Exception e ) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.incorrect.ip"), panel,
          true));
      }
    }

    // The mask must pass validate. If an IP address was built, a matchesNetmask exception is
    // reported with the IP message, not the mask message.
    mandatoryProperty = panel.getProperty("CP-SYS-NET.SUBNETMASK");
    vis = checkVisibility("CP-SYS-NET.SUBNETMASK", panel); //$NON-NLS-1$
    Netmask mask = null;
    if (vis) {
      try {
        mask = new Netmask(mandatoryProperty.toString());
        mask.validate();

        if (ip_address != null) {
          try {
            ip_address.matchesNetmask(mask);
          }
          catch ( Exception e ) {
            errors.add(new ConsistencyCheckError(
              Messages.getString("consistency.check.error.incorrect.ip"), panel,
              true));
          }
        }
      }
      catch ( Exception e ) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.incorrect.subnet.mask"), panel,
          true));
        // Cleared so that the gateway check below skips subnet matching when the mask was invalid.
        mask = null;
      }
    }

    // An empty gateway is allowed. Otherwise it must parse, and if both the mask and the IP were
    // built, mask.validate checks it against them. A null value throws NullPointerException
    // outside the try, which checkPanel0 logs, ending this panel's remaining checks.
    mandatoryProperty = panel.getProperty("CP-SYS-NET.GATEWAY");
    vis = checkVisibility("CP-SYS-NET.GATEWAY", panel); //$NON-NLS-1$
    if (vis) {
      if (!mandatoryProperty.toString().equals("")) {
        try {
          IPAddress gw_address = new IPAddress(mandatoryProperty.toString());
          gw_address.isValid();

          if (mask != null && ip_address != null) {
            mask.validate(ip_address, gw_address);
          }
        }
        catch ( Exception e ) {
          errors.add(new ConsistencyCheckError(
            Messages.getString("consistency.check.error.incorrect.gateway"), panel,
            true));
        }
      }
    }

    // DNS entries are optional. An empty string skips the check, and a non-empty value must pass
    // the IPAddress constructor and isValid.
    mandatoryProperty = panel.getProperty("CP-SYS-NET.PRIM_DNS");
    vis = checkVisibility("CP-SYS-NET.PRIM_DNS", panel); //$NON-NLS-1$
    if (vis) {
      if (!mandatoryProperty.toString().equals("")) {
        try {
          IPAddress primDNS = new IPAddress(mandatoryProperty.toString());
          primDNS.isValid();
        }
        catch ( Exception e ) {
          errors.add(new ConsistencyCheckError(
            Messages.getString("consistency.check.error.incorrect.dns"), panel,
            true));
        }
      }
    }

    mandatoryProperty = panel.getProperty("CP-SYS-NET.SEC_DNS");
    vis = checkVisibility("CP-SYS-NET.SEC_DNS", panel); //$NON-NLS-1$
    if (vis) {
      if (!mandatoryProperty.toString().equals("")) {
        try {
          IPAddress secDNS = new IPAddress(mandatoryProperty.toString());
          secDNS.isValid();
        }
        catch ( Exception e ) {
          errors.add(new ConsistencyCheckError(
            Messages.getString("consistency.check.error.incorrect.dns"), panel,
            true));
        }
      }
    }

    // Reported when the SSID is missing and visible, or when it is present but blank, whatever its
    // visibility.
    mandatoryProperty = panel.getProperty("CP-SYS-NET.WLAN_SSID");
    vis = checkVisibility("CP-SYS-NET.WLAN_SSID", panel); //$NON-NLS-1$
    if ((mandatoryProperty == null && vis)
      || (mandatoryProperty != null && ("".equals(mandatoryProperty.toString().trim())))) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.incorrect.wlan.ssid"), panel,
        true));
    }

    mandatoryProperty = panel.getProperty("CP-SYS-NET.WLAN_KEY");
    vis = checkVisibility("CP-SYS-NET.WLAN_KEY", panel); //$NON-NLS-1$
    if ((mandatoryProperty == null && vis)
      || (mandatoryProperty != null && ("".equals(mandatoryProperty.toString().trim())))) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.incorrect.wlan.key"), panel,
        true));
    }

    // Check the EIB Physical address property
    mandatoryProperty = panel.getProperty("CP-EIB.PHYSICAL_ADDR");
    if (mandatoryProperty != null && !"".equals(mandatoryProperty.toString().trim())) {
      int firstPos = ((String) mandatoryProperty).indexOf('.');
      int lastPos = ((String) mandatoryProperty).lastIndexOf('.');
      int subAddr;
      boolean ok = true;
      try {
        subAddr = Integer.parseInt(((String) mandatoryProperty).substring(0, firstPos));
        if (subAddr < 0 || subAddr > 15) ok = false;
        subAddr = Integer.parseInt(((String) mandatoryProperty).substring(firstPos + 1, lastPos));
        if (subAddr < 0 || subAddr > 15) ok = false;
        subAddr = Integer.parseInt(((String) mandatoryProperty).substring(lastPos + 1));
        if (subAddr < 0 || subAddr > 255) ok = false;
      }
      catch ( Exception e ) {
        ok = false;
      }
      if (!ok) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.invalid.eib.physical.address"),
          panel, true));
      }
    }
    else {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.invalid.eib.physical.address"),
        panel, false));
    }
    // Check the EIB System ID property
    mandatoryProperty = panel.getProperty("CP-EIB.SYS_ID");
    // A missing value is an error, while an empty string is accepted. Any other value must be a
    // number in 0..65535, so "70000" fails. Only NumberFormatException is caught here.
    boolean ok = true;
    try {
      if (mandatoryProperty == null
        || (!"".equals(mandatoryProperty)
        && (Integer.parseInt((String) mandatoryProperty) < 0 || Integer.parseInt((String) mandatoryProperty) > 65535))) {
        ok = false;
      }
    }
    catch ( NumberFormatException e ) {
      ok = false;
    }
    if (!ok) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.invalid.eib.system.id"),
        panel, true));
    }

    // Check the EIB Manufacturer ID property
    mandatoryProperty = panel.getProperty("CP-EIB.MANUFACTURER_ID");
    ok = true;
    try {
      if (mandatoryProperty == null
        || (!"".equals(mandatoryProperty)
        && (Integer.parseInt((String) mandatoryProperty) < 0 || Integer.parseInt((String) mandatoryProperty) > 65535))) {
        ok = false;
      }
    }
    catch ( NumberFormatException e ) {
      ok = false;
    }
    if (!ok) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.invalid.eib.manufacturer.id"),
        panel, true));
    }

    // Check the EIB Routing Multicast Address property
    mandatoryProperty = panel.getProperty("CP-EIB.ROUT_MULTICAST_ADDR");
    ok = true;
    if (mandatoryProperty == null) {
      ok = false;
    }
    else if (!isIPv4Literal(mandatoryProperty.toString())) {
      ok = false;
    }
    else {
      String subAddr = ((String) mandatoryProperty).substring(0, ((String) mandatoryProperty).indexOf('.'));
      if (Integer.parseInt(subAddr) < 224 || Integer.parseInt(subAddr) > 239) ok = false;
    }
    if (!ok) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.invalid.eib.multicast.address"),
        panel, true));
    }

    // Check the EIB TTL property
    mandatoryProperty = panel.getProperty("CP-EIB.TTL");
    // The value is read as an Integer and must be present and in 0..255.
    if (mandatoryProperty == null
      || ((Integer) mandatoryProperty).intValue() < 0 || ((Integer) mandatoryProperty).intValue() > 255) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.invalid.eib.ttl"), panel, true));
    }
  }

  /**
   * True exactly when the IPAddress constructor does not throw; isValid is not called.
   */
  private static boolean isIPv4Literal(String s) {
    try {
      new IPAddress(s);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Years below 100 are read as 2000 plus the value, then the Gregorian rules apply. For example,
   * 0 becomes 2000, which is divisible by 400 and so a leap year, and 23 becomes 2023, which is
   * not.
   */
  private static boolean isLeap(int year) {
    if (year < 100) {
      // Guess year.
      year = year + 2000;
    }
    if ((year % 400) == 0) {
      return true;
    }
    else if ((year % 100) == 0) {
      return false;
    }
    else if ((year % 4) == 0) {
      return true;
    }
    else {
      return false;
    }
  }

  /** Checks one container for all errors */
  private static void checkContainer(IContainer iCont, IPanel panel) {

    // A non-empty note gives a warning. A null or empty container is an error, a container with
    // exactly one child is a warning, and children are dispatched the same way as in checkPanel0,
    // with recursion for nested containers.
    Vector<IObject> contChildren = iCont.getChildren();
    if (iCont.getIppProperty(MY_NOTES) != null
      && !"".equals(iCont.getIppProperty(MY_NOTES))) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.note.exists"), iCont, false));
    }
    if (contChildren != null && contChildren.size() != 0) {
      if (contChildren.size() == 1) {
        errors.add(new ConsistencyCheckError(
          Messages.getString("consistency.check.error.single.link.container"),
          iCont, false));
      }
      for (int i = 0; i < contChildren.size(); i++) {
        IObject iObj = contChildren.elementAt(i);
        if (iObj instanceof IContainer) {
          checkContainer((IContainer) iObj, panel);
        }
        else if ((iObj instanceof IOperation) || (iObj instanceof IApplication)) {
          checkObject(iObj, panel);
        }
        else if (iObj instanceof IScreen) {
          checkScreen((IScreen) iObj, panel);
        }
      }
    }
    else {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.empty.container"),
        iCont, true));
    }
  }

  /** Checks one screen for all errors */
  private static void checkScreen(IScreen screen, IPanel panel) {
    // Wrappers are validated against the given panel and its access level. Other screens use the
    // panel found by CoreUtils.getRoot.
    IStatus valid = null;
    IStatus access = null;
    if (screen instanceof IWrapper) {
      access =
        CompatibilityChecker.checkCompatibleAccessLevel(CompatibilityChecker.getPanelAccessLevel(panel),
          screen);
      valid = screen.isValid(panel);
    }
    else {
      access =
        CompatibilityChecker.checkCompatibleAccessLevel(
          CompatibilityChecker.getPanelAccessLevel(CoreUtils.getRoot(screen)), screen);
      valid = screen.isValid();
    }

    if (screen.getIppProperty(MY_NOTES) != null
      && !"".equals(screen.getIppProperty(MY_NOTES))) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.note.exists"), screen, false));
    }
    // The error flag is true only for ERROR severity, so other non-OK statuses become warnings.
    if (valid.getSeverity() != IStatus.OK) {
      errors.addElement(new ConsistencyCheckError(valid.getMessage(), screen,
        valid.getSeverity() == IStatus.ERROR));
    }

    if (access.getSeverity() != IStatus.OK) {
      errors.addElement(new ConsistencyCheckError(access.getMessage(), screen,
        access.getSeverity() == IStatus.ERROR));
    }
    // Assumes getChildren never returns null here.
    Vector<IObject> scrChildren = screen.getChildren();

    for (int j = 0; j < scrChildren.size(); j++) {
      IObject iobj = scrChildren.elementAt(j);
      // A CP-RTC child whose INTERNAL_RTC value is 2 marks the panel. The first instance ID seen
      // is stored, and any later one with a different ID adds an error on the current screen. The
      // same ID reached again through another screen is not reported.
      if (iobj.getNode().getName().equals("CP-RTC")) {
        byte val =
          (Byte) (iobj.getPropertyDescriptors().getDialogSubGroups().get(0)).getProperty("CP-RTC.INTERNAL_RTC").getCurrentValue(iobj);
        if (val == 2) {
          int instanceId = iobj.getInstanceID(panel);
          if (internalRtcFound == -1) {
            internalRtcFound = instanceId;
          }
          else if (internalRtcFound != instanceId) {
            errors.addElement(new ConsistencyCheckError(
              Messages.getString("consistency.check.error.internalrtc.exists"),
              screen, true));
          }
        }
      }
      // Every screen child is also checked as an object, whatever its type.
      checkObject(iobj, panel);

    }
  }

  /**
   * Finds parent panel of active editor and checks that panel.
   */
  public static Vector<ConsistencyCheckError> checkPanel() {
    // Checks the panel found by getSelectedPanel; if none is found, the cleared list comes back
    // empty.
    errors.removeAllElements();
    IPanel panel = getSelectedPanel();
    if (panel != null) {
      checkPanel0(panel);
    }
    return errors;
  }

  /**
   * Picks the scope from the active editor object. With no object or a project, the whole project
   * is checked; with a panel, that panel; otherwise checkView runs with the object's root panel.
   */
  public static Vector<ConsistencyCheckError> checkCurrentView() {
    errors.removeAllElements();
    IObject iObj = EditorChanger.getActiveEditorObject();
    if (iObj != null && !(iObj instanceof Project)) {
      if (iObj instanceof IPanel) {
        checkPanel0((IPanel) iObj);
      }
      else {
        checkView(iObj, CoreUtils.getRoot(iObj));
      }
    }
    else {
      checkProject();
    }

    return errors;
  }

  /**
   * An operation or application gets checkObject, plus a scene-reference check for the listed node
   * names after unwrapping. A null panel skips the scene check. Any other object is checked
   * itself, together with its direct operation and application children only; screens and
   * containers below it are not descended.
   */
  private static void checkView(IObject iObj, IPanel panel) {
    if ((iObj instanceof IOperation) || (iObj instanceof IApplication)) {
      checkObject(iObj, panel);
      IObject app = iObj;
      if (app instanceof IWrapper) {
        app = ((IWrapper) app).getRealObject();
      }
      if (panel != null) {
        if (app.getNode().getName().equals("CP-MSGCNTR")
          || app.getNode().getName().equals("CP-TPRG")
          || app.getNode().getName().equals("CP-SRTTMR")
          || app.getNode().getName().equals("CP-CAL")
          || app.getNode().getName().equals("CP-ALARM")
          || app.getNode().getName().equals("CP-SCN")) {
          checkScenes(panel, app);
        }
      }
    }
    else {
      checkObject(iObj, panel);

      Vector<IObject> children = iObj.getChildren();
      if (children != null) {
        for (int i = 0; i < children.size(); i++) {

          if ((children.elementAt(i) instanceof IOperation)
            || (children.elementAt(i) instanceof IApplication)) {
            IObject iChild = children.elementAt(i);
            checkObject(iChild, panel);
          }
        }
      }
    }
  }

  /**
   * Validity is taken from the wrapper, using the panel. After that the object is unwrapped, so
   * notes, access-level findings and data points are attributed to the real object.
   */
  private static void checkObject(IObject iObj, IPanel panel) {
    Status valid =
      (iObj instanceof IWrapper) ? iObj.isValid(panel)
        : iObj.isValid();
    iObj = changeToRealObject(iObj);
    if (iObj.getIppProperty(MY_NOTES) != null
      && !"".equals(iObj.getIppProperty(MY_NOTES))) {
      errors.add(new ConsistencyCheckError(
        Messages.getString("consistency.check.error.note.exists"), iObj, false));
    }
    // An ERROR status adds an error, and a separate warningMessage adds a warning, so one status
    // can produce both entries.
    if (valid.getSeverity() != IStatus.OK) {
      if (valid.getSeverity() == IStatus.ERROR) {
        errors.addElement(new ConsistencyCheckError(valid.getMessage(), iObj,
          true));
      }
      if (valid.warningMessage != null) {
        errors.addElement(new ConsistencyCheckError(valid.warningMessage, iObj,
          false));
      }
    }
    valid =
      CompatibilityChecker.checkCompatibleAccessLevel(CompatibilityChecker.getPanelAccessLevel(panel),
        iObj);
    if (valid.getSeverity() != IStatus.OK) {
      if (valid.getSeverity() == IStatus.ERROR) {
        errors.addElement(new ConsistencyCheckError(valid.getMessage(), iObj,
          true));
      }
      if (valid.warningMessage != null) {
        errors.addElement(new ConsistencyCheckError(valid.warningMessage, iObj,
          false));
      }
    }
    // Objects without descriptors have no data points to check.
    PropertyDescriptorGroup pdg = iObj.getPropertyDescriptors();
    if (pdg == null) {
      return;
    }
    List<DataPointDescriptor> dpm = pdg.getDps();

    if (dpm != null && dpm.size() != 0) {
      boolean hasAddress = false;
      boolean missingAddress = false;
      boolean allHidden = true;
      // Hidden data points are skipped and not counted. Each visible one increments
      // dataPointsCount and is sorted by whether it has at least one group address.
      for (int j = 0; j < dpm.size(); j++) {
        DataPointDescriptor descr = dpm.get(j);
        if (!descr.isVisible(iObj)) {
          // dp ignored, unused datapoint
        }
        else {
          dataPointsCount++;
          allHidden = false;
          List<GroupAddress> addresses = descr.getAddresses(iObj);
          if (addresses != null && addresses.size() != 0) {
            hasAddress = true;
            for (int k = 0; k < addresses.size(); k++) {

            }
          }
          else {

            missingAddress = true;
          }
        }
      }

      // With at least one visible data point and no addresses at all, "no action" is reported,
      // except for the listed link-type nodes. For example, three visible data points of which
      // only one is addressed give the "not enough actions" warning.
      if (!allHidden) {
        if (!hasAddress) {
          // The no-action entry is an error for non-application objects.
          boolean isCF = true;
          if (iObj instanceof IApplication) {
            // missing actions of applications are reported as warnings only
            isCF = false;
          }
          String nodeName = iObj.getNode().getName();

          // Some objects do not require group address
          if (!"CP-LINK".equals(nodeName)
            && !"CP-WEBLINK".equals(nodeName)
            && !"CP-RVLINK".equals(nodeName)
            && !"CP-CAMLINK".equals(nodeName)
            && !"CP-SONOSCTRL".equals(nodeName)) {
            errors.addElement(new ConsistencyCheckError(
              Messages.getString("consistency.check.error.no.action"), iObj,
              isCF));
          }
        }
        else if (missingAddress) {
          errors.addElement(new ConsistencyCheckError(
            Messages.getString("consistency.check.error.not.enough.actions"),
            iObj, false));
        }
      }
    }

  }

  /**
   * Walks up from the active editor object to its panel ancestor. If there is no editor object or
   * no panel above it, the method climbs from the focused SWT control to the first widget carrying
   * an IObject. That object must itself be a panel; otherwise the result is null.
   */
  public static IPanel getSelectedPanel() {
    IObject iObj = EditorChanger.getActiveEditorObject();
    if (iObj != null) {
      while (!(iObj instanceof IPanel) && (iObj != null)) {
        iObj = iObj.getParent();
      }
    }
    if (iObj == null) {
      // fall back to the object attached to the focused control or its parents
      Control widget = ActionRegistry.getFocusedControl();
      if (widget != null && !widget.isDisposed()) {
        do {
          if (widget.getData() != null
            && (widget.getData()) instanceof IObject) {
            iObj = (IObject) widget.getData();
            break;
          }
          else {
            widget = widget.getParent();
          }
        }
        while (widget != null && iObj == null);
      }
    }
    if (!(iObj instanceof IPanel)) {
      return null;
    }
    return (IPanel) iObj;
  }

  /**
   * Takes the SEQUENCES node of the first CP-SCN application, if any, and then scans the given
   * object's own sequences (a panel's live under CP-SCR). Steps are read as $STEP0, $STEP1 and so
   * on up to the first missing index. Each step pointing into the scene application must name an
   * existing sequence there, or one error is added for that step.
   */
  public static void checkScenes(IPanel panel, IObject app) {

    boolean containsSceneApp = false;
    ConfigNode sceneAppSequences = null;

    for (IApplication a : panel.getApplications()) {
      if (a.getNode().getName().equals("CP-SCN")) {
        containsSceneApp = true;
        sceneAppSequences =
          a.getNode().getChild("CP-AUTOMATION").getChild("SEQUENCES");
        break;
      }
    }

    ConfigNode sequences = null;
    if (!(app instanceof IPanel))
      sequences = app.getNode().getChild("CP-AUTOMATION").getChild("SEQUENCES");
    else
      sequences =
        panel.getNode("CP-SCR").getChild("CP-AUTOMATION").getChild("SEQUENCES");

    for (int i = 0; i < sequences.getChildrenCount(); i++) {
      ConfigNode child = sequences.getChildAt(i);
      if (child != null) {
        for (int k = 0; child.getProperty("$STEP" + k) != null; k++) {
          String step = (String) child.getProperty("$STEP" + k);

          if (step.startsWith("SEQUENCE.CP-SCN$")) {
            if (!containsSceneApp)
              errors.add(new ConsistencyCheckError(Messages.getString("consistency.check.error.default.scene.missing"), app, true));
            else {
              // For example, "SEQUENCE.CP-SCN$SEQUENCE5" yields 5, and the scene application then
              // needs a child named "SEQUENCE5". A non-numeric suffix throws
              // NumberFormatException.
              int number =
                Integer.parseInt(step.substring("SEQUENCE.CP-SCN$SEQUENCE".length()));
              if (sceneAppSequences.getChild("SEQUENCE" + number) == null)
                errors.add(new ConsistencyCheckError(Messages.getString("consistency.check.error.default.scene.missing"), app, true));
            }
          }
        }
      }
    }

  }

  public static int checkInnerLevel(IPanel panel, ConfigNode root, int number) {
    // Starts the depth search with an empty identity-keyed path.
    return checkInnerLevel(panel, root, number, new IdentityHashMap<ConfigNode, Boolean>());
  }

  /**
   * Returns how deeply sequence number `number` under root nests other sequences. A chain A→B→C,
   * where C references nothing, gives C=0, B=1 and A=2. Each referencing step adds 1 plus the
   * depth of its target, and level is reset after each step, so the result is the maximum over
   * steps, not their sum.
   */
  private static int checkInnerLevel(IPanel panel, ConfigNode root, int number,
    IdentityHashMap<ConfigNode, Boolean> path) {

    int level = 0;
    int highestLevel = 0;

    ConfigNode scene =
      root.getChild("CP-AUTOMATION").getChild("SEQUENCES").getChild("SEQUENCE"
        + number);
    if (scene == null)
      return 0;
    // The path holds only the scenes on the current recursion chain. A scene already on the chain
    // counts as 0, which stops cycles. A scene reached through two different branches is counted
    // in both.
    if (path.containsKey(scene))
      return 0;
    path.put(scene, Boolean.TRUE);

    for (int i = 0; true; i++) {
      String step = (String) scene.getProperty("$STEP" + i);
      if (step == null) break;

      // Local references stay under the same root node.
      if (step.startsWith("SEQUENCE.SEQUENCE")) {
        level +=
          1
            + checkInnerLevel(           panel, root, Integer.parseInt(step.substring("SEQUENCE.SEQUENCE".length())), path);
        highestLevel = Math.max(highestLevel, level);
        level = 0;
      }
      else if (step.startsWith("SEQUENCE.CP-SCN")) {
        IApplication sceneApp = null;
        for (IApplication app : panel.getApplications()) {
          if (app.getNode().getName().equals("CP-SCN")) {
            sceneApp = app;
            break;
          }
        }

        if (sceneApp != null) {
          level +=
            1
              + checkInnerLevel(             panel, sceneApp.getNode(),             Integer.parseInt(step.substring("SEQUENCE.CP-SCN$SEQUENCE".length())), path);
          highestLevel = Math.max(highestLevel, level);
          level = 0;
        }
      }

    }

    // Removed on the way out so that sibling branches may visit this scene again.
    path.remove(scene);
    return highestLevel;

  }

  /**
   * For the listed applications, sequence indices 0 up to the child count are probed as SEQUENCE
   * numbers. For the scene application, numbers 0..63 that exist are probed. Each sequence whose
   * depth exceeds 3, for example a chain of five sequences with depth 4, adds one error.
   */
  public static void checkInnerScenesLevel(IPanel panel) {

    for (IApplication app : panel.getApplications()) {
      if (app.getNode().getName().equals("CP-MSGCNTR")
        || app.getNode().getName().equals("CP-TPRG")
        || app.getNode().getName().equals("CP-SRTTMR")
        || app.getNode().getName().equals("CP-CAL")
        || app.getNode().getName().equals("CP-ALARM")) {
        for (int i = 0; i <
          app.getNode().getChild("CP-AUTOMATION").getChild("SEQUENCES").getChildrenCount(); i++) {
          if (checkInnerLevel(panel, app.getNode(), i) > 3)errors.add(new ConsistencyCheckError(           Messages.getString("consistency.check.error.embedded.scenes.level"),           app, true));
        }
      }

      if (app.getNode().getName().equals("CP-SCN")) {
        for (int i = 0; i < 64; i++) {
          if (app.getNode().getChild("CP-AUTOMATION").getChild("SEQUENCES").getChild("SEQUENCE" +             i) != null)
          if (checkInnerLevel(panel, app.getNode(), i) > 3)
            errors.add(new ConsistencyCheckError(Messages.getString("consistency.check.error.embedded.scenes.level"), app, true));
        }
      }

    }

    // Only the panel's SEQUENCE0 under CP-SCR is measured.
    if (checkInnerLevel(panel, panel.getNode("CP-SCR"), 0) > 3)
      errors.add(new ConsistencyCheckError(Messages.getString("consistency.check.error.embedded.scenes.level"), panel, true));

  }

  /**
   * Unwraps one level only; the returned real object is not unwrapped again.
   */
  private static IObject changeToRealObject(IObject obj) {
    if (obj instanceof IWrapper) {
      return ((IWrapper) obj).getRealObject();
    }
    return obj;
  }

}
