/*
 * Stand-in for Color-O-Matic's colour channel (es.dmoral.coloromatic.colormode.Channel; the
 * Color-O-Matic library is not served; its ChannelView is in the app): one component of a colour
 * (label, range, current value) and the palette function that reads that component out of a
 * colour.
 */
package unnamed;

public class Channel {

    public interface Palette {
        int extractValue(int color);
    }

    private final int labelRes;
    private final int min;
    private final int max;
    private final Palette palette;
    private int value;

    public Channel(int labelRes, int min, int max, Palette palette) {
        this.labelRes = labelRes;
        this.min = min;
        this.max = max;
        this.palette = palette;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public Palette getPalette() {
        return palette;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
