package ru.rentenix.util;

import java.io.Serializable;

/**
 * Two values kept together. Unlike android.util.Pair it is Serializable, so an Order holding pairs
 * can be written with ObjectOutputStream as long as both values are Serializable too.
 */
public class Pair<F, S> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
