/*
 * Stand-in for Color-O-Matic's indicator modes (es.dmoral.coloromatic.IndicatorMode; the
 * Color-O-Matic library is not served): how the picker's indicator writes the current colour.
 * The app uses HEX only.
 */
package unnamed;

/**
 * Color-O-Matic's indicator modes also include DECIMAL, which this stub lacks.
 */
public enum ColorFormat {

    HEX;

    public String format(int color) {
        return String.format("#%08X", color);
    }
}
