/*
 * Static helpers that check and tidy user-entered text: trimmed-length limits for names,
 * passwords, emails and locations, regex checks for plain letters, email shape and a YouTube video
 * id, US-locale case changes, and formatting a mile distance in the largest unit that is at least
 * one. The methods are independent, except that capitalize uses isEmpty and toUpperCase. Some
 * methods return false or "" for null, while isValid, isEmpty, isValidEmail, capitalize, the case
 * helpers, getYoutubeVideoId and isValidLocationLength throw NullPointerException on it.
 */
package com.calbetec.calbetec.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    /**
     * @param str <b><font color="#e41919">Required:<font color="#000000"> <i>Text to be represented.</i></font></b>
     * @return true if the trimmed text has at least 1 character, false otherwise.
     */
    public static boolean isValid(String str)
    {
        // Whitespace-only text such as "   " counts as not valid.
        return (str.trim().length() > 0);
    }

    /**
     * @param str <b><font color="#e41919">Required:<font color="#000000"> <i>Text to be represented.</i></font></b>
     * @return true if:<br> the trimmed text is empty, false otherwise.
     */

    public static boolean isEmpty(String str)
    {
        return (str.trim().length() == 0);
    }

    public static boolean isEmptyString(String str) {
        // Unlike isEmpty, null gives false here instead of throwing.
        return (str != null && str.trim().length() == 0);

    }

    public static boolean isValidString(String str) {
        boolean matches = false;
        if (str == null) {
            matches = false;
        } else {
            // Every character must be a space or fall in the A-z range, which also covers the
            // symbols between Z and a; the + means "" fails.
            Pattern p = Pattern.compile("^[ A-z]+$");

            Matcher m = p.matcher(str);
            matches = m.matches();
        }
        return matches;
    }

    public static boolean isValidPassword(String password) {
        // A trimmed length above 6 means at least 7 characters: "abcdef" fails and "abcdefg"
        // passes; the > 0 test is already implied.
        return (password != null && password.trim().length() > 0) && password.trim().length() > 6 ;
    }

    public static boolean isValidBigPassword(String password) {
        // Only the upper bound of 30 trimmed characters is checked, so "" passes.
        return (password != null) && password.trim().length() <= 30 ;
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email.trim());
        return matcher.matches();
    }

    public static String capitalize(final String src) {
        // Only the first character is upper-cased and the rest is kept; with " ab" the first
        // character is a space, so the text comes back unchanged.
        if (!StringUtils.isEmpty(src)) return toUpperCase(src.substring(0, 1)).concat(src.substring(1));
        else return src;
    }

    public static String toUpperCase(final String str) {
        // A fixed locale keeps results the same on every device, whatever its language setting.
        return str.toUpperCase(Locale.US);
    }

    public static String toLowerCase(final String str) {
        return str.toLowerCase(Locale.US);
    }

    /**
     * Walks down from miles to yards (×1760), feet (×3) and inches (×12), stopping at the first
     * value of at least 1; zero or negative input stays 0 "mi".
     */
    public static String getDistanceToDisplay(double miles) {
        double res = 0;
        String suffix = "mi";
        if (miles >= 1) res = miles;
        else if (miles > 0) {
            double yards = (miles * 1760.0);
            if (yards >= 1) {
                res = yards;
                suffix = "yd";
            } else if (yards > 0) {
                double feet = (yards * 3.0);
                if (feet >= 1) {
                    res = feet;
                    suffix = "ft";
                } else {
                    double inches = (feet * 12.0);
                    res = inches;
                    suffix = "in";
                }
            }
        }
        // The ternary mixes double and int, so the result is always a double: 0.5 mi gives 880 yd,
        // printed "880.0 yd"; 1.2 mi is rounded up to "2.0 mi"; 0.0001 mi is 6.336 in, printed
        // "7.0 in".
        return ((int) res != res ? Math.ceil(res) : (int) res) + " ".concat(suffix);
    }

    public static String getFirstCapitalizedLetter(String string){
        String new_name = "";

        try {
            // "jOHN doe" becomes "John Doe ", with a trailing space. Leading whitespace or ""
            // yields an empty token, and setCharAt on it throws; the catch then returns whatever
            // was built so far, which here is "".
            String[] splited = string.split("\\s+");

            for (String s : splited) {
                StringBuilder sb = new StringBuilder(s.toLowerCase());
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                new_name += sb.toString();
                new_name += " ";
            }
        } catch (Exception e) {
        }

        return new_name;
    }

    public static String getYoutubeVideoId(String link) {
        // The greedy leading .* makes the match use the last marker that is followed by at least
        // 11 word or hyphen characters, so "watch?v=ABCDEFGHIJK&t=5" gives "ABCDEFGHIJK". Without
        // a match the method returns "".
        String pattern = ".*(?:youtu.be\\/|v\\/|e\\/|u\\/\\w\\/|embed\\/|watch\\?v=|\\?v=|v=)([\\w\\-]{11,}).*";

        Pattern regex = Pattern.compile(pattern);
        Matcher regexMatcher = regex.matcher(link);

        if (regexMatcher.find())
            return regexMatcher.group(1);
        else return "";
    }

    public static String removeSpacesAndNewLines(String text) {
        if (text == null) {
            text = "";
        } else if (text.length() == 0) {
            text = "";
        } else if (!text.equals("")) {
            // The text is trimmed before newlines are replaced, so inner newlines become spaces: "
            // hello\nworld " becomes "Hello world". Whitespace-only text becomes "" and the length
            // check below skips it.
            text = text.trim().replaceAll("\\n", " ");
            StringBuilder sb = new StringBuilder(text);
            if (sb.length() > 0) {
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                text = sb.substring(0, 1) + text.substring(1, text.length());
            }
        }
        return text;
    }

    public static String removeSpaces(String text) {
        if (text == null) {
            text = "";
        } else if (text.length() == 0) {
            text = "";
        } else if (!text.equals("")) {
            // Only leading and trailing whitespace is removed; inner spaces stay.
            text = text.trim();
        }
        return text;
    }

    public static boolean isValidName(String name) {
        // Accepts 1 to 35 trimmed characters.
        return (name != null && name.trim().length() > 0) && name.trim().length() < 36;
    }

    public static boolean isValidLengthEmail(String new_email) {
        // Accepts 1 to 254 trimmed characters.
        return (new_email != null && new_email.trim().length() > 0) && new_email.trim().length() < 255;
    }

    public static boolean isValidLocationLength(String new_value) {
        return  new_value.trim().length() > 0 && new_value.trim().length() < 20;
    }
}
