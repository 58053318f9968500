package nl.ixvodex.netcdf.s3;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.text.Translator;

/**
 * Helpers that expand %DATE_TIME(pattern)% templates in urls into one url per time step.
 */
final class S3BucketsParserUtils {

    private final static char TAG_SEPARATOR_CHARACTER = '%';

    private S3BucketsParserUtils() {
    }

    /**
     * Replaces the time tag in text based on the multi character delimiter pattern
     * (%DATE_TIME(yyyyMMdd'T'HHmmss)%) with the specific date time string
     * based on the pattern between the round brackets
     * @param text the text containing the tag to be replaced
     * @param tag the key specifying the tag
     * @param timeMillis in milliseconds utc.
     * @param defaultTimeZone used for resolving
     */
    static String replaceTimeTag(String text, String tag, long timeMillis, TimeZone defaultTimeZone) throws ParseException {

        Translator dateTimeTranslator = tagText -> {
            String trimmedTagText = tagText.trim();
            int bracket1 = trimmedTagText.indexOf( '(' );
            int bracket2 = trimmedTagText.lastIndexOf( ')' );
            if ((bracket1 == -1) || (bracket2 == -1))
                throw new ParseException( "Incorrect brackets for tag '" + tag + "'  in text: " + tagText, 0 );

            // The pattern lies between the first '(' and the last ')'. It is formatted in
            // defaultTimeZone, not UTC.
            String datePattern = trimmedTagText.substring( bracket1 + 1, bracket2 ).trim();
            FastDateFormat dateFormat = FastDateFormat.getInstance( datePattern, defaultTimeZone, Locale.US, null );
            return dateFormat.format( timeMillis );
        };
        // A tag runs from "%" plus the tag name up to the next "%".
        String prefix = TAG_SEPARATOR_CHARACTER + tag;
        return TextUtils.replaceTagsWithMultiCharacterDelimiters( text, prefix, String.valueOf( TAG_SEPARATOR_CHARACTER ), dateTimeTranslator );

    }

    static Long[] getTimesForUrlTemplate(Period relativeViewPeriod, String referenceUrl, TimeZone defaultTimeZone) throws ParseException {
        String[] allTagTexts = TextUtils.getTextsBetweenChars( referenceUrl, TAG_SEPARATOR_CHARACTER, TAG_SEPARATOR_CHARACTER );
        int lowestUnit = getLowestCalendarUnit( allTagTexts );
        return getTimesForUrlTemplate( relativeViewPeriod, lowestUnit, defaultTimeZone );
    }

    /**
     * Picks the finest unit used by any tag. Calendar constants rise from YEAR (1) to MONTH (2) to
     * DAY_OF_MONTH (5), so the larger value is finer. Each pattern must end in d, M or y just
     * before ')'; for example "(yyyyMMdd)" gives days.
     */
    private static int getLowestCalendarUnit(String[] allTagTexts) throws ParseException {
        int lowestTimeUnitInUrl = Calendar.YEAR;// Descending timeUnits Year/Month/DayOfMonth amongst generated templateUrls
        for (String tag : allTagTexts) {
            int timeUnit = -1; // default does not fit Calendar.xxx and indicates a problem
            // parenthesis defined pattern should refer enough members of the requested time metric
            if (tag.contains( "d)" ))
                timeUnit = Calendar.DAY_OF_MONTH;
            else if (tag.contains( "M)" ))
                timeUnit = Calendar.MONTH;
            else if (tag.contains( "y)" ))
                timeUnit = Calendar.YEAR;

            if (timeUnit == -1)
                throw new ParseException( "Unsupported date/time pattern in tag  " + tag, 0 );

            if (timeUnit > lowestTimeUnitInUrl)
                lowestTimeUnitInUrl = timeUnit;

        }

        return lowestTimeUnitInUrl;
    }

    private static Long[] getTimesForUrlTemplate(Period relativeViewPeriod, int lowestCalendarUnit, TimeZone defaultTimeZone) {
        // Steps are counted in the default time zone, in which the tags are formatted.
        Calendar calendar = FastGregorianCalendar.getInstance( defaultTimeZone, Locale.US, null );
        calendar.setTimeInMillis( relativeViewPeriod.getStartTime() );
        long utcEndTimeInMillis = relativeViewPeriod.getEndTime();
        List<Long> utcTimeStampMillis = new ArrayList<>();

        // Steps from the period start by one unit while not past the end. For example, start 15
        // Jan, end 10 Mar and unit month give 15 Jan and 15 Feb; addEndTime then adds 10 Mar.
        while (calendar.getTimeInMillis() <= utcEndTimeInMillis) {
            utcTimeStampMillis.add( calendar.getTimeInMillis() );
            // Adding a month clamps the day, so 31 Jan steps to the last day of February, and
            // later steps keep that smaller day.
            calendar.add( lowestCalendarUnit, 1 );
        }

        // The period start must not be after its end, otherwise the list is empty when its last
        // element is read here.
        if (addEndTime( utcTimeStampMillis.get( utcTimeStampMillis.size() - 1 ), utcEndTimeInMillis, calendar, lowestCalendarUnit )) {
            utcTimeStampMillis.add( Long.valueOf( utcEndTimeInMillis ) );
        }

        return utcTimeStampMillis.toArray( new Long[utcTimeStampMillis.size()] );
    }

    /**
     * Add the end day if this does not break the years/months/days option
     */
    private static boolean addEndTime(long lastDateTimeMillis, long endDateTimeMillis, final Calendar calendar, int calendarUnit) {
        // This overwrites the state of the caller's calendar.
        calendar.setTimeInMillis( lastDateTimeMillis );
        int lastYear = calendar.get( Calendar.YEAR );
        int lastMonth = calendar.get( Calendar.MONTH );
        int lastDay = calendar.get( Calendar.DAY_OF_MONTH );

        calendar.setTimeInMillis( endDateTimeMillis );
        int endYear = calendar.get( Calendar.YEAR );
        int endMonth = calendar.get( Calendar.MONTH );
        int endDay = calendar.get( Calendar.DAY_OF_MONTH );

        if (calendarUnit == Calendar.YEAR) // if the difference in year
            return lastYear < endYear;

        // Dates are rebuilt without time of day, so an end later on the same day as the last step
        // adds nothing.
        calendar.clear();
        calendar.set( lastYear, lastMonth, lastDay );
        long lastDate = calendar.getTimeInMillis();

        calendar.clear();
        calendar.set( endYear, endMonth, endDay );
        long endDate = calendar.getTimeInMillis();

        // For months the end must also fall in a different month, so a last step of 15 Feb and an
        // end of 28 Feb yield no extra time.
        if (calendarUnit == Calendar.MONTH) // if the difference in year/month
            return (lastDate < endDate) && (lastMonth != endMonth);

        return lastDate < endDate; // Day
    }

}
