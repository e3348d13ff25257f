/*
 * Enumerates home screen tabs, each paired with an int code 0–4.
 */
package com.alterex.options.common.enumeration;

public enum HomeTab {

    NON(0),
    SHOP(1),
    ACTIVE(2),
    FIND(3),
    MINE(4);
    int value;

    private HomeTab(int n) {
        this.value = n;
    }

}
