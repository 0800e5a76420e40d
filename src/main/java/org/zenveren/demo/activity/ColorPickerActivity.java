/*
 * Shows a grid of the palette colours, plus the caller's current colour at the front if it is not
 * in the palette. The current colour is ticked, and the tapped colour is returned to the caller.
 */
package org.zenveren.demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenveren.demo.R;
import org.zenveren.demo.util.AppUtil;

/**
 * A small colour palette; answers the chosen colour as int extra "SelectedColor".
 */
public class ColorPickerActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String[] PALETTE = {
            "#F44336", "#E91E63", "#9C27B0", "#3F51B5", "#2196F3", "#00BCD4", "#009688", "#4CAF50",
            "#CDDC39", "#FFEB3B", "#FF9800", "#795548", "#9E9E9E", "#607D8B", "#000000", "#FFFFFF"};

    /**
     * Shared by the adapter and the click handler, so a grid position picks the same colour in
     * both.
     */
    private List<Integer> colors = new ArrayList<>();
    private int currentColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        AppUtil.initActivity(this);

        for (String color : PALETTE) {
            colors.add(Color.parseColor(color));
        }
        // 0 means no current colour was passed. It is never added to the grid and no cell is
        // ticked for it, since no palette entry parses to 0 once its alpha is full.
        currentColor = getIntent().getIntExtra("CurrentColor", 0);
        if (currentColor != 0 && !colors.contains(currentColor)) {
            // Prepending moves every palette colour one position on; both the grid and onItemClick
            // read this same list, so positions still agree.
            colors.add(0, currentColor);
        }

        GridView palette = (GridView) findViewById(R.id.palette);
        palette.setAdapter(new PaletteAdapter());
        palette.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("SelectedColor", colors.get(position).intValue());
        setResult(RESULT_OK, data);
        finish();
    }

    private class PaletteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Integer getItem(int position) {
            return colors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(ColorPickerActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (64 * getResources().getDisplayMetrics().density)));
                view.setGravity(Gravity.CENTER);
                view.setTextSize(24);
            }
            int color = getItem(position);
            view.setBackgroundColor(color);
            // the current colour is ticked, in a colour that shows on it
            view.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
            // A reused cell has its text set here every time, so an old tick does not carry over
            // to a new position.
            view.setText(color == currentColor ? "\u2713" : "");
            return view;
        }
    }
}
