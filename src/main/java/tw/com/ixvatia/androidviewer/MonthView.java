/*
 * Draws one month as a grid of day cells, lets the user pick an enabled day, and then offers hour
 * and minute spinners limited to the times that have data, reporting each step to registered
 * observers. initView must run first, because the constructors inflate nothing. setDayMask or
 * month navigation redraw the grid through fillDays, and a day click stores the date in
 * selectedCalendar, notifies "Select day" and locks the view. The caller answers with
 * setDataExistTime, which fills and shows the spinners and unlocks. OK or Cancel then notifies
 * "Select time", after which getSelectTime turns the chosen day, hour and minute into
 * milliseconds.
 */
package tw.com.ixvatia.androidviewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import tw.com.ixvatia.common.CObserverContainer;
import tw.com.ixvatia.common.IObservable;
import tw.com.ixvatia.common.IObserver;

public class MonthView extends LinearLayout implements IObservable
{
    public interface Marker {

    };

    /**
     * Holds CObserverContainer entries, each pairing one observer with one event name;
     * notifyObserver filters on that name.
     */
    protected ArrayList observers = new ArrayList();

    private Context context = null;
    /**
     * The month on display. setMonthDate keeps it on day 1 so DAY_OF_WEEK gives the first's
     * weekday, but fillDays walks it through the month and leaves it on the last day.
     */
    private Calendar monthCalendar = Calendar.getInstance();
    /**
     * Date of the picked day; getSelectTime later writes the spinner hour and minute into it.
     */
    private Calendar selectedCalendar = Calendar.getInstance();

    private RelativeLayout monthIndicator;
    private TableLayout dayTable;
    private ArrayAdapter hourAdapter;
    private ArrayAdapter minuteAdapter;
    private TextView selectedDayView;

    // Indexed by hour; each set bit marks a minute that has data.
    private long[] existTimes = null;
    /**
     * Set after a day pick and checked by both click listeners. It is cleared by setDataExistTime,
     * by setControlsVisible(false), and by fillDays when dayMask is 0.
     */
    private boolean locked = false;

    // One bit per day of the month; days with a set bit are selectable.
    public int dayMask = 0;

    /**
     * Empties the observer list when the view is garbage-collected.
     */
    @Override
    protected void finalize()
    {
        clearObservers();
    }

    private final synchronized void clearObservers() {
        observers.clear();
    }

    /**
     * Item text is the hour number, so parsing it gives the index into existTimes for the minute
     * list.
     */
    private AdapterView.OnItemSelectedListener hourSelectedListener = new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView parent, View v, int position, long id)
                {
                    TextView tv = (TextView) v;
                    // The spinner can report a null item view, so the minute refresh is skipped
                    // then.
                    if (tv != null)
                    {
                        populateMinutes(Integer.valueOf(tv.getText()
                                        .toString()));
                    }
                }

                public void onNothingSelected(AdapterView arg0)
                {

                }
            };

    /**
     * Shared by OK and Cancel; observers tell them apart only by the button text passed as the
     * event object.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Button b = (Button) v;
                    notifyObserver("Select time", b.getText());
                }
            };

    /**
     * Ignored while locked, so the month cannot change while a day's time data is pending.
     */
    private View.OnClickListener monthNavListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (locked)
                        return;

                    ImageButton navBtn = (ImageButton) v;
                    if (navBtn.getTag().equals("last_month"))
                    {
                        // monthCalendar may sit on the last day after fillDays; Calendar.add
                        // clamps, so March 31 minus one month becomes the end of February, and
                        // setMonthDate then moves it back to the 1st.
                        monthCalendar.add(Calendar.MONTH, -1);
                    }
                    else
                    {
                        monthCalendar.add(Calendar.MONTH, 1);
                    }

                    // The new month has no selectable days until the observer answers "Select
                    // month" with setDayMask, and a zero mask also unlocks the view in fillDays.
                    dayMask = 0;
                    setMonthDate(monthCalendar.getTime());
                    fillDays(dayTable);

                    notifyObserver("Select month", monthCalendar.getTime());
                }
            };

    /**
     * Only attached to cells whose dayMask bit is set; a second click on the already selected cell
     * does nothing.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (locked)
                        return;
                    if (selectedDayView == v)
                        return;

                    // Hides the time controls because the previous day's time list no longer
                    // applies; this also clears locked, which is set again at the end.
                    setControlsVisible(false);


                    v.setBackgroundResource(R.drawable.background_day_selected);
                    v.setPadding(0, 8, 0, 8);

                    if (selectedDayView != null)
                    {
                        try{
                            selectedDayView.setBackgroundResource(R.drawable.background_normal_days);
                        } catch (Exception e){
                            selectedDayView.setBackgroundResource(R.drawable.background_normal_days);
                        }

                        selectedDayView.setPadding(0, 8, 0, 8);
                    }

                    TextView tv = (TextView) v;
                    // A clickable cell's text is always its day of the current month, so parsing
                    // it gives the day to store.
                    int day = Integer.parseInt(tv.getText().toString());
                    selectedCalendar.set(Calendar.YEAR, monthCalendar.get(Calendar.YEAR));
                    selectedCalendar.set(Calendar.MONTH, monthCalendar.get(Calendar.MONTH));
                    selectedCalendar.set(Calendar.DAY_OF_MONTH, day);

                    selectedDayView = tv;

                    // Observers receive a copy, so the hour and minute that getSelectTime later
                    // writes into selectedCalendar do not reach them.
                    notifyObserver("Select day", selectedCalendar.clone());

                    // Stays locked until the caller supplies times through setDataExistTime.
                    locked = true;
                }
            };

    public MonthView(Context context)
    {
        super(context);
    }

    public MonthView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Today is taken from a fresh Calendar in the default time zone, not the zone given to
     * setTimeZone.
     */
    private boolean isToday(Calendar cal)
    {
        Calendar today = Calendar.getInstance();

        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Bit i of existTimes[hour] stands for minute i. Example: a value of 5 (binary 101) lists
     * minutes "0" and "2". Before any data arrives it returns early and leaves the 0 to 59 list
     * built in initView.
     */
    private void populateMinutes(int hour)
    {
        Spinner sp = (Spinner) findViewById(R.id.spinnerMinute);

        if (existTimes == null)
            return;

        minuteAdapter.clear();
        for (int i = 0; i < 60; i++)
        {
            if( (existTimes[hour]>>i&1)!=0 )
            {
                minuteAdapter.add(Integer.toString(i));
            }
        }
        sp.setSelection(0);
    }

    /**
     * Rebuilds the whole grid from scratch and returns the same table it was given.
     */
    private View fillDays(TableLayout tableLayout)
    {
        int rowNo = 0;
        int maskSeq = 0;
        int day = 1;
        int nextMonthDay = 1;

        tableLayout.removeAllViews();

        // With no selectable day nothing can be picked, so any pending lock is released.
        if (dayMask == 0)
        {
            locked = false;
        }

        // DAY_OF_WEEK runs 1 (Sunday) to 7, so this is the 0 to 6 column of the 1st with Sunday
        // first; it is correct only while monthCalendar is on day 1.
        int firstWeekday = monthCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        monthCalendar.get(Calendar.WEEK_OF_YEAR);

        if (firstWeekday == 0)
        {
            monthCalendar.get(Calendar.MONTH);
        }

        Calendar previousMonth = (Calendar) monthCalendar.clone();

        previousMonth.add(Calendar.MONTH, -1);
        int previousMonthDay = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH) - firstWeekday + 1;

        TextView tv = (TextView) monthIndicator.findViewById(R.id.month_and_year);
        // Calendar.MONTH is zero-based, hence the +1 in the year / month label.
        tv.setText(monthCalendar.get(Calendar.YEAR) + " / "
                + (monthCalendar.get(Calendar.MONTH) + 1));

        TableRow tableRow = new TableRow(context);

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        // Weight 1 on every cell splits each row into seven equal widths.
        params.weight = 1.0f;

        // Leading cells show the previous month's last days. Example: previous month has 31 days
        // and the 1st is a Wednesday (firstWeekday 3), so previousMonthDay starts at 29 and the
        // cells read 29, 30, 31. At most six rows are built, and building stops once every day of
        // the month is placed.
        while (rowNo < 6 && day <= monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        {
            tableRow = new TableRow(context);

            for (int i = 0; i < 7; i++)
            {
                TextView dayView = new TextView(context);

                dayView.setLayoutParams(params);
                dayView.setBackgroundColor(Color.BLACK);

                dayView.setGravity(Gravity.CENTER);
                dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                dayView.setTextColor(Color.DKGRAY);
                dayView.setTypeface(null, Typeface.BOLD);

                // Leading cells appear only in the first row, while day is still 1.
                if (i < firstWeekday && day == 1)
                {
                    dayView.setText(String.valueOf(previousMonthDay));
                    previousMonthDay++;
                }
                else if (day <= monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                {
                    dayView.setBackgroundResource(R.drawable.background_normal_days);

                    // Moves monthCalendar onto each day so isToday can check it; this is why it
                    // ends on the month's last day.
                    monthCalendar.set(Calendar.DAY_OF_MONTH, day);

                    // Today's cell becomes the selected cell only when none is selected yet.
                    if (isToday(monthCalendar) && selectedDayView == null)
                    {
                        selectedDayView = dayView;
                    }

                    day++;
                    dayView.setText(String.valueOf(day - 1));

                    // maskSeq counts only this month's cells, so bit 0 is day 1. Example: dayMask
                    // 6 (binary 110) makes days 2 and 3 clickable and yellow.
                    if (((dayMask >> maskSeq) & 1) != 0)
                    {
                        dayView.setOnClickListener(dayClickListener);
                        dayView.setTextColor(Color.YELLOW);
                    }
                    else
                    {
                        // Column 0 is Sunday and column 6 is Saturday, so weekend days that cannot
                        // be picked show red.
                        if (i == 0)
                            dayView.setTextColor(Color.RED);
                        else if (i == 6)
                            dayView.setTextColor(Color.RED);
                        else
                            dayView.setTextColor(Color.WHITE);
                    }

                    maskSeq++;
                }
                else
                {
                    // Trailing cells in the last row number the next month from 1.
                    dayView.setText(String.valueOf(nextMonthDay));
                    nextMonthDay++;
                }

                dayView.setPadding(0, 8, 0, 8);
                tableRow.addView(dayView);
            }

            tableLayout.addView(tableRow);
            rowNo++;
        }

        return tableLayout;
    }

    /**
     * Duplicates are not checked, so registering the same observer and event twice means two
     * notifications.
     */
    public void addObserver(IObserver observer, String event)
    {
        CObserverContainer container = new CObserverContainer(observer, event);
        observers.add(container);
    }

    /**
     * Reads the spinner strings and falls back to 0 for hour or minute when nothing is selected;
     * seconds and milliseconds are zeroed so equal picks give equal values.
     */
    public long getSelectTime()
    {
        Spinner spHour = (Spinner) findViewById(R.id.spinnerHour);
        Spinner spMinute = (Spinner) findViewById(R.id.spinnerMinute);

        if (spHour.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
            selectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
        else
            selectedCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String)spHour.getSelectedItem()));

        if (spMinute.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
            selectedCalendar.set(Calendar.MINUTE, 0);
        else
            selectedCalendar.set(Calendar.MINUTE, Integer.parseInt((String)spMinute.getSelectedItem()));
        selectedCalendar.set(Calendar.SECOND, 0);
        selectedCalendar.set(Calendar.MILLISECOND, 0);
        // Shifted by the zone's raw offset (daylight saving not included)
        return selectedCalendar.getTimeInMillis() + selectedCalendar.getTimeZone().getRawOffset();
    }

    /**
     * Must be called once after construction, since every other method looks up views from the
     * layout inflated here. The grid itself is drawn only when setDayMask is called.
     */
    public void initView(Context context)
    {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.month_view, this);

        monthIndicator = (RelativeLayout) this.findViewById(R.id.month_indicator);

        ImageButton lastBtn = (ImageButton) monthIndicator.findViewById(R.id.last_month);
        lastBtn.setOnClickListener(monthNavListener);

        ImageButton nextBtn = (ImageButton) monthIndicator.findViewById(R.id.next_month);
        nextBtn.setOnClickListener(monthNavListener);

        // Day 1 is needed for fillDays' weekday calculation.
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
        dayTable = (TableLayout) this.findViewById(R.id.dayview);

        minuteAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        for (int i = 0; i < 60; i++)
        {
            minuteAdapter.add(Integer.toString(i));
        }
        Spinner spMinute = (Spinner) this.findViewById(R.id.spinnerMinute);
        minuteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMinute.setAdapter(minuteAdapter);

          spMinute.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        hourAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        for (int i = 0; i < 24; i++)
        {
            hourAdapter.add(Integer.toString(i));
        }

        Spinner spHour = (Spinner) this.findViewById(R.id.spinnerHour);
        hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spHour.setAdapter(hourAdapter);
        spHour.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        spHour.setOnItemSelectedListener(hourSelectedListener);

        Button btnOK = (Button) this.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(confirmClickListener);
        Button btnCancel = (Button) this.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(confirmClickListener);

        // Starts with the time controls hidden until a day has data.
        this.setControlsVisible(false);
    }

    /**
     * INVISIBLE keeps the controls' space in the layout, so the grid does not shift when they
     * appear.
     */
    public void setControlsVisible(boolean show)
    {
        Spinner spHour = (Spinner) this.findViewById(R.id.spinnerHour);
        Spinner spMinute = (Spinner) this.findViewById(R.id.spinnerMinute);
        Button btnOK = (Button) this.findViewById(R.id.btnOK);
        TextView splitter = (TextView) this.findViewById(R.id.textView1);

        if (show)
        {
            spHour.setVisibility(VISIBLE);
            spMinute.setVisibility(VISIBLE);
            btnOK.setVisibility(VISIBLE);
            splitter.setVisibility(VISIBLE);

        }
        else
        {
            spHour.setVisibility(INVISIBLE);
            spMinute.setVisibility(INVISIBLE);
            btnOK.setVisibility(INVISIBLE);
            splitter.setVisibility(INVISIBLE);

            // Hiding the controls also releases the lock set by a day click.
            locked = false;
        }
    }

    public void notifyObserver(String event, Object obj)
    {
        // Iterates over a snapshot array, so an observer may add or remove observers during
        // dispatch without disturbing the loop.
        CObserverContainer[] oc = (CObserverContainer[]) observers.toArray(new CObserverContainer[observers.size()]);

        for (CObserverContainer o : oc)
        {
            if (o.checkEvent(event))
            {
                o.update(this, event, obj);
            }
        }
    }

    /**
     * ArrayList.remove matches by equals, so removal depends on CObserverContainer treating a new
     * container with the same observer and event as equal.
     */
    public void removeObserver(IObserver observer, String event)
    {
        CObserverContainer container = new CObserverContainer(observer, event);
        observers.remove(container);
    }

    /**
     * Answers a "Select day" notification: shows the controls, lists only hours with data and
     * unlocks the view.
     */
    public void setDataExistTime(long[] existTimes)
    {
        setControlsVisible(true);

        Spinner spHour = (Spinner) this.findViewById(R.id.spinnerHour);

        this.existTimes = existTimes;

        int i = 0;
        int hr = 0;

        hourAdapter.clear();
        // existTimes is indexed by hour. Only hours with at least one minute bit set are offered.
        // hr is the first such hour, the one selected below.
        for (i = 0; i < existTimes.length; i++)
        {
            if ( existTimes[i]!=0 )
            {
                hourAdapter.add(Integer.toString(i));
                // Records the first hour added. Example: with only existTimes[8] nonzero, hr is 8
                // and spinner position 0 shows "8". If every entry is 0, the hour list is empty,
                // hr stays 0 and the minute list ends up empty.
                if (hourAdapter.getCount() == 1)
                    hr = i;
            }
        }
        spHour.setSelection(0);
        populateMinutes(hr);

        locked = false;
    }

    /**
     * Redraws the current month with the new mask, resetting monthCalendar to the 1st first
     * because fillDays needs it there.
     */
    public void setDayMask(int mask)
    {
        dayMask = mask;

        setMonthDate(monthCalendar.getTime());
        fillDays(dayTable);
    }

    /**
     * Only moves monthCalendar to the 1st of the given date's month; it does not redraw.
     */
    public void setMonthDate(Date dt)
    {
        monthCalendar.setTime(dt);
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Changes how both calendars split time into day fields and therefore the value from
     * getSelectTime; the grid is not redrawn.
     */
    public void setTimeZone(SimpleTimeZone tz)
    {
        monthCalendar.setTimeZone(tz);
        selectedCalendar.setTimeZone(tz);
    }
}
