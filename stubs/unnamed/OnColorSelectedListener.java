/*
 * Stand-in for Color-O-Matic's colour listener (es.dmoral.coloromatic.OnColorSelectedListener; the
 * Color-O-Matic library is not served): told the colour the user accepted in ColorPickerDialog.
 */
package unnamed;

public interface OnColorSelectedListener {

    void onColorSelected(int color);
}
