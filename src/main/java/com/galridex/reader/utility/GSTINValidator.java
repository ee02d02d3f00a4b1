package com.galridex.reader.utility;

import java.util.Locale;

/**
 * Checks an Indian GSTIN: 15 characters made of a 2-digit state code, the 10-character PAN
 * (5 letters, 4 digits, 1 letter), the entity number (1-9 or A-Z), the letter Z, and a check
 * character computed over the first 14 characters (base 36, weights alternating 1 and 2).
 */
public class GSTINValidator {

    private static final String GSTIN_REGEX = "[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]";
    private static final String CODE_POINTS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static boolean validGSTIN(String gstin) {
        if (gstin == null) {
            return false;
        }
        String value = gstin.trim().toUpperCase(Locale.US);
        if (!value.matches(GSTIN_REGEX)) {
            return false;
        }
        return value.charAt(14) == getCheckCharacter(value.substring(0, 14));
    }

    private static char getCheckCharacter(String first14) {
        int modulus = CODE_POINTS.length();
        int factor = 1;
        int sum = 0;
        for (int i = 0; i < first14.length(); i++) {
            int codePoint = CODE_POINTS.indexOf(first14.charAt(i));
            int product = codePoint * factor;
            sum += (product / modulus) + (product % modulus);
            factor = (factor == 1) ? 2 : 1;
        }
        int checkCodePoint = (modulus - (sum % modulus)) % modulus;
        return CODE_POINTS.charAt(checkCodePoint);
    }
}
