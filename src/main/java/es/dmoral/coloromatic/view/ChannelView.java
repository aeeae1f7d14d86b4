package es.dmoral.coloromatic.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syberen.smartcall.R;

import unnamed.Channel;

/**
 * Visual representation of a Channel: a labelled slider that edits the channel's value.
 */
public class ChannelView extends RelativeLayout {

  private final Channel channel;
  private Context context;
  private ChannelListener listener;

  public ChannelView(Channel channel, int initialColor, Context context) {
    super(context);
    this.channel = channel;
    this.context = context;
    // The channel's value is overwritten before the range check, so it stays changed even when the
    // constructor throws.
    channel.setValue(channel.getPalette().extractValue(initialColor));
    if (channel.getValue() < channel.getMin() || channel.getValue() > channel.getMax()) {
      throw new IllegalArgumentException(
          "Initial progress for channel: " + channel.getClass().getSimpleName() +
              " must be between " + channel.getMin() + " and " + channel.getMax());
    }
    View row = inflate(context, R.layout.channel_row, this);
    bindViews(row);
  }

  private void bindViews(View row) {
    TextView label = (TextView) row.findViewById(R.id.label);
    label.setText(context.getString(channel.getLabelRes()));

    SeekBar slider = (SeekBar) row.findViewById(R.id.seekbar);
    slider.setMax(channel.getMax());
    // Progress is set before the change listener is attached, so the initial value does not fire
    // onChannelChanged.
    slider.setProgress(channel.getValue());
    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, since fromUser is ignored.
        channel.setValue(progress);
        if (listener != null) {
          listener.onChannelChanged();
        }
      }

      public void onStartTrackingTouch(SeekBar p1) {
      }

      public void onStopTrackingTouch(SeekBar p1) {
      }
    });
  }

  public void setListener(ChannelListener listener) {
    this.listener = listener;
  }

  public Channel getChannel() {
    return channel;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Dropped on detach, so a reattached view stays silent until setListener is called again.
    listener = null;
  }

  public interface ChannelListener {
    void onChannelChanged();
  }
}
