/*
 * A single callback, invoked once for each tap in the picker's list with the tapped row's fields.
 */
package unnamed;

/**
 * Told by CountryPicker of the country the user picked. No flag images are shipped, so
 * flagDrawableResId is 0.
 */
public interface CountryPickerListener {
    void onCountrySelected(String name, String code, String dialCode, int flagDrawableResId);
}
