/*
 * Normalizes phone numbers by stripping spaces and dashes and, for numbers of ten or more
 * characters, rewriting them into "+" form.
 */
package unnamed;

public class PhoneNumberFormatter {

    public static String removeSpacesAndDashes(final String phoneNumber) {
        return phoneNumber.replace(" ", "").replace("-", "");
    }

    public static String normalizePhoneNumber(final String phoneNumber) {
        String message_receiverID = PhoneNumberFormatter.removeSpacesAndDashes(phoneNumber);
        // Shorter numbers are only stripped. "0812-345 6789" becomes "08123456789" and then
        // "+628123456789". "6281234567890" gains a "+", and other numbers starting with "0" are
        // left alone.
        if (message_receiverID.length() >= 10) {
            if (message_receiverID.startsWith("08")) {
                message_receiverID = "+628" + message_receiverID.substring(2, message_receiverID.length());
            } else if (!message_receiverID.startsWith("0") && !message_receiverID.startsWith("+")) {
                message_receiverID = "+" + message_receiverID;
            }
        }
        return message_receiverID;
    }
}
