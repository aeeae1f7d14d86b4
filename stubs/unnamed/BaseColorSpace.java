/*
 * Stand-in for Color-O-Matic's colour modes (es.dmoral.coloromatic.ColorMode; the Color-O-Matic
 * library is not served): the colour space the picker edits, as a list of channels and the rule
 * that builds a colour from their values. The app uses ARGB only.
 */
package unnamed;

import android.graphics.Color;

import com.syberen.smartcall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Only ARGB exists in this stub, while Color-O-Matic's colour modes also offer others such as RGB
 * and HSV.
 */
public enum BaseColorSpace {

    ARGB;

    public List<Channel> getChannels() {
        List<Channel> channels = new ArrayList<>();
        channels.add(new Channel(R.string.channel_alpha, 0, 255, new Channel.Palette() {
            @Override
            public int extractValue(int color) {
                return Color.alpha(color);
            }
        }));
        channels.add(new Channel(R.string.channel_red, 0, 255, new Channel.Palette() {
            @Override
            public int extractValue(int color) {
                return Color.red(color);
            }
        }));
        channels.add(new Channel(R.string.channel_green, 0, 255, new Channel.Palette() {
            @Override
            public int extractValue(int color) {
                return Color.green(color);
            }
        }));
        channels.add(new Channel(R.string.channel_blue, 0, 255, new Channel.Palette() {
            @Override
            public int extractValue(int color) {
                return Color.blue(color);
            }
        }));
        return channels;
    }

    public int evaluateColor(List<Channel> channels) {
        return Color.argb(channels.get(0).getValue(), channels.get(1).getValue(),
                channels.get(2).getValue(), channels.get(3).getValue());
    }
}
