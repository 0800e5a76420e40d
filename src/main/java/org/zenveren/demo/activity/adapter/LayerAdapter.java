/*
 * Binds the rows of the expandable, multi-level list of map layers. A layer row shows its caption
 * in normal type, with a check box set from the layer's visibility. A group row shows its name in
 * bold with no check box. Each row's left padding grows with its nesting depth.
 */
package org.zenveren.demo.activity.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oissela.software.multilevelexpindlistview.MultiLevelExpIndListAdapter;

import io.swagger.client.model.Layer;

import org.zenveren.demo.R;

/**
 * The other-layers list: a row per group or layer, indented by depth; a layer row's check box shows its visibility.
 */
public class LayerAdapter extends MultiLevelExpIndListAdapter {

    /**
     * Extra left padding per nesting level, in dp. It is converted to pixels with the screen
     * density.
     */
    private static final int INDENT_DP = 24;

    static class LayerViewHolder extends RecyclerView.ViewHolder {
        final CheckBox selected;
        final TextView name;

        LayerViewHolder(View view) {
            super(view);
            selected = (CheckBox) view.findViewById(R.id.layer_selected);
            name = (TextView) view.findViewById(R.id.layer_name);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layer_item, parent, false);
        return new LayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LayerViewHolder h = (LayerViewHolder) holder;
        ExpIndData data = getItemAt(position);
        // Any item that is not a LayerData is cast to LayerGroupData, so the list may hold only
        // these two types.
        if (data instanceof LayerData) {
            Layer layer = ((LayerData) data).getLayer();
            h.name.setText(layer.getLayerCaption());
            // Both branches reset the typeface and the check box's visibility, because a recycled
            // holder may last have shown the other kind of row.
            h.name.setTypeface(null, Typeface.NORMAL);
            h.selected.setVisibility(View.VISIBLE);
            h.selected.setChecked(layer.getVisibility());
        } else {
            h.name.setText(((LayerGroupData) data).getName());
            h.name.setTypeface(null, Typeface.BOLD);
            h.selected.setVisibility(View.GONE);
        }
        // The padding is 8 dp plus 24 dp per level below the root's children. For example,
        // indentation 3 at density 2.0 gives depth 2 and 8*2 + 2*24*2 = 112 px.
        int depth = ((Indentable) data).getIndentation() - 1; // the root group's children are at 1
        float density = holder.itemView.getResources().getDisplayMetrics().density;
        View v = holder.itemView;
        v.setPadding((int) (8 * density + depth * INDENT_DP * density), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
    }
}
