/*
 * Turns a compact duration such as "3h" into milliseconds. The input is a run of digits followed
 * by a one-letter unit, and month, quarter and year count as fixed numbers of seconds. main prints
 * sample conversions.
 */
package weaver.monitor.rule.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeConverter {
    public static long convertToMillis(String input) {
        // The pattern must cover the whole string, so spaces, signs or decimals such as "1.5h" are
        // rejected. Several letters pass here but then fail the unit switch.
        Pattern pattern = Pattern.compile("^(\\d+)([a-zA-Z]+)$");
        Matcher matcher = pattern.matcher(input);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid input format: " + input);
        }

        // Too many digits make parseLong throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        long num = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2);

        // Units are case-sensitive: "m" is minutes and "M" is months, so "2m" gives 120000 while
        // "2M" gives 2 * 2629746 * 1000 = 5259492000.
        switch (unit) {
            case "s":
                return num * 1000;
            case "m":
                return num * 60 * 1000;
            case "h":
                // Because num is a long, each product is computed in long arithmetic; for example,
                // "3h" gives 3 * 60 * 60 * 1000 = 10800000.
                return num * 60 * 60 * 1000;
            case "d":
                return num * 24 * 60 * 60 * 1000;
            case "w":
                return num * 7 * 24 * 60 * 60 * 1000;
            case "M":
                return num * 2629746 * 1000; // assuming an average month length
            case "q":
                return num * 7889238 * 1000; // assuming an average quarter length
            case "y":
                return num * 31556952 * 1000; // assuming an average year length
            default:
                throw new IllegalArgumentException("Unsupported time unit: " + unit);
        }
    }

    public static void main(String[] args) {
        String[] examples = {"2s", "124m", "3h", "3d", "123w", "232312M", "41241q", "231234y"};

        for (String example : examples) {
            try {
                long millis = convertToMillis(example);
                System.out.println(example + " => " + millis + " milliseconds");
            } catch (IllegalArgumentException e) {
                // A failing sample is reported on stderr, and the loop goes on with the next one.
                System.err.println("Error processing " + example + ": " + e.getMessage());
            }
        }
    }

}
