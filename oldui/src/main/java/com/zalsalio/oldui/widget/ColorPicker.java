/*
 * Builds a dialog with a colour swatch and three 0–255 sliders, one for each of the red, green and
 * blue bytes of an ARGB int kept in a field. Each slider move rewrites its byte in that field and
 * repaints the swatch. The confirm button hands the field's value to the listener, if one is set.
 */
package com.zalsalio.oldui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * 颜色选择：a dialog with a red, a green and a blue slider over a swatch of the chosen colour;
 * confirming reports the colour.
 */
public class ColorPicker {
    /**
     * Bit offsets of the red, green and blue bytes, in slider order. The alpha byte at 24 has no
     * slider, so it keeps whatever the start colour had.
     */
    private static final int[] SHIFTS = {16, 8, 0};

    private final Context context;
    /**
     * Slider moves change this field even if the dialog is then cancelled, so a later show starts
     * from the last positions.
     */
    private int color = 0xFFFFFFFF;
    private OnColorPickListener onColorPickListener;

    public ColorPicker(Context context) {
        this.context = context;
    }

    public void setInitColor(int color) {
        this.color = color;
    }

    public void setOnColorPickListener(OnColorPickListener onColorPickListener) {
        this.onColorPickListener = onColorPickListener;
    }

    public void show() {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        View swatch = new View(context);
        swatch.setBackgroundColor(color);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding);
        for (int shift : SHIFTS) {
            SeekBar seekBar = new SeekBar(context);
            seekBar.setMax(255);
            // Starts each slider at its own byte: with 0xFF123456 and shift 8 this gives 0x34.
            seekBar.setProgress((color >> shift) & 0xFF);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Clears the channel's byte and ORs in the new value, so 0xFF123456 at shift
                    // 16 with progress 0xAB becomes 0xFFAB3456. Progress never exceeds 255, so no
                    // other byte is touched. Programmatic setProgress calls also land here,
                    // because fromUser is not checked.
                    color = (color & ~(0xFF << shift)) | (progress << shift);
                    swatch.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            layout.addView(seekBar);
        }
        new AlertDialog.Builder(context)
                .setTitle("选择颜色")
                .setView(layout)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (onColorPickListener != null) {
                        onColorPickListener.onColorPicked(color);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public interface OnColorPickListener {
        void onColorPicked(int pickedColor);
    }
}
