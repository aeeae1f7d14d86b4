/*
 * Tab titles in Indonesian and English, three each, in the order call, contacts, messages.
 */
package unnamed;

public class TabLabels {

    public static String[] indonesianLabels = new String[] { "PANGGILAN", "KONTAK", "PESAN" };
    public static String[] englishLabels = new String[] { "CALL", "CONTACT", "MESSAGE" };

}
