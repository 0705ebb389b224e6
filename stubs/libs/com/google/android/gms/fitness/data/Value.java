// Stand-in for Google Fit (no registry serves it): only the members the app calls.
package com.google.android.gms.fitness.data;

public final class Value {

    private final int value;

    public Value(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
