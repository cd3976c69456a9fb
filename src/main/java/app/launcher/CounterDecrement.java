package app.launcher;

import java.util.function.IntUnaryOperator;

// Decrements a counter without letting it go below zero.
public final class CounterDecrement implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int cur) {
        return cur > 0 ? cur - 1 : 0;
    }
}
