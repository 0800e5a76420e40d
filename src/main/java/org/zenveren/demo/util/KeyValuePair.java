/*
 * Holds a key and a value string, set only by the constructor.
 */
package org.zenveren.demo.util;

public class KeyValuePair {
    private String key;
    private String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The pair's text is its value alone, without the key.
        return value;
    }
}
