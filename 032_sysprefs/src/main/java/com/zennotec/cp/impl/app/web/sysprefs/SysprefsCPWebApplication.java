package com.zennotec.cp.impl.app.web.sysprefs;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.IPValidator;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.utils.TimeZones;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

// ------------------------------------------------------------
// System preferences
// ------------------------------------------------------------

public class SysprefsCPWebApplication extends BaseWebApplication {

    // return menu after start timeout checkbox
    private WCheckBox noAutomaticReturnCheckbox;

    private WTextField returnStartTimeTextField;

    // displays system language in CP device on start up
    private WComboBox systemLanguageStartComboBox;

    // combobox for user language.
    private WComboBox userLanguageComboBox;

    // text field for default volume to be applied by cp device on start up. Range is 0..100
    private WTextField defaultVolumeTextField;

    // check box for buttons click status
    private WCheckBox buttonClickCheckBox;

    // combo box for the fraction separator symbol
    private WComboBox fracSeparatorComboBox;

    // combo box for the thousands separator symbol
    private WComboBox thousandsSeparatorComboBox;

    // first day of week
    private WComboBox firstDayOfWeekComboBox;

    // temperature unit
    private WComboBox tempUnitComboBox;

    // enable display of preview icon
    private WCheckBox filePreviewCheckbox;

    // IPP account active checkbox
    private WCheckBox ippAccountActiveCheckbox;

    // time format combo box
    private WComboBox timeFormatComboBox;

    // date format combo box
    private WComboBox dateFormatComboBox;

    // time zone
    private WComboBox timeZoneComboBox;

    // ntp server URLs
    private WTextField ntpServerURL1TextField;
    private WTextField ntpServerURL2TextField;
    private WTextField ntpServerSyncIntervalTextField;
    private WTextField toleratedDeviationTextField;

    // date and time
    private WTextField dateTextField;
    private WTextField timeTextField;


    /**
     * Each component gets a fixed id relative to startIndex. Combo box item ids start at separate
     * bases: +101 for 22 languages, +401 and +701 for list-driven items, and +50, +53, +55, +62,
     * +64, +67 for the small option lists. Adding items to a list must not run into the next base. If
     * any step throws ValidationException, the error is logged and every later component stays
     * uncreated.
     */
    public void initComponents(String intrfcName, String sessionId) {

        try {

            noAutomaticReturnCheckbox = new WCheckBox(startIndex + 1, sessionId);
            WebProperty noAutomaticReturnCheckWeb =
                    initTextComponent("RETURN_START_TIMEOUT_CHECK", Boolean.FALSE, noAutomaticReturnCheckbox);
            noAutomaticReturnCheckWeb.setControlCheckBox(true);

            // then configure returnStartTimeTextField. Range is 10..3600
            returnStartTimeTextField = new WTextField(startIndex + 2, sessionId);
            returnStartTimeTextField.setTooltip("[10..3600]");
            // Bounds are 10..3600 with a default of 60.
            WebProperty returnStartTimeWeb = initIntegerComponent("RETURN_START_TIMEOUT", new Integer(60), 10, 3600, returnStartTimeTextField);

            returnStartTimeWeb.setControlInput(true);

            // combo box for the system language
            systemLanguageStartComboBox = new WComboBox(startIndex + 3, sessionId);
            createComboboxItems(systemLanguageStartComboBox, "CP-SYS-PREFS", startIndex + 101, sessionId, "$SYSTEM_LANGUAGE.", 1, 22);
            initIntegerComponent("SYSTEM_LANGUAGE", new Byte("5"), 1, 22, systemLanguageStartComboBox);

            // combo box for user languages that can
            // be selected, taken from the configured available languages
            // (comma separated), "en" and "de" otherwise.
            String availableLanguages = getConfigStringValue("$AVAILABLE_LANGUAGES", null);
            String[] list = null;
            // StringTokenizer skips empty tokens, so "en,,de" gives two entries. Spaces are kept,
            // so "en, de" gives " de". A non-null empty value gives an empty list rather than the
            // en/de fallback.
            if (availableLanguages != null) {
                StringTokenizer st = new StringTokenizer(availableLanguages, ",");
                list = new String[st.countTokens()];
                int k=0;
                while (st.hasMoreElements()) {
                    list[k] = st.nextToken();
                    k++;
                }
            } else {
                list = new String[]{"en", "de"};
            }

            userLanguageComboBox = new WComboBox(startIndex + 4, sessionId);
            // The same array supplies both item values and labels, so each stored value is the
            // language code itself.
            createComboboxItems(userLanguageComboBox, "CP-SYS-PREFS", startIndex + 401, sessionId, "$USER_LANGUAGE.", list, list);
            WebProperty userLanguageWeb = new WebProperty("USER_LANGUAGE", "en");
            addComponent(userLanguageComboBox, userLanguageWeb);

            // then configure volume text field.
            // Range is 0..100
            defaultVolumeTextField = new WTextField(startIndex + 5, sessionId);
            defaultVolumeTextField.setTooltip("[0..100]");
            // Default is 50, the middle of 0..100.
            initIntegerComponent("DEFAULT_VOL", new Byte("50"), 0, 100, defaultVolumeTextField);

            // configure buttons click status checkbox.
            // The value of selected for buttons click status checkbox is true and unselected is false.
            buttonClickCheckBox = new WCheckBox(startIndex + 6, sessionId);
            initComponent("BUTTON_CLICK", Boolean.TRUE, buttonClickCheckBox);

            // configure separator symbol options combo box.
            fracSeparatorComboBox = new WComboBox(startIndex + 7, sessionId);
            createComboboxItems(fracSeparatorComboBox, "sysprefs", startIndex + 50, sessionId, "$option_separator_", 1, 2);
            initIntegerComponent("FRAC_SEPARATOR", new Byte("1"), 1, 2, fracSeparatorComboBox);


            // configure separator symbol options combo box.
            thousandsSeparatorComboBox = new WComboBox(startIndex + 8, sessionId);
            createComboboxItems(thousandsSeparatorComboBox, "sysprefs", startIndex + 53, sessionId, "$option_separator_", 1, 2);
            initIntegerComponent("1000_SEPARATOR", new Byte("2"), 1, 2, thousandsSeparatorComboBox);


            firstDayOfWeekComboBox = new WComboBox(startIndex + 9, sessionId);
            createComboboxItems(firstDayOfWeekComboBox, "sysprefs", startIndex + 55, sessionId, "$option_starting_day_", 1, 7);
            initIntegerComponent("STARTING_DAY_OF_WEEK", new Byte("1"), 1, 7, firstDayOfWeekComboBox);

            // temperature unit combo box
            tempUnitComboBox = new WComboBox(startIndex + 10, sessionId);
            createComboboxItems(tempUnitComboBox, "sysprefs", startIndex + 62, sessionId, "$option_temp_unit_", 1, 2);
            initIntegerComponent("TEMP_UNIT", new Byte("1"), 1, 2, tempUnitComboBox);


            // display of preview icon checkbox
            filePreviewCheckbox = new WCheckBox(startIndex + 11, sessionId);
            initComponent("FILE_PREVIEW", Boolean.TRUE, filePreviewCheckbox);

            // IPP account active checkbox
            ippAccountActiveCheckbox = new WCheckBox(startIndex + 12, sessionId);
            initComponent("IPP_ACCOUNT_ACTIVE", Boolean.TRUE, ippAccountActiveCheckbox);

            // configure time format combo box.
            timeFormatComboBox = new WComboBox(startIndex + 13, sessionId);
            createComboboxItems(timeFormatComboBox, "sysprefs", startIndex + 64, sessionId, "$time_format_", 1, 3);
            initIntegerComponent("TIME_FORMAT", new Byte("1"), 1, 3, timeFormatComboBox);

            // configure date format combo box.
            dateFormatComboBox = new WComboBox(startIndex + 14, sessionId);
            createComboboxItems(dateFormatComboBox, "sysprefs", startIndex + 67, sessionId, "$date_format_", 1, 2);
            initIntegerComponent("DATE_FORMAT", new Byte("1"), 1, 2, dateFormatComboBox);

            // time zone combo box
            String[] ids = new String[TimeZones.getCount()];
            for (int i = 0; i<TimeZones.getCount(); i++) {
                ids[i] = TimeZones.getTimeZoneId(i);
            }
            timeZoneComboBox = new WComboBox(startIndex + 15, sessionId);
            createComboboxItems(timeZoneComboBox, "CP-SYS-PREFS", startIndex + 701, sessionId, "$TIMEZONE.", ids, ids);
            WebProperty timeZoneWeb = new WebProperty("TIMEZONE", "Europe/Amsterdam");
            addComponent(timeZoneComboBox, timeZoneWeb);

            // first NTP server URL
            int[] ipAllowed = {1, 223, 0, 255, 0, 255, 0, 255};
            IPValidator ipValidator = new IPValidator(ipAllowed);
            ntpServerURL1TextField = new WTextField(startIndex + 16, sessionId);
            ntpServerURL1TextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            WebProperty ntpServerURL1Web = initComponent("NTPSERVER_URL1", "", ntpServerURL1TextField, ipValidator);
            // Empty is allowed so either NTP server can be left blank.
            ntpServerURL1Web.setAllowEmpty(true);

            // configure the second NTP Server URL text field
            ntpServerURL2TextField = new WTextField(startIndex + 17, sessionId);
            ntpServerURL2TextField.setTooltip("<1-223>.<0-255>.<0-255>.<0-255>");
            WebProperty ntpServerURL2Web = initComponent("NTPSERVER_URL2", "", ntpServerURL2TextField, ipValidator);
            ntpServerURL2Web.setAllowEmpty(true);

            // configure the text field for synchronized interval of NTP Server.
            // Range is 60..1440
            ntpServerSyncIntervalTextField = new WTextField(startIndex + 18, sessionId);
            ntpServerSyncIntervalTextField.setTooltip("[60..1440]");
            // Bounds are 60..1440 with a default of 1440, the upper bound.
            initIntegerComponent("NTPSERVER_SYNC_INTVL", new Integer(1440), 60, 1440, ntpServerSyncIntervalTextField);

            // configure the text field for tolerated deviation.
            // Range is 60..300
            toleratedDeviationTextField = new WTextField(startIndex + 19, sessionId);
            toleratedDeviationTextField.setTooltip("[60..300]");
            // Bounds are 60..300 with a default of 60, the lower bound.
            initIntegerComponent("TOLERATED_DEVIATION", new Integer(60), 60, 300, toleratedDeviationTextField);

            // date and time
            dateTextField = new WTextField(startIndex + 20, sessionId);
            initTextComponent("DATE", "DD-MM-YYYY", dateTextField);

            timeTextField = new WTextField(startIndex + 21, sessionId);
            initTextComponent("TIME", "HH:MM:SS", timeTextField);

            // user level combo box
            userLevelComboBox = new WComboBox(startIndex + 22, sessionId);
            initUserLevelComboBox(userLevelComboBox, startIndex + 24);


            // Called once, after every component has been registered.
            WebAppActivator.notifyChannel();

        } catch (ValidationException e) {
            Logger.error("Error in initComponents!", e);
        }
    }


    /**
     * Both NTP fields are revalidated whenever any component changes, not only when they
     * themselves do.
     */
    protected void updateDependentComponents() {
        // validate components with cross dependencies if any component changes
        validate("NTPSERVER_URL1", null);
        validate("NTPSERVER_URL2", null);
    }


    /**
     * Returns true only if vDate parses with dateFormat and formats back to exactly the same text.
     * A null dateFormat returns false, and a null or unparsable vDate also returns false because
     * the parse exception is caught. When greater is false, dates before today's midnight are
     * rejected too. The date and time fields both pass true, so past values are accepted there.
     */
    public static boolean validateDate(String vDate, boolean greater, String dateFormat) {
        if (dateFormat == null) {
            return false;
        }

        // A SimpleDateFormat is lenient by default, so "32-01-2024" parses as 01-02-2024. The
        // round-trip check below is what rejects such input.
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        Date testDate = null;
        try {
            testDate = df.parse(vDate);
        } catch (Exception e) {
            return false;        // date is not syntactically correct with respect to dateFormat
        }

        // Today is truncated to 00:00:00.000, so a date equal to today still passes. Only strictly
        // earlier days fail.
        if (!greater) {
            Calendar cal = Calendar.getInstance();    // reject dates before today
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            if (cal.getTime().after(testDate)) {
                return false;
            }
        }

        // Formatting back must reproduce the input exactly. This rejects rolled-over values such
        // as "25:00:00" for "HH:mm:ss", which becomes "01:00:00". It also rejects missing leading
        // zeros, so "1-1-2024" fails against "dd-MM-yyyy".
        if (!df.format(testDate).equals(vDate)) {
            return false;
        }

        return true;
    }


    /**
     * Only the date and time fields get extra checks here. The date is checked with "dd-MM-yyyy"
     * and the time with "HH:mm:ss". The channel is notified after every event, whichever component
     * caused it.
     */
    public void stateChanged(ChangeEvent event) {
        super.stateChanged(event);

        WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();

        if (cmp == dateTextField) {
            try {
                // greater is true, so any well-formed date is accepted, including past ones.
                if (validateDate(event.getValue(), true, "dd-MM-yyyy")) {
                    try {
                        ((WInput)cmp).setValue(event.getValue(), sessionId);
                    } catch (ValidationException e) {
                        Logger.error("Error in set valid DATE!", e);
                    }

                } else {  // invalid input: drop the entered value and set the stored one again
                    try {
                        ((WInput)cmp).removeValue(sessionId);
                        ((WInput)cmp).setValue(((WInput)cmp).getValue(), sessionId);
                    } catch (ValidationException ex) {
                        Logger.error("Error in set invalid DATE!", ex);
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as a cast error, takes the same path as invalid input
                // and restores the stored value.
                try {
                    ((WInput)cmp).removeValue(sessionId);
                    ((WInput)cmp).setValue(((WInput)cmp).getValue(), sessionId);
                } catch (ValidationException ex) {
                    Logger.error("Error in set invalid DATE!", e);
                }
            }

        } else if (cmp == timeTextField) {
            try {
                // Time is checked by the date routine with a time-only pattern. A match requires
                // two-digit hours 00..23, minutes 00..59 and seconds 00..59.
                if (validateDate(event.getValue(), true, "HH:mm:ss")) {
                    try {
                        ((WInput)cmp).setValue(event.getValue(), sessionId);
                    } catch (ValidationException e) {
                        Logger.error("Error in set valid TIME!", e);
                    }

                } else {    // invalid input: drop the entered value and set the stored one again
                    try {
                        ((WInput)cmp).removeValue(sessionId);
                        ((WInput)cmp).setValue(((WInput)cmp).getValue(), sessionId);
                    } catch (ValidationException ex) {
                        Logger.error("Error in set invalid TIME!", ex);
                    }
                }
            } catch (Exception e) {
                try {
                    ((WInput)cmp).removeValue(sessionId);
                    ((WInput)cmp).setValue(((WInput)cmp).getValue(), sessionId);
                } catch (ValidationException ex) {
                    Logger.error("Error in set invalid TIME!", e);
                }
            }
        }

        WebAppActivator.notifyChannel();
    }

    protected String[] getAdditionalConfigTopic() {
        return new String[] {
            BaseWebApplication.CP_PIN_CONFIG,
        };
    }

}
