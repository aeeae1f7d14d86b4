/*
 * Stand-in for a palette colour chooser library (kristiyanP's ColorPicker,
 * petrov.kristiyan.colorpicker, under the app's own names; not served): a dialog with a grid of
 * palette colours in the given number of columns. Tapping a colour tells the chosen-listener its
 * position and colour (and closes the dialog when dismiss-on-select is set); the extra button tells
 * its listener the selected position and colour (the default colour while none is selected).
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class ColorChooserDialog {

    public interface OnColorChosenListener {
        void onColorChosen(int position, int color);
    }

    public interface OnButtonClickListener {
        void onClick(View dialogView, int position, int color);
    }

    private static final int[] PALETTE = {
            0xFF000000, 0xFF616161, 0xFF9E9E9E, 0xFF795548, 0xFFE53935,
            0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF1E88E5, 0xFF00ACC1,
            0xFF009688, 0xFF43A047, 0xFFCDDC39, 0xFFFFC107, 0xFFFF5722
    };

    private final Context context;
    private OnColorChosenListener chosenListener;
    private String buttonText;
    private OnButtonClickListener buttonListener;
    private boolean cancelable = true;
    private int defaultColor = Color.BLACK;
    private int columns = 5;
    private boolean dismissOnSelect;
    private int selectedPosition = -1;
    private AlertDialog dialog;
    private GridView grid;

    public ColorChooserDialog(Context context) {
        this.context = context;
    }

    public ColorChooserDialog setOnColorChosenListener(OnColorChosenListener listener) {
        chosenListener = listener;
        return this;
    }

    public ColorChooserDialog setDefaultButton(String text, OnButtonClickListener listener) {
        buttonText = text;
        buttonListener = listener;
        return this;
    }

    public ColorChooserDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ColorChooserDialog setDefaultColor(int color) {
        defaultColor = color;
        return this;
    }

    public ColorChooserDialog setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ColorChooserDialog setDismissOnSelect(boolean dismiss) {
        dismissOnSelect = dismiss;
        return this;
    }

    public void show() {
        selectedPosition = -1;
        for (int i = 0; i < PALETTE.length; i++) {
            if (PALETTE[i] == defaultColor) {
                selectedPosition = i;
            }
        }

        final int cellSize = (int) (48 * context.getResources().getDisplayMetrics().density);
        grid = new GridView(context);
        grid.setNumColumns(columns);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return PALETTE.length;
            }

            @Override
            public Object getItem(int position) {
                return PALETTE[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = convertView != null ? convertView : new View(context);
                cell.setLayoutParams(new AdapterView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                cell.setBackgroundColor(PALETTE[position]);
                // The selected colour is shown lighter.
                cell.setAlpha(position == selectedPosition ? 0.5f : 1f);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                if (chosenListener != null) {
                    chosenListener.onColorChosen(position, PALETTE[position]);
                }
                if (dismissOnSelect) {
                    dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(grid)
                .setCancelable(cancelable)
                .setNegativeButton(android.R.string.cancel, null);
        if (buttonText != null) {
            builder.setNeutralButton(buttonText, null);
        }
        dialog = builder.create();
        dialog.show();

        // Set after show so the button does not close the dialog by itself; its listener decides.
        if (buttonText != null) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener != null) {
                        int color = selectedPosition >= 0 ? PALETTE[selectedPosition] : defaultColor;
                        buttonListener.onClick(grid, selectedPosition, color);
                    }
                }
            });
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
