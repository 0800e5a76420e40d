package org.zenveren.demo.activity.adapter;

import com.oissela.software.multilevelexpindlistview.MultiLevelExpIndListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of layers (and sub-groups) in the other-layers list; a child added is one level deeper
 * (groups are added to their parent before their own children).
 */
public class LayerGroupData implements MultiLevelExpIndListAdapter.ExpIndData, Indentable {

    private final String name;
    private final List<MultiLevelExpIndListAdapter.ExpIndData> children = new ArrayList<>();
    private int indentation;

    public LayerGroupData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addChild(MultiLevelExpIndListAdapter.ExpIndData child) {
        if (child instanceof Indentable) {
            ((Indentable) child).setIndentation(indentation + 1);
        }
        children.add(child);
    }

    @Override
    public List<MultiLevelExpIndListAdapter.ExpIndData> getChildren() {
        return children;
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
