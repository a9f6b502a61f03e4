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

    /**
     * Pairs are equal when both values are equal; null values are equal to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public int hashCode() {
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }
}
