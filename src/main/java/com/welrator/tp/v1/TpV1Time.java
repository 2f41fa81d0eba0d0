/*
 * Time display built on TpV1DateTime. setDate formats the hour, the minutes and optionally the
 * seconds into the dynamic text, following timeFormat and hourFormat. Each format setter fires a
 * property change, invalidates the view and re-applies the current date so the text follows the
 * new format. When the UI is shown while running, a task scheduled every second pulls the
 * controller time; it reschedules itself only while the display is shown and running.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.TimeAbs;
import com.welrator.tp.ev.TpEventManager;

public class TpV1Time extends TpV1DateTime 
{
    //----- Property Names -----

    /**
     * see getHourFormat()
     */
    public final static String PROP_HOUR_FORMAT = "hourFormat";

    /**
     * see getTimeFormat()
     */
    public final static String PROP_TIME_FORMAT = "timeFormat";

    /**
     * see isShowClock()
     */
    public final static String PROP_SHOW_CLOCK = "showClock";

    //----- Variables -----

    protected TimeFormat timeFormat = TimeFormat.HhMmSs;

    /**
     * With any value other than H24, hours above 12 are reduced by 12.
     */
    protected HourFormat hourFormat = HourFormat.H24;

    /**
     * Only fires a change and invalidates here; it is not read while formatting.
     */
    protected boolean showClock = false;

    //----- Properties -----

    public TimeFormat getTimeFormat()
    {
        return timeFormat;
    }

    public void setTimeFormat(TimeFormat timeFormat)
    {
        TimeFormat old = this.timeFormat;
        this.timeFormat = timeFormat;
        if (old != timeFormat)
        {
            firePropertyChange(PROP_TIME_FORMAT, old, timeFormat);
            // Invalidated before the text is rebuilt, so the repaint also covers the new text.
            this.invalidate();
            // The shown text is rebuilt in the new format.
            if (getDate() != null)
            {
                // Re-applying the same date rebuilds the text; with no date yet there is nothing
                // to rebuild.
                setDate(getDate());
            }
        }
    }

    public HourFormat getHourFormat()
    {
        return hourFormat;
    }

    public void setHourFormat(HourFormat hourFormat)
    {
        HourFormat old = this.hourFormat;
        this.hourFormat = hourFormat;
        if (old != hourFormat)
        {
            firePropertyChange(PROP_HOUR_FORMAT, old, hourFormat);
            this.invalidate();
            if (getDate() != null)
            {
                setDate(getDate());
            }
        }
    }

    public boolean isShowClock()
    {
        return showClock;
    }

    public void setShowClock(boolean showClock)
    {
        boolean old = this.showClock;
        this.showClock = showClock;
        if (old != showClock)
        {
            firePropertyChange(PROP_SHOW_CLOCK, old, showClock);
            this.invalidate();
        }
    }

    @Override
    public void setDate(TimeAbs date)
    {
        // date must not be null: super.setDate runs first, and the next read of the hour would
        // then throw.
        super.setDate(date);

        // translate time structure
        StringBuilder sb = new StringBuilder();

        int h = date.getTimeHour();
        // Example: 15:07:09 with AmPm and HhMmSs gives "3:07:09PM", with H24 "15:07:09". Hour 0
        // stays "0" and 12 stays "12"; the hour is never zero-padded.
        if (hourFormat != HourFormat.H24 && h > 12)
        {
            h -= 12;
        }
        sb.append(h).append(':');

        // Minutes, and seconds below, get a leading zero, so 5 becomes "05".
        int m = date.getTimeMinute();
        if (m < 10)
        {
            sb.append('0');
        }
        sb.append(m);

        if (this.timeFormat == TimeFormat.HhMmSs)
        {
            sb.append(':');
            int s = date.getTimeSecond();
            if (s < 10)
            {
                sb.append('0');
            }
            sb.append(s);
        }

        // The suffix comes from the unreduced hour and is appended with no space, so 12:30 gives
        // "12:30PM" in HhMm.
        if (this.hourFormat == HourFormat.AmPm)
        {
            if (date.getTimeHour() < 12)
            {
                sb.append("AM");
            }
            else
            {
                sb.append("PM");
            }
        }

        // The built string replaces the dynamic text.
        this.setDynamicText(sb.toString());
    }

    @Override
    protected void onUiShown()
    {
        super.onUiShown();
        if (this.isRunning())
        {
            // The first update comes one second after the UI is shown, not at once.
            TpEventManager.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked on each tick, so hiding or stopping ends the chain without any
                        // cancel call.
                        if (TpV1Time.this.isUiShown() && TpV1Time.this.isRunning())
                        {
                            TpV1Ctrl ctrl = TpV1Time.this.getCtrl();
                            if (ctrl != null)
                            {
                                TpV1Time.this.setDate(ctrl.getCtrlTime());
                            }
                            // Re-queues the same Runnable, one update per second while the
                            // conditions hold.
                            TpEventManager.invokeLater(this, 1000L);
                        }
                    }
                }, 1000L);
        }
    }
}
