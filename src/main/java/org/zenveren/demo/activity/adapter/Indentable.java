/*
 * Contract for objects whose integer indentation can be read and changed.
 */
package org.zenveren.demo.activity.adapter;

public interface Indentable {
    int getIndentation();
    void setIndentation(int i);
}
