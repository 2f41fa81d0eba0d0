/*
 * Holds a calendar date and time of day, with no time zone, as one long whose decimal digits read
 * yyyymmddhhmmss, so when every field is in range numeric order of that long is chronological
 * order. A lazily built Calc unpacks the digits and adds a Julian Day Number, and most getters
 * read through getCalc. addDays and addSeconds change the Calc and then repack it into the long,
 * while setTime rewrites the low six digits and drops the Calc. Either half may be invalid, as
 * with the zero date of time-only values, and the string forms show such halves as dashes.
 * CalcSunsetSunrise computes cached per-date sunrise and sunset times for a location and returns
 * them as TimeAbs values in a SunsetSunrise.
 */
package com.welrator.tp.comp;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class TimeAbs implements Serializable, Comparable, Cloneable {
    /**
     * Packed decimal value; for example year 1, month 2, day 3, 04:05:06 is stored as 10203040506.
     */
    protected long time = 0;

    /**
     * Unpacked view shared by the getters; every mutator either repacks time from it or nulls it
     * so the two never disagree. Being transient, it is null after deserialization and rebuilt on
     * the next getCalc.
     */
    protected transient Calc cache = null;

    /**
     * Fields are packed as given with no range check, so out-of-range values spill into
     * neighbouring digits.
     */
    protected TimeAbs(int year, int month, int day, int hour, int min, int sec) {
        time = pack(year, month, day, hour, min, sec);
    }

    /**
     * Takes an already packed yyyymmddhhmmss value, not epoch milliseconds.
     */
    public TimeAbs(long time) {
        this.time = time;
    }

    /**
     * Only the six fields are packed; the Calc itself is not kept as cache.
     */
    public TimeAbs(Calc calc) {
        this.time = pack(calc.year, calc.month, calc.day, calc.hour, calc.min, calc.sec);
    }

    public TimeAbs(TimeAbs src) {
        time = src.time;
    }

    /**
     * Keeps the date digits of one value and the time-of-day digits of the other; a null argument
     * leaves its half zero. Example: date 10203040506 gives 10203000000, time 10203040506 gives
     * 40506, result 10203040506.
     */
    public TimeAbs(TimeAbs date, TimeAbs time) {
        long value = 0;

        // year, month, day : yyyymmdd000000
        if (date != null) {
            // Integer division then multiplication clears the six time digits.
            value = (date.time / 1000000) * 1000000;
        }

        // hour, minute, second : 6 digits / hhiiss
        if (time != null) {
            // The remainder keeps only the hhmmss digits.
            value += time.time % 1000000;
        }

        this.time = value;
    }

    /**
     * The Calc built from the calendar is kept as cache, so its JDN comes from the calendar
     * fields.
     */
    public TimeAbs(Calendar cal) {
        cache = new Calc(cal);

        this.time = pack(cache.year, cache.month, cache.day, cache.hour, cache.min, cache.sec);
    }

    /**
     * The instant is read as wall-clock fields in the given zone; the zone itself is not stored.
     */
    public TimeAbs(Date time, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(time);

        cache = new Calc(cal);

        this.time = pack(cache.year, cache.month, cache.day, cache.hour, cache.min, cache.sec);
    }

    /**
     * Synchronized lazy creation. The returned Calc is the live cache, so writing its fields
     * changes what the getters report without changing time.
     */
    public synchronized Calc getCalc() {
        if (cache == null) {
            cache = new Calc(this);
        }

        return cache;
    }

    @Override
    public Object clone() {
        // Copies only the packed value; the clone builds its own Calc when first needed.
        return new TimeAbs(this);
    }

    /**
     * Each step shifts the running value two decimal digits left. Example: pack(1,2,3,4,5,6) =
     * 10203040506. Year may use any number of digits, but any other field above 99 carries into
     * the field before it.
     */
    public final long pack(int year, int month, int day, int hour, int min, int sec) {
        long res = year;

        res = res * 100 + month;
        res = res * 100 + day;
        res = res * 100 + hour;
        res = res * 100 + min;
        res = res * 100 + sec;

        return res;
    }

    public long getTimeAbs() {
        return time;
    }

    /**
     * isDateValid and isTimeValid call getCalc, which is why cache can be read directly below. A
     * valid date with an invalid time gives midnight. A time-only value sets the clock fields and
     * marks year, month and date unset. If both halves are invalid, the calendar keeps the current
     * instant from getInstance.
     */
    public Calendar getCalendar(TimeZone tz) {
        Calendar res = Calendar.getInstance(tz);

        if (isDateValid() == true) {
            // Calendar months are zero based
            if (isTimeValid() == true) {
                res.set(cache.year, cache.month - 1, cache.day, cache.hour, cache.min, cache.sec);
            } else {
                res.set(cache.year, cache.month - 1, cache.day, 0, 0, 0);
            }
        } else if (isTimeValid() == true) {
            res.set(Calendar.HOUR_OF_DAY, cache.hour);
            res.set(Calendar.MINUTE, cache.min);
            res.set(Calendar.SECOND, cache.sec);
            res.clear(Calendar.YEAR);
            res.clear(Calendar.MONTH);
            res.clear(Calendar.DATE);
        }

        return res;
    }

    /**
     * Treats the fields as UTC; no zone is applied.
     */
    public long getUnixMillis() {
        return getCalc().getUnixMillis();
    }

    public Date getUnixDate() {
        return new Date(getCalc().getUnixMillis());
    }

    public Calendar getCalendar() {
        return getCalendar(TimeZone.getDefault());
    }

    public boolean isDateValid() {
        return getCalc().isDateValid();
    }

    public boolean isTimeValid() {
        return getCalc().isTimeValid();
    }

    /**
     * Compares the yyyymmdd digits only; the argument must not be null.
     */
    public boolean isSameDay(TimeAbs date) {
        return time / 1000000 == date.time / 1000000;
    }

    /**
     * Like the other field getters, returns the decoded field as stored, with no range check.
     */
    public int getTimeYear() {
        return getCalc().year;
    }

    public int getTimeMonth() {
        return getCalc().month;
    }

    public int getTimeDay() {
        return getCalc().day;
    }

    public int getTimeHour() {
        return getCalc().hour;
    }

    public int getTimeMinute() {
        return getCalc().min;
    }

    /**
     * Returns 1..7 using Calendar's numbering, or -1 when the date is invalid.
     */
    public int getDayOfWeek() {
        return getCalc().getDayOfWeek();
    }

    public int getSecOfDay() {
        return getCalc().getSecOfDay();
    }

    /**
     * getCalc is called for its side effect of filling cache, which the next line reads directly.
     * setJDN rederives year, month and day, while the time of day is untouched before repacking.
     */
    public synchronized void addDays(int days) {
        getCalc();
        cache.setJDN(cache.JDN + days);

        time = pack(cache.year, cache.month, cache.day, cache.hour, cache.min, cache.sec);
    }

   /**
    * getCalc returns the same object as cache, so the repack below sees the updated fields,
    * including any day carry.
    */
   public synchronized void addSeconds(int secs) {
        getCalc().addSeconds(secs);

        time = pack(cache.year, cache.month, cache.day, cache.hour, cache.min, cache.sec);
    }

    /**
     * No range check is applied. Example: 10203040506 with setTime(23,59,0) becomes 10203000000 +
     * 230000 + 5900 = 10203235900.
     */
    public synchronized void setTime(int hour, int min, int sec) {
        /* Set time by discarding time data */
        time = (time / 1000000) * 1000000 + (hour * 10000) + (min * 100) + sec;

        /* Discard cache */
        cache = null;
    }

    public int getTimeSecond() {
        return getCalc().sec;
    }

    /**
     * Orders by the packed value. A null argument ranks below this (returns 1), any non-TimeAbs
     * ranks above it (returns -1), and the same reference gives 0.
     */
    public int compareTo(Object o) {
        int res = 0;

        long otime = 0;

        if (o != this) {
            if (o == null) {
                res = 1;
            } else if ((o instanceof TimeAbs) == false) {
                res = -1;
            } else {
                otime = ((TimeAbs) o).time;

                if (time > otime) {
                    res = 1;
                } else if (time < otime) {
                    res = -1;
                }
            }
        }

        return res;
    }

    /**
     * Equality is on the packed value alone, matching compareTo and hashCode.
     */
    @Override
    public boolean equals(Object o) {
        boolean res = false;

        if (this == o) {
            res = true;
        } else if (o instanceof TimeAbs) {
            res = (time == ((TimeAbs) o).time);
        }

        return res;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, the same scheme Long.hashCode uses.
        return (int) (time ^ (time >>> 32));
    }

    public String toStringDate() {
        return getCalc().toStringDate();
    }

    public String toStringTime(boolean showSeconds) {
        return getCalc().toStringTime(showSeconds);
    }

    @Override
    public String toString() {
        return getCalc().toString();
    }

    /**
     * Mutable unpacked form of a TimeAbs with public fields. JDN is kept in step with year, month
     * and day by the constructors and setJDN; writing the date fields directly does not update it.
     */
    public static class Calc {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int min;
        public int sec;

        /** Julian day number for date */
        public long JDN;

        /**
         * Peels two digits at a time from the right: seconds, minutes, hours, day, month, then up
         * to four digits of year.
         */
        public Calc(TimeAbs time) {
            long tmp = time.time;

            sec = (int) (tmp % 100);
            tmp = tmp / 100;

            min = (int) (tmp % 100);
            tmp = tmp / 100;

            hour = (int) (tmp % 100);
            tmp = tmp / 100;

            day = (int) (tmp % 100);
            tmp = tmp / 100;

            month = (int) (tmp % 100);
            tmp = tmp / 100;

            // Only the low four digits are kept, so a longer year loses its leading digits.
            year = (int) (tmp % 10000);

            // A year of 0, as in time-only values, gets JDN 0 instead of a computed day number.
            if (year > 0) {
                // Gregorian-to-JDN: a is 1 for January and February, moving them to the end of a
                // March-based year so the leap day comes last. Example: day 1, month 1, year 1970
                // gives a=1, y=6769, m=10 and JDN 2440588.
                int a = (14 - month) / 12;
                int y = year + 4800 - a;
                int m = month + (12 * a) - 3;

                // Convert to Julian Day Number
                JDN = day + ((153 * m + 2) / 5) + (365 * y) + (y / 4) - (y / 100) + (y / 400) - 32045;
            } else {
                JDN = 0;
            }
        }

        /**
         * Unlike the packed constructor, JDN is computed here for any year.
         */
        public Calc(Calendar cal) {
            year = cal.get(Calendar.YEAR);
            // Calendar months are zero based.
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);

            hour = cal.get(Calendar.HOUR_OF_DAY);
            min = cal.get(Calendar.MINUTE);
            sec = cal.get(Calendar.SECOND);

            int a = (14 - month) / 12;
            int y = year + 4800 - a;
            int m = month + (12 * a) - 3;

            // Convert to Julian Day Number
            JDN = day + ((153 * m + 2) / 5) + (365 * y) + (y / 4) - (y / 100) + (y / 400) - 32045;
        }

        /**
         * Field-by-field copy, including JDN.
         */
        public Calc(Calc src) {
            this.year = src.year;
            this.month = src.month;
            this.day = src.day;

            this.hour = src.hour;
            this.min = src.min;
            this.sec = src.sec;

            this.JDN = src.JDN;
        }

        /**
         * Only a coarse range check; it does not know month lengths, so day 31 of month 2 passes.
         */
        public boolean isDateValid() {
            return year > 0 && month > 0 && month <= 12 && day > 0 && day <= 31;
        }

        public boolean isTimeValid() {
            return hour >= 0 && hour < 24 && min >= 0 && min < 60 && sec >= 0 && sec < 60;
        }

        /**
         * With JDN 2440588 this gives (2440589 % 7) + 1 = 5, which is Calendar.THURSDAY.
         */
        public int getDayOfWeek() {
            return isDateValid() == true ? (int)((JDN + 1) % 7) + 1 : -1;
        }

        /**
         * Example: 13:05:09 gives 46800 + 300 + 9 = 47109; an invalid time gives 0.
         */
        public int getSecOfDay() {
            return isTimeValid() == true ? hour * 3600 + min * 60 + sec : 0;
        }

        /**
         * Whole days after the epoch JDN 2440588 count as 86400000 ms each, and earlier days add
         * nothing. Example: JDN 2440589 at 01:00:00 gives 86400000 + 3600000 = 90000000.
         */
        public long getUnixMillis() {
            long res = 0;

            if (JDN > 2440588) {
                // JDN is a long, so the product does not overflow int.
                res = (JDN - 2440588) * 86400000;
            }

            // At most 23*3600000 + 59*60000 + 59*1000, which fits in an int.
            res += isTimeValid() == true ? (hour * 3600000) + (min * 60000) + (sec * 1000) : 0;

            return res;
        }

        /**
         * Inverse of the JDN formula; for example, 2440588 yields day 1, month 1, year 1970. A
         * value of zero or less clears the date to zeros, which makes isDateValid false. The time
         * fields are never touched.
         */
        public void setJDN(long jdn) {
            if (jdn <= 0) {
                JDN = 0;

                day = 0;
                month = 0;
                year = 0;

            } else {
                long J = jdn;
                int c, d, dc, da, b, db, a, y, dg, g, m;

                // Shifts the count so the 400-year, century, 4-year and year cycles below start on
                // a March 1.
                J += 32044;

                g = (int) (J / 146097);
                dg = (int) (J % 146097);

                c = (dg / 36524 + 1) * 3 / 4;
                dc = dg - c * 36524;

                b = dc / 1461;
                db = dc % 1461;

                a = (db / 365 + 1) * 3 / 4;
                da = db - a * 365;

                y = g * 400 + c * 100 + b * 4 + a;
                m = (da * 5 + 308) / 153 - 2;
                d = da - (m + 4) * 153 / 5 + 122;

                year = y - 4800 + (m + 2) / 12;
                month = (m + 2) % 12 + 1;
                day = d + 1;

                JDN = jdn;
            }
        }

        /**
         * Works on seconds of day, so an invalid time is treated as 00:00:00. Whole days of
         * overflow or underflow move JDN through setJDN, which also rebuilds the date fields.
         */
        public void addSeconds(int delta) {
            int s = getSecOfDay();
            int JDNcarry;

            // Add ( +ve or -ve )
            s += delta;

            // Example: 00:00:00 minus 1 gives s=1, carry -((1+86399)/86400) = -1, then
            // s=(86400-1)%86400 = 86399, so 23:59:59 on the previous day. Minus 86400 gives carry
            // -1 and 00:00:00.
            if (s < 0) {
                // Whole day borrow
                s = -s;
                JDNcarry = -((s + 86399) / 86400);

                // Calculate seconds of day
                s = (86400 - (s % 86400)) % 86400;
                hour = s / 3600;
                s = s % 3600;
                min = s / 60;
                sec = s % 60;

                if (JDNcarry != 0) {
                    setJDN(JDN + JDNcarry);
                }
            } else {
                // Days carry
                JDNcarry = s / 86400;
                // Example: s=90000 gives carry 1 and s=3600, so 01:00:00 on the next day.
                s = s % 86400;
                hour = s / 3600;
                s = s % 3600;
                min = s / 60;
                sec = s % 60;

                if (JDNcarry != 0) {
                    setJDN(JDN + JDNcarry);
                }
            }
        }

        /**
         * Gives year/mm/dd with month and day padded to two digits; the year is not padded.
         */
        public String toStringDate() {
            StringBuilder sb = new StringBuilder();

            if (isDateValid() == true) {
                sb.append(year);
                sb.append('/');
                if (month < 10) {
                    sb.append('0');
                }
                sb.append(month);
                sb.append('/');
                if (day < 10) {
                    sb.append('0');
                }
                sb.append(day);
            } else {
                sb.append("----/--/--");
            }

            return sb.toString();
        }

        /**
         * Gives hh:mm or hh:mm:ss; the dash placeholder has the same width.
         */
        public String toStringTime(boolean showSeconds) {
            StringBuilder sb = new StringBuilder();

            if (isTimeValid() == true) {
                if (hour < 10) {
                    sb.append('0');
                }
                sb.append(hour);
                sb.append(':');
                if (min < 10) {
                    sb.append('0');
                }
                sb.append(min);

                if (showSeconds == true) {
                    sb.append(':');

                    if (sec < 10) {
                        sb.append('0');
                    }
                    sb.append(sec);
                }
            } else {
                if (showSeconds == true) {
                    sb.append("--:--:--");
                } else {
                    sb.append("--:--");
                }
            }

            return sb.toString();
        }

        /**
         * Joins the date and time forms with 'T' and always includes seconds.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            if (isDateValid() == true) {
                sb.append(year);
                sb.append('/');
                if (month < 10) {
                    sb.append('0');
                }
                sb.append(month);
                sb.append('/');
                if (day < 10) {
                    sb.append('0');
                }
                sb.append(day);
            } else {
                sb.append("----/--/--");
            }

            sb.append('T');

            if (isTimeValid() == true) {
                if (hour < 10) {
                    sb.append('0');
                }
                sb.append(hour);
                sb.append(':');
                if (min < 10) {
                    sb.append('0');
                }
                sb.append(min);
                sb.append(':');
                if (sec < 10) {
                    sb.append('0');
                }
                sb.append(sec);
            } else {
                sb.append("--:--:--");
            }

            return sb.toString();
        }
    }

    /**
     * Computes local sunrise and sunset for one location; the zenith constants are angles in
     * radians. Results are cached by date only, so changing latitude, longitude, tz or zenith
     * later still returns earlier results for dates already cached.
     */
    public static class CalcSunsetSunrise {
        public static final double ZENITH_OFFICIAL = Math.toRadians(90.5);

        public static final double ZENITH_CIVIL = Math.toRadians(96.0);

        public static final double ZENITH_NAUTICAL = Math.toRadians(102.09);

        public static final double ZENITH_ASTRONOMICAL = Math.toRadians(108.0);

        /**
         * Key is year*10000 + month*100 + day. The map is not synchronized and stops growing at
         * 365 entries.
         */
        private HashMap<Integer, SunsetSunrise> cache = new HashMap<Integer, SunsetSunrise>();

        public double latitude;

        public double longitude;

        public TimeZone tz;

        /** Zenith angle (rad) */
        public double zenith;

        public CalcSunsetSunrise(double latitude, double longitude, TimeZone tz, double zenith) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.tz = tz;
            this.zenith = zenith;
        }

        public CalcSunsetSunrise(double latitude, double longitude, TimeZone tz) {
            this(latitude, longitude, tz, ZENITH_OFFICIAL);
        }

        /**
         * Method calculating sunset/sunrise for current date
         *
         * @return Sunset/sunrise for current date
         */
        public SunsetSunrise calc() {
            // "Today" comes from the default zone's calendar, not from tz.
            TimeAbs.Calc calc = new TimeAbs.Calc(Calendar.getInstance());
            return calc(calc.year, calc.month, calc.day);
        }

        /**
         * Method calculating sunset/sunrise for specified date.
         *
         * Results are cached per date. A {@code null} sunrise or sunset means
         * the sun does not rise or set on that day at this location.
         *
         * @param year Date
         * @param month Date
         * @param day Date
         *
         * @return Sunset/sunrise for specified date
         */
        public SunsetSunrise calc(int year, int month, int day) {
            /** integer used as map key */
            Integer key = year * 10000 + month * 100 + day;

            /** result data set */
            SunsetSunrise res = cache.get(key);

            // A cache hit skips the whole calculation.
            if (res != null) {
                // Use cached data
            } else {
                /** approximate day number for sunrise (06:00 local) */
                double tr;

                /** approximate day number for sunset (18:00 local) */
                double ts;

                /** sun's mean anomaly for morning */
                double Mr;

                /** sun's mean anomaly for evening */
                double Ms;

                /** sun's mean anomaly for morning (rad) */
                double Mr_rad;

                /** sun's mean anomaly for evening (rad) */
                double Ms_rad;

                /** sun's true longitude for morning */
                double Lr;

                /** sun's true longitude for evening */
                double Ls;

                /** sun's right ascension for morning */
                double RAr;

                /** sun's right ascension for evening */
                double RAs;

                /** temporary variable used to adjust RAr, RAs */
                double Lquadrant;

                /** temporary variable used to adjust RAr, RAs */
                double RAquadrant;

                /** cosine of sun's declination for morning */
                double cosDecr;

                /** cosine of sun's declination for evening */
                double cosDecs;

                /** local time of sunrise (hours) */
                double Tr;

                /** local time of sunset (hours) */
                double Ts;

                /** cosine of local hour angle for morning */
                double cosHr;

                /** cosine of local hour angle for evening */
                double cosHs;

                /** sine of sun's declination for morning */
                double sinDecr;

                /** sine of sun's declination for evening */
                double sinDecs;

                /** noon (UTC) of the date in unix milliseconds */
                long unixDAY;

                // The same JDN formula as Calc, minus the epoch JDN, times ms per day, plus 12
                // hours, gives noon UTC of the date. That instant is what tz.getOffset is asked
                // about, so the offset in force at that noon is used.
                int b = (14 - month) / 12;
                int y = year + 4800 - b;
                int m = month + (12 * b) - 3;
                unixDAY = ((((153 * m + 2) / 5) + day + (365L * y) + y / 4 - y / 100 + y / 400 - 32045L - 2440588L) * 86400000L)
                        + 43200000L;

                // day of the year
                int n1 = 275 * month / 9;
                // Day of year: n2 is 0 for January and February, otherwise 1, and n3 is 1 when
                // year is divisible by 4, otherwise 2. Example: March 1 gives 91 - 2 + 1 - 30 = 60
                // in a common year, or 61 in a leap year.
                int n2 = (month + 9) / 12;
                int n3 = 1 + ((year - 4 * (year / 4) + 2) / 3);
                int n = (n1 - (n2 * n3) + day - 30);

                // longitude to hour value
                double lngHour = (longitude / 15.0);

                // The day number is advanced to 06:00 or 18:00 local solar time; lngHour is the
                // longitude in hours, positive east.
                tr = n + ((6.0 - lngHour) / 24);
                ts = n + ((18.0 - lngHour) / 24);

                // sun's mean anomaly
                Mr = 0.9856 * tr - 3.289;
                // Mean anomaly in degrees.
                Ms = 0.9856 * ts - 3.289;

                Mr_rad = Math.toRadians(Mr);
                Ms_rad = Math.toRadians(Ms);

                // sun's true longitude
                Lr = (1.916 * Math.sin(Mr_rad)) + Mr + (0.020 * Math.sin(2 * Mr_rad)) + 282.634;
                // True longitude in degrees, not reduced to 0..360 before use.
                Ls = (1.916 * Math.sin(Ms_rad)) + Ms + (0.020 * Math.sin(2 * Ms_rad)) + 282.634;

                // sun's right ascension
                RAr = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(Lr))));
                // atan returns -90..90 degrees, so the quadrant step below is needed.
                RAs = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(Ls))));

                // RA needs to be in same quadrant as L
                Lquadrant = (Math.floor(Lr / 90)) * 90;
                // Adds the difference of the 90-degree floors. Example: L=200 has quadrant 180,
                // and an RA of 21 has quadrant 0, so RA becomes 201.
                RAquadrant = (Math.floor(RAr / 90)) * 90;
                RAr = RAr + (Lquadrant - RAquadrant);
                Lquadrant = (Math.floor(Ls / 90)) * 90;
                RAquadrant = (Math.floor(RAs / 90)) * 90;
                RAs = RAs + (Lquadrant - RAquadrant);

                // RA convert to hours
                RAr = RAr / 15;
                // 15 degrees per hour.
                RAs = RAs / 15;

                // declination of the sun
                sinDecr = 0.39782 * Math.sin(Math.toRadians(Lr));
                // The cosine of the declination comes from its sine through asin.
                cosDecr = Math.cos(Math.asin(sinDecr));
                sinDecs = 0.39782 * Math.sin(Math.toRadians(Ls));
                cosDecs = Math.cos(Math.asin(sinDecs));

                // cosine of the sun's local hour angle for the zenith
                cosHr = (Math.cos(this.zenith) - Math.sin(Math.toRadians(latitude)) * sinDecr)
                        / (Math.cos(Math.toRadians(latitude)) * cosDecr);
                // Outside -1..1 means the sun never reaches the zenith angle that day.
                cosHs = (Math.cos(this.zenith) - Math.sin(Math.toRadians(latitude)) * sinDecs)
                        / (Math.cos(Math.toRadians(latitude)) * cosDecs);

                /** result for this date */
                SunsetSunrise res2 = new SunsetSunrise(null, null);

                // The sunrise field then stays null.
                if ((cosHr > 1) || (cosHr < -1)) {
                    /* no sunrise */
                } else {
                    // local hour angle in hours
                    Tr = (360 - Math.toDegrees(Math.acos(cosHr))) / 15.0;

                    // sunrise
                    Tr = (Tr + RAr) - (0.06571 * tr) - 6.622 - lngHour;
                    // The hour angle, right ascension and time correction give UTC hours after
                    // lngHour is taken off. The zone offset at noon UTC is then added in hours;
                    // for example, 3600000 ms adds 1.0.
                    Tr += tz.getOffset(unixDAY) / (1000.0 * 60.0 * 60.0);

                    // Normalize to 0..24 hours
                    while (Tr < 0.0) {
                        // Wraps the result into one day.
                        Tr += 24.0;
                    }
                    while (Tr > 24.0) {
                        Tr -= 24.0;
                    }

                    // Truncates to whole minutes with seconds 0. Example: 6.75 gives 06:45.
                    int hour = (int) Tr;
                    int min = (int) ((Tr - hour) * 60);

                    // Uses the protected field constructor, so the date is the requested date even
                    // when the local time wrapped.
                    res2.sunrise = new TimeAbs(year, month, day, hour, min, 0);
                }

                // The sunset field then stays null.
                if ((cosHs > 1) || (cosHs < -1)) {
                    /* no sunset */
                } else {
                    // local hour angle in hours
                    Ts = Math.toDegrees(Math.acos(cosHs)) / 15.0;

                    // sunset
                    Ts = (Ts + RAs) - (0.06571 * ts) - 6.622 - lngHour;
                    // The same noon-UTC offset as sunrise is used.
                    Ts += tz.getOffset(unixDAY) / (1000.0 * 60.0 * 60.0);

                    // Normalize to 0..24 hours
                    while (Ts < 0.0) {
                        Ts += 24.0;
                    }
                    while (Ts > 24.0) {
                        Ts -= 24.0;
                    }

                    // Same truncation as sunrise.
                    int hour = (int) Ts;
                    int min = (int) ((Ts - hour) * 60);

                    res2.sunset = new TimeAbs(year, month, day, hour, min, 0);
                }

                // Once 365 dates are stored, later dates are computed on every call and never
                // cached.
                if (cache.size() < 365) {
                    cache.put(key, res2);
                }

                res = res2;
            }

            return res;
        }

    }

    /**
     * Result holder for CalcSunsetSunrise; a null field means no rise or no set that day.
     */
    public static class SunsetSunrise {
        public TimeAbs sunset = null;

        public TimeAbs sunrise = null;

        /**
         * The parameter order is sunset first, then sunrise.
         */
        public SunsetSunrise(TimeAbs sunset, TimeAbs sunrise) {
            this.sunset = sunset;
            this.sunrise = sunrise;
        }
    }

}
