// Stand-in for the multi-level expandable indented list library's
// com.oissela.software.multilevelexpindlistview.MultiLevelExpIndListAdapter (not served), written from the app's callers:
// a RecyclerView adapter over a tree of ExpIndData; the visible rows are the top items and the children of expanded groups.
package com.oissela.software.multilevelexpindlistview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public abstract class MultiLevelExpIndListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ExpIndData {
        List<? extends ExpIndData> getChildren();
    }

    private final List<ExpIndData> data = new ArrayList<>();
    private final Set<ExpIndData> expanded = Collections.newSetFromMap(new IdentityHashMap<ExpIndData, Boolean>());
    private View.OnClickListener onClickListener;
    private View.OnCreateContextMenuListener onCreateContextMenuListener;

    public void addAll(List<? extends ExpIndData> items) {
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public ExpIndData getItemAt(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void toggleGroup(int position) {
        if (expanded.contains(data.get(position)))
            collapseGroup(position);
        else
            expandGroup(position);
    }

    public void expandGroup(int position) {
        ExpIndData group = data.get(position);
        List<? extends ExpIndData> children = group.getChildren();
        if (expanded.contains(group) || children == null || children.isEmpty())
            return;
        expanded.add(group);
        List<ExpIndData> rows = visibleDescendants(group);
        data.addAll(position + 1, rows);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, rows.size());
    }

    public void collapseGroup(int position) {
        ExpIndData group = data.get(position);
        if (!expanded.contains(group))
            return;
        int count = visibleDescendants(group).size();
        data.subList(position + 1, position + 1 + count).clear();
        expanded.remove(group);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
    }

    private List<ExpIndData> visibleDescendants(ExpIndData group) {
        List<ExpIndData> rows = new ArrayList<>();
        for (ExpIndData child : group.getChildren()) {
            rows.add(child);
            if (expanded.contains(child))
                rows.addAll(visibleDescendants(child));
        }
        return rows;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        notifyDataSetChanged();
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener) {
        onCreateContextMenuListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        holder.itemView.setOnClickListener(onClickListener);
        holder.itemView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        super.onBindViewHolder(holder, position, payloads);
    }
}
