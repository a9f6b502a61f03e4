package ru.rentenix.util;

/**
 * Russian mobile numbers: stored as the 11 digits "7xxxxxxxxxx", shown as "+7 (xxx) xxx-xx-xx".
 */
public class PhoneUtils {

    private static final String COUNTRY_CODE = "7";
    private static final int NUMBER_LENGTH = 10;

    /**
     * Keeps the digits only. An 11-digit number starting with 8 (the domestic prefix) gets 7
     * instead, and a 10-digit number without a country code gets 7 in front, so "+7 (912)
     * 345-67-89", "89123456789" and "9123456789" all give "79123456789". Null stays null.
     */
    public static String cleanPhone(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() == NUMBER_LENGTH + 1 && digits.startsWith("8")) {
            digits = COUNTRY_CODE + digits.substring(1);
        } else if (digits.length() == NUMBER_LENGTH) {
            digits = COUNTRY_CODE + digits;
        }
        return digits;
    }

    /**
     * Builds "+7 (xxx) xxx-xx-xx" from as many digits as there are, so a number being typed is
     * formatted as it grows: "+7", "+7 (9", "+7 (912", "+7 (912) 3", "+7 (912) 345-6" and so on.
     * A leading 7 or 8 is taken as the country code and digits past the tenth are dropped.
     * Formatting the result again gives the same text, which ends the TextWatchers' re-entry.
     * Null stays null.
     */
    public static String formatPhone(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("\\D", "");
        if (digits.startsWith("7") || digits.startsWith("8")) {
            digits = digits.substring(1);
        }
        if (digits.length() > NUMBER_LENGTH) {
            digits = digits.substring(0, NUMBER_LENGTH);
        }
        StringBuilder sb = new StringBuilder("+").append(COUNTRY_CODE);
        for (int i = 0; i < digits.length(); i++) {
            if (i == 0) {
                sb.append(" (");
            } else if (i == 3) {
                sb.append(") ");
            } else if (i == 6 || i == 8) {
                sb.append('-');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /**
     * The same as formatPhone, without the brackets: "+7 912 345-67-89".
     */
    public static String formatPhoneToDisplayWithoutBrackets(String phone) {
        String formatted = formatPhone(phone);
        return formatted == null ? null : formatted.replace("(", "").replace(")", "");
    }
}
