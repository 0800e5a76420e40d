/*
 * Wraps one Layer as a leaf item of the expandable layers list. It never has children, and its
 * indentation is set by the group it is added to. LayerAdapter reads the layer and the indentation
 * to draw and indent the row.
 */
package org.zenveren.demo.activity.adapter;

import com.oissela.software.multilevelexpindlistview.MultiLevelExpIndListAdapter;

import io.swagger.client.model.Layer;

import java.util.Collections;
import java.util.List;

/**
 * A layer row of the other-layers list.
 */
public class LayerData implements MultiLevelExpIndListAdapter.ExpIndData, Indentable {

    private final Layer layer;
    private int indentation;

    public LayerData(Layer layer) {
        this.layer = layer;
    }

    public Layer getLayer() {
        return layer;
    }

    @Override
    public List<? extends MultiLevelExpIndListAdapter.ExpIndData> getChildren() {
        // A layer never has child rows under it.
        return Collections.emptyList();
    }

    @Override
    public int getIndentation() {
        return indentation;
    }

    @Override
    public void setIndentation(int indentation) {
        this.indentation = indentation;
    }
}
