/*
 * Represents a release version made of a dotted major part and a date, written as text like
 * 1.2.3-20200105. A Version comes either from parsing that text in of or from fromMajorVersion
 * with today's date, and it can be printed in several formats.
 */
package ixledex.script;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Check;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version {

    /**
     * Three dot-separated numbers, a hyphen, then a four-digit year, two-digit month and two-digit
     * day, captured as groups 2 to 4.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+[.][0-9]+[.][0-9]+)[-]([0-9]{4})([0-9]{2})([0-9]{2})");

    private final String majorVersion;
    private final int day;
    private final int month;
    private final int year;

    @Override
    public String toString() {
        return getVersion();
    }

    public String toLongString() {
        return getVersion() + " [" + getVersionString() + "]";
    }

    public String getVersion() {
        return getVersion("-");
    }

    /**
     * With separator _ the example gives 1.2.3_20200105; zero padding keeps the date at a fixed
     * width.
     */
    public String getVersion(final String separator) {
        return String.format("%s%s%04d%02d%02d", majorVersion, separator, year, month, day);
    }

    /**
     * Day-first form: the example gives 1.2.3 05/01/2020.
     */
    public String getVersionString() {
        return String.format("%s %02d/%02d/%04d", majorVersion, day, month, year);
    }

    /**
     * The whole string must match the pattern. The parsed parts are then formatted back into text
     * and compared with the input, and any difference throws IllegalStateException.
     */
    public static Version of(final String version) {
        final Matcher matcher = VERSION_PATTERN.matcher(version);
        Check.checkState(matcher.matches());

        final String majorVersion = matcher.group(1);
        final int year = ParserUtils.parseInt(matcher.group(2));
        final int month = ParserUtils.parseInt(matcher.group(3));
        final int day = ParserUtils.parseInt(matcher.group(4));

        final Version v = new Version(majorVersion, day, month, year);
        if (!version.equals(v.getVersion())) {
            throw new IllegalStateException(version + " != " + v.getVersion());
        }
        return v;
    }

    public static Version fromMajorVersion(final String majorVersion) {
        // Takes the current date from the system clock in the default time zone.
        final LocalDate now = LocalDate.now();
        return new Version(majorVersion, now.getDayOfMonth(), now.getMonthValue(), now.getYear());
    }

    private Version(final String majorVersion, final int day, final int month, final int year) {
        this.majorVersion = majorVersion;
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

}
