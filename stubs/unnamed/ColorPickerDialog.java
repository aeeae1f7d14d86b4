/*
 * Stand-in for Color-O-Matic's picker dialog (es.dmoral.coloromatic.ColorOMaticDialog and its
 * Builder; the Color-O-Matic library is not served, its ChannelView is in the app): a dialog with
 * one slider (ChannelView) per channel of the colour space, an optional indicator that shows the
 * colour and its text, and OK / Cancel. OK hands the composed colour to the listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import es.dmoral.coloromatic.view.ChannelView;

public class ColorPickerDialog extends DialogFragment {

    private int initialColor;
    private BaseColorSpace colorSpace = BaseColorSpace.ARGB;
    private ColorFormat colorFormat = ColorFormat.HEX;
    private OnColorSelectedListener listener;
    private boolean indicatorVisible;

    public static class Builder {

        private int initialColor;
        private BaseColorSpace colorSpace = BaseColorSpace.ARGB;
        private ColorFormat colorFormat = ColorFormat.HEX;
        private OnColorSelectedListener listener;
        private boolean indicatorVisible;

        public Builder setInitialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder setColorSpace(BaseColorSpace space) {
            colorSpace = space;
            return this;
        }

        public Builder setColorFormat(ColorFormat format) {
            colorFormat = format;
            return this;
        }

        public Builder setOnColorSelectedListener(OnColorSelectedListener l) {
            listener = l;
            return this;
        }

        public Builder setIndicatorVisible(boolean visible) {
            indicatorVisible = visible;
            return this;
        }

        public ColorPickerDialog build() {
            ColorPickerDialog dialog = new ColorPickerDialog();
            dialog.initialColor = initialColor;
            dialog.colorSpace = colorSpace;
            dialog.colorFormat = colorFormat;
            dialog.listener = listener;
            dialog.indicatorVisible = indicatorVisible;
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);

        final TextView indicator = new TextView(getActivity());
        indicator.setPadding(padding, padding, padding, padding);
        if (indicatorVisible) {
            content.addView(indicator);
        }

        final List<Channel> channels = colorSpace.getChannels();
        for (Channel channel : channels) {
            ChannelView channelView = new ChannelView(channel, initialColor, getActivity());
            channelView.setListener(new ChannelView.ChannelListener() {
                @Override
                public void onChannelChanged() {
                    showColor(indicator, colorSpace.evaluateColor(channels));
                }
            });
            content.addView(channelView);
        }
        showColor(indicator, colorSpace.evaluateColor(channels));

        return new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onColorSelected(colorSpace.evaluateColor(channels));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void showColor(TextView indicator, int color) {
        indicator.setBackgroundColor(color);
        indicator.setText(colorFormat.format(color));
        // Readable text on light and dark colours alike.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587
                + Color.blue(color) * 114) / 1000;
        indicator.setTextColor(luminance > 128 || Color.alpha(color) < 128
                ? Color.BLACK : Color.WHITE);
    }
}
