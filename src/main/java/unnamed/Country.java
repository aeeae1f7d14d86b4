/*
 * Holds one row of CountryPicker's table as three fixed strings. No equals is defined, so two
 * objects built from the same row are distinct objects.
 */
package unnamed;

/**
 * A country of CountryPicker: ISO 3166 code, name and international dial code with its "+"
 * (e.g. "ID", "Indonesia", "+62"). LoginSMSActivity puts the dial code in front of the typed
 * number, so the dial code is written as it is dialled.
 */
public class Country {

    private final String code;
    private final String name;
    private final String dialCode;

    public Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    /**
     * The picker's list shows this text.
     */
    @Override
    public String toString() {
        // For the row {"ID", "Indonesia", "+62"} this yields "Indonesia (+62)". The dial code
        // keeps its leading "+".
        return name + " (" + dialCode + ")";
    }
}
