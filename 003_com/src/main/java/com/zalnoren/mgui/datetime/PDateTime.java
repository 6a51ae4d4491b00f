/*
 * A date and time picker panel built on one shared Calendar, which holds the current selection.
 * The date half is a month combo box and a year scroll field above a DatePanel day grid, and the
 * time half is a three-part number field with an Apply button. Events from these controls update
 * the year, month, day, hour, min and sec fields, and updateSelection or the time code writes them
 * into the calendar. The timer's events advance the calendar one second at a time and copy the new
 * time into the fields; editing the time stops the timer until Apply writes the edited values and
 * restarts it. setMode builds each half on first use and then places the halves for the chosen
 * mode.
 */
package com.zalnoren.mgui.datetime;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PNumberField;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.PScrollNumberField;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.ItemEvent;
import com.zalnoren.mgui.event.ItemListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.layout.AbstractLayout;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.TabGridLayout;
import com.zalnoren.mgui.menu.PComboBox;
import com.zalnoren.mgui.text.PTextField;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 *  The <code>PDateTime</code> class is a light-weight component that allows the
 *  user to specify a date or time value.
 */
public class PDateTime extends PPanel implements ItemListener, ChangeListener, KeyListener, ActionListener
{
    /**
     * The constructor and setMode compare against these values with equality only; any other int
     * throws IllegalArgumentException.
     */
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    protected int mode;

    /**
     * year and day hold calendar-style values, and month is 0-based like Calendar.MONTH and the
     * monthsCB indices; updateSelection copies all three into the calendar.
     */
    protected int year;
    protected int month;
    protected int day;

    /**
     * Bounds given to yearNF and checked by setSelectedYear.
     */
    protected int ymin = 1970;
    protected int ymax = 2050;

    protected DatePanel dateP = null;
    /**
     * Holds both the selected date and the running clock time, in the zone passed to the
     * constructor; getDate returns its time directly.
     */
    private Calendar calendar;

    protected PComboBox monthsCB = null;
    protected PScrollNumberField yearNF = null;
    protected PButton applyB;

    /**
     * This object is the listener, so each event arrives in actionPerformed with the timer as
     * source; addNotify starts it and removeNotify stops it.
     */
    protected Timer timer = new Timer(1000, this);

    // for time mode
    protected PNumberField timeField;
    protected PPanel timePanel;
    // for date mode
    protected PPanel datePanel;

    /**
     * Set at the end of makeDatePanel and makeTimePanel so setMode builds each half only once and
     * reuses it on later mode switches.
     */
    protected boolean initializedDatePanel = false;
    protected boolean initializedTime = false;

    // for time objects
    protected int[] initialValues;
    protected int[] minValues;
    protected int[] maxValues;
    protected int[] pref;
    protected String[] labels;
    /**
     * The time shown in timeField; the timer and Apply keep these in step with the calendar.
     */
    protected int hour;
    protected int min;
    protected int sec;
    protected PTextField hourTextField;
    protected PTextField minutesTextField;
    protected PTextField secondsTextField;

    /**
     * Read from the look and feel in updateUI.
     */
    protected Color selBGColor;

    /**
     *Default selection mode is date selection
     */
    public PDateTime() 
	{
        this(DATE);
    }

    /**
     *Creates the component in the given mode.
     */
    public PDateTime(int mode) 
	{
        this(mode, null);
    }

    /**
     *Creates the component in the given mode, using the given time zone
     *or the default one when it is null.
     */
    public PDateTime(int mode, TimeZone zone) 
	{
        if (mode != DATE && mode != TIME && mode != DATE_TIME) 
		{
            throw new IllegalArgumentException("Illegal mode: " + mode);
        }
        setLayout(new TabGridLayout());

        // A null zone falls back to the default time zone.
        calendar = Calendar.getInstance(zone == null? TimeZone.getDefault() : zone);
        // setMode needs the calendar, because building the panels reads the current date and time
        // from it.
        setMode(mode);        
    }

    /**
     *Sets the mode, building the needed panels on first use.
     */
    public void setMode(int mode) 
	{
        // The first switch builds any missing panel before this.mode is assigned, so an illegal
        // mode throws and leaves the old mode unchanged.
        switch (mode) 
		{
            case DATE:
                if (!initializedDatePanel) 
				{
                    makeDatePanel();
                }
                break;
            case TIME:
                if (!initializedTime) 
				{
                    makeTimePanel();
                }
                break;
            case DATE_TIME:
                if (!initializedDatePanel) 
				{
                    makeDatePanel();
                }
                if (!initializedTime) 
				{
                    makeTimePanel();
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal mode: " + mode);
        }

        this.mode = mode;

        String text = "";

        // Removing everything and adding back only the panels the mode needs lets a switch drop a
        // half; the date half sits at grid cell (0,0) and the time half at (1,0).
        removeAll();

        switch (mode) 
		{
            case DATE:
                text = "Date";
                add(datePanel, Point.getPoint(0, 0));
                break;
            case TIME:
                text = "Time";
                add(timePanel, Point.getPoint(1, 0));
                break;
            case DATE_TIME:
                text = "Date/Time";
                add(datePanel, Point.getPoint(0, 0));
                add(timePanel, Point.getPoint(1, 0));
                break;
        }

        revalidate();
        repaint();
    }

    public int getMode() 
	{
        return mode;
    }

    /**
     * The combo box and year field must exist before recalculateSize and initDate run, because
     * updateSelection reads yearNF, monthsCB, dateP and datePanel.
     */
    protected void makeDatePanel() 
	{
        datePanel = new PPanel();
        dateP = new DatePanel();
        dateP.addChangeListener(this);
        dateP.addKeyListener(this);

        AbstractLayout layout = new BorderLayout();
        layout.setHGap(1);
        PComponent component = new PPanel(layout);

        monthsCB = new PComboBox();
        monthsCB.setEditable(false);

        monthsCB.getModel().setListData(MONTH_NAMES);

        recalculateSize();

        yearNF = new PScrollNumberField();
        yearNF.setMinimum(ymin);
        yearNF.setMaximum(ymax);
        yearNF.getTextField().setColumns(4);

        // The year and month are set before this object is registered as a listener, so these
        // initial values do not reach stateChanged or itemStateChanged.
        yearNF.setValue(calendar.get(Calendar.YEAR));

        monthsCB.setSelectedItemIndex(calendar.get(Calendar.MONTH));
        monthsCB.addItemListener(this);

        yearNF.addChangeListener(this);

        component.add(monthsCB, "West");
        component.add(yearNF, "East");

        component.setBorder(new EmptyBorder(0, 0, 5, 0));

        datePanel.add(component, "North");
        datePanel.add(dateP, "Center");

        // Copies the calendar's date into year, month and day and draws the grid for it.
        initDate();

        initializedDatePanel = true;
    }

    /**
     * The time is seeded from the calendar, with field ranges 0–23, 0–59 and 0–59, two digits
     * each, and ":" labels between parts.
     */
    protected void makeTimePanel() 
	{
        timePanel = new PPanel();

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        sec = calendar.get(Calendar.SECOND);

        initialValues = new int[] 
		{ hour, min, sec };
        minValues = new int[] 
		{ 0, 0, 0 };
        maxValues = new int[] 
		{ 23, 59, 59 };
        pref = new int[] 
		{ 2, 2, 2 };
        labels = new String[] 
		{ "", ":", ":" };

        timeField = new PNumberField(initialValues, minValues, maxValues, pref, labels);
        timeField.addChangeListener(this);

        hourTextField = timeField.getTextField(0);
        minutesTextField = timeField.getTextField(1);
        secondsTextField = timeField.getTextField(2);

        // Key listeners on each part let keyPressed stop the clock as soon as the user types.
        hourTextField.addKeyListener(this);
        minutesTextField.addKeyListener(this);
        secondsTextField.addKeyListener(this);

        applyB = new PButton("Apply");
        applyB.addActionListener(this);
        // Apply stays disabled until an edit in keyPressed or stateChanged enables it.
        applyB.setEnabled(false);

        timePanel.add(timeField);
        timePanel.add(applyB, "East");

        timePanel.setBorder(new EmptyBorder(5, 0, 0, 0));

        initializedTime = true;
    }

    /**
     *Updates the UI of the PDateTime.
     */
    public void updateUI() 
	{
        // The font is set before recalculateSize because the month editor's width is measured with
        // it.
        super.updateUI();
        
        selBGColor = LookAndFeel.getLFColor("Defaults", "Selection background");
        
        setFont(LookAndFeel.getLFFont("Defaults", "Smallest font"));
        
        recalculateSize();
    }
    
    /**
     * Caps the month editor's preferred width at the width of "September" plus 3 and sets its
     * height to the font height. For example, if "September" measures 50 and the editor prefers
     * 70, the width becomes 53; a preferred width of 40 stays 40.
     */
    protected void recalculateSize()
    {
        int w = PGUIUtilities.computeStringWidth(getFont(), "September") + 3;
        int h = getFont().getHeight();
        // monthsCB is null before makeDatePanel runs and always null in TIME mode.
        if(monthsCB != null)
        {
            Dimension d = monthsCB.getEditor().getEditor().getPreferredSize();
            d.width = Math.min(d.width, w);            
            d.height = h;
            ((PTextField) monthsCB.getEditor()).setPreferredSize(d);
            Recycler.recycle(d);
        }
    }

    /**
     *Sets the date.
     */
    public void setSelectedDate(int day) 
	{
        // This is ignored when there is no date panel, and the day is not range-checked here;
        // updateSelection turns a day past the month's end into the 1st of the next month.
        if (datePanel != null) 
		{
            if (day != this.day) 
			{
                this.day = day;
                updateSelection();
            }
        }
    }

    /**
     *Gets the date.
     */
    public int getSelectedDate() 
	{
        // Returns 1 when the date panel was never built.
        return datePanel != null? dateP.getSelectedDate() : 1;
    }

    /**
     *Sets the month.
     */
    public void setSelectedMonth(int month) 
	{
        // Months outside 0–11, or calls with no date panel, are ignored without error.
        if (this.month != month) 
		{
            if (month >= 0 && month < 12) 
			{
                if (monthsCB != null) 
				{
                    this.month = month;
                    monthsCB.setSelectedItemIndex(month);
                    updateSelection();
                }
            }
        }
    }

    /**
     *Gets the month.
     */
    public int getSelectedMonth() 
	{
        return month;
    }

    /**
     *Sets the year.
     */
    public void setSelectedYear(int year) 
	{
        // Years outside ymin..ymax, or calls with no date panel, are ignored without error.
        if (this.year != year) 
		{
            if (year >= ymin && year <= ymax) 
			{
                if (yearNF != null) 
				{
                    this.year = year;
                    yearNF.setValue(year);
                    updateSelection();
                }
            }
        }
    }
    
    /**
     *Gets the year.
     */
    public int getSelectedYear() 
	{
        return year;
    }
    
    /**
     *Sets the specified date.
     */
    public void setDate(int day, int month, int year) 
	{            
        // Each setter runs updateSelection on its own, so the day is checked against whatever
        // month and year are current at that moment.
        setSelectedDate(day);
        setSelectedMonth(month);
        setSelectedYear(year);
    }

    /**
     *Sets the specified date.
     */
    public void setDate(Date date) 
	{
        // Date.getMonth is 0-based, matching setSelectedMonth.
        setSelectedDate(date.getDate());
        setSelectedMonth(date.getMonth());
        // Date.getYear() is relative to 1900
        setSelectedYear(date.getYear() + 1900);
    }

    /**
     *Gets the date.
     */
    public Date getDate() 
	{
        // The returned Date combines the selected day with the clock time the timer keeps
        // advancing.
        return calendar.getTime();
    }

    /**
     *Sets the time.
     */
    public void setTime(int hour, int min, int sec) 
	{
        // Each out-of-range part is skipped separately and keeps its previous value, and the other
        // parts still apply.
        if (hour < 24 && hour >= 0) 
		{
            this.hour = hour;
        }

        if (min >= 0 && min < 60) 
		{
            this.min = min;
        }

        if (sec >= 0 && sec < 60) 
		{
            this.sec = sec;
        }

        updateTime();
    }

    /**
     *Updates the time.
     */
    public void updateTime() 
	{

        // This writes to the calendar even in DATE mode; the fields are updated only when the time
        // panel exists.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);

        if (timeField != null) 
		{
            // The flag is set on all three fields only around these programmatic setValue calls
            // and cleared right after.
            hourTextField.setFlag(PComponent.AVOID_REVALIDATE, true);
            secondsTextField.setFlag(PComponent.AVOID_REVALIDATE, true);
            minutesTextField.setFlag(PComponent.AVOID_REVALIDATE, true);

            timeField.setValue(0, hour);
            timeField.setValue(1, min);
            timeField.setValue(2, sec);

            hourTextField.setFlag(PComponent.AVOID_REVALIDATE, false);
            secondsTextField.setFlag(PComponent.AVOID_REVALIDATE, false);
            minutesTextField.setFlag(PComponent.AVOID_REVALIDATE, false);
        }
    }

    protected void initDate() 
	{
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);

        updateSelection();
    }

    /**
     *Updates the date.
     */
    protected void updateSelection() 
	{
        // Only one month of rollover is handled. For example, day 32 in December 2049 becomes
        // January 1, 2050, and the year field and combo box are moved along with it.
        int daysInmonth = daysInMonth(month, year);

        if (day > daysInmonth) 
		{
            day = 1;
            month++;
            if (month > 11) 
			{ 
                month = 0; 
                year++; 
                yearNF.setValue(year);
            }
            monthsCB.setSelectedItemIndex(month);
            daysInmonth = daysInMonth(month, year);
        }

        calendar.set(Calendar.MONTH, month);
        // The year comes from yearNF's value rather than the year field, which is why the rollover
        // above also updates yearNF.
        calendar.set(Calendar.YEAR, yearNF.getValue());
        // Setting the date to the 1st lets DAY_OF_WEEK give the weekday the month starts on.
        // Calendar counts Sunday as 1, so a month starting on Wednesday (4) gives an offset of 3,
        // matching the DAYS_OF_WEEK index.
        calendar.set(Calendar.DATE, 1);

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        dateP.setDefaults(dayOfWeek - 1, daysInmonth);
        dateP.setSelectedDate(day);
        // Putting the real day back after the weekday lookup keeps the calendar on the selected
        // date.
        calendar.set(Calendar.DATE, day);

        datePanel.repaint();
    }
    
    /**
     *Invoked by the timer to advance the clock and when the 'Apply'
     *button is pressed.
     */
    public void actionPerformed(ActionEvent ae) 
	{
        Object source = ae.getSource();
        boolean check = false;

        if (source == timer) 
		{
            // At 23:59:59, judged by the calendar's hour and the stored min and sec, day is
            // advanced and check is set so the date grid is redrawn after the tick.
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour == 23 && min == 59 && sec == 59) 
			{
                hour = 0;
                day++;
                check = true;
            }

            // The default lenient Calendar normalises the overflow: 10:15:59 sets SECOND to 60,
            // which reads back as 10:16:00, so min and hour are read again.
            sec++;
            calendar.set(Calendar.SECOND, sec);
            sec = calendar.get(Calendar.SECOND);
            min = calendar.get(Calendar.MINUTE);
            hour = calendar.get(Calendar.HOUR_OF_DAY);

            // Aligns the next tick with the next whole thousand of the tick count; for example, a
            // count of 12345 gives a delay of 1000 - 345 = 655.
            long delay = 1000 - (PGUIUtilities.getTickCount() % 1000);

            timer.setDelay((int) delay);

            if (timeField != null) 
			{
                hourTextField.setFlag(PComponent.AVOID_REVALIDATE, true);
                secondsTextField.setFlag(PComponent.AVOID_REVALIDATE, true);
                minutesTextField.setFlag(PComponent.AVOID_REVALIDATE, true);

                timeField.setValue(0, hour);
                timeField.setValue(1, min);
                timeField.setValue(2, sec);

                hourTextField.setFlag(PComponent.AVOID_REVALIDATE, false);
                secondsTextField.setFlag(PComponent.AVOID_REVALIDATE, false);
                minutesTextField.setFlag(PComponent.AVOID_REVALIDATE, false);
            }
            // updateSelection needs the date controls, so the tick skips it when they were never
            // built.
            if (check && initializedDatePanel) 
			{
                updateSelection();
            }

        } 
		else if (source == applyB) 
		{
            // Apply writes the edited time into the calendar, disables itself and restarts the
            // clock from the new value.
            int[] values = timeField.getValues();
            hour = values[0];
            timeField.setValue(0, hour);
            min = values[1];
            sec = values[2];
            calendar.set(Calendar.HOUR_OF_DAY,hour);
            calendar.set(Calendar.MINUTE,min);
            calendar.set(Calendar.SECOND,sec);
            applyB.setEnabled(false);
            timer.restart();
        }
    }

    /**
     *Invoked when an item's state changed.
     */
    public void itemStateChanged(ItemEvent ie) 
	{
        // monthsCB is the only item source this object registers with.
        month = monthsCB.getSelectedItemIndex();
        updateSelection();
    }

    /**
     *Invoked when a component's state (usually it's value) changed.
     */
    public void stateChanged(ChangeEvent ce) 
	{
        Object source = ce.getSource();
        if (source == yearNF) 
		{
            // A year change rebuilds the grid, because the month's length and its first weekday
            // may change.
            year = yearNF.getValue();
            updateSelection();
        } 
		else if (source == dateP) 
		{
            // Picking a day in the grid only needs the calendar updated; the grid already shows
            // the selection.
            day = dateP.getSelectedDate();
            calendar.set(Calendar.DATE, day);
        } 
		else if (source == timeField && timeField.isArrowButtonPressed()) 
		{
            timeField.arrowButtonPressed(false);
            timer.stop();
            applyB.setEnabled(true);
        }
    }

    /**
     *Invoked when a key is pressed.
     */
    public void keyPressed(KeyEvent ke) 
	{
        int keyCode = ke.getKeyCode();
        Object source = ke.getSource();
        if (source == dateP) 
		{
            switch (keyCode) 
			{
                // Moves back one month, wrapping January to December of the previous year; for
                // example, January 2000 becomes December 1999, and this stops at 1970.
                case 33: // page up
                    if (year > 1970) 
					{
                        if (month == 0) 
						{
                            month = 11;
                            year--;
                        } 
						else 
						{
                            month--;
                        }
                        monthsCB.setSelectedItemIndex(month);
                        yearNF.setValue(year);
                        updateSelection();
                    }
                    
                    break;
                // Moves forward one month, wrapping December to January of the next year, up to
                // 2050.
                case 34: // page down
                    if (year < 2050) 
					{
                        if (month == 11) 
						{
                            month = 0;
                            year++;
                        } 
						else 
						{
                            month++;
                        }
                        monthsCB.setSelectedItemIndex(month);
                        yearNF.setValue(year);
                        updateSelection();
                    }
                    break;
            }
        } 
		else if (source instanceof PTextField) 
		{
            // Any key except code 9 in a time part counts as an edit and stops the clock.
            if (ke.getKeyCode() != 9) 
			{
                applyB.setEnabled(true);
                timeField.arrowButtonPressed(false);
                
                if (timer != null) 
				{
                    timer.stop();
                    
                }
            }
        }
        
    }

    /**
     *Invoked when a key is released.
     */
    public void keyReleased(KeyEvent ke) 
	{
    }

    /**
     *Invoked when a key is typed.
     */
    public void keyTyped(KeyEvent ke) 
	{
    }
    
    /**
     * month is 0 based
     **/
    private int daysInMonth(int month, int year) 
	{
        // Uses the Gregorian leap rule, so 2000 gives 29 and 1900 gives 28; a month outside 0–11
        // falls to the default and gives 30.
        switch (month) 
		{
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                return 31;
            case 1: //feb
                if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) 
				{
                    return 29;
                }
                return 28;
            case 3:
            case 5:
            case 8:
            case 10:
            default:
                return 30;
        }
    }

    /**
     *Informs this component that it has been added to a container.
     */
    public void addNotify() 
	{
        super.addNotify();
        
        // The isRunning check means adding the component again does not restart a running timer.
        if (!timer.isRunning())
        {
            timer.start();
        }
    }

    /**
     *Informs this component that it has been removed from a container.
     */
    public void removeNotify() 
	{
        super.removeNotify();
        // While detached, the calendar does not advance, so when the component is added back the
        // clock resumes from the last time it showed.
        timer.stop();
    }

    /**
     *Disposes all internal model representations of the component.
     */
    public void dispose() 
	{
        // The null checks cover halves that were never built in the current mode; super.dispose
        // runs in every case.
        if (!isDisposed()) 
		{
            if (dateP != null) 
			{
                dateP.removeKeyListener(this);
                dateP.removeChangeListener(this);
            }

            if (monthsCB != null) 
			{
                monthsCB.removeItemListener(this);
            }

            if (yearNF != null) 
			{
                yearNF.removeChangeListener(this);
            }

            if (timeField != null) 
			{
                timeField.removeChangeListener(this);
            }

            if (hourTextField != null) 
			{
                hourTextField.removeKeyListener(this);
            }

            if (minutesTextField != null) 
			{
                minutesTextField.removeKeyListener(this);
            }

            if (secondsTextField != null) 
			{
                secondsTextField.removeKeyListener(this);
            }

            if (timer != null) 
			{
                timer.removeActionListener(this);
            }

            if (timePanel != null) 
			{
                timePanel.dispose();
            }

            if (datePanel != null) 
			{
                datePanel.dispose();
            }
        }
        
        super.dispose();
    }
    
    /**
     Months as String array
     */
    public static final String[] MONTH_NAMES = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     Days of week as String array
     */
    public static final String[] DAYS_OF_WEEK = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
}
