/*
 * Keeps a running sum of the last period BigDecimal values. add() drops the oldest value once the
 * window holds more than period values, and getAverage() divides the sum by the number of values
 * held.
 */
package com.quadetor.quadetor_release_beta;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Utility Class to calculate the moving average of big decimal number
 */
public class MovingAverage {


    private final Queue<BigDecimal> window = new LinkedList<>();
    private final int period;
    private BigDecimal sum = BigDecimal.ZERO;

    public MovingAverage(int period) {
        super();

        // A period below 1 is raised to 1, so the window always keeps at least the newest value.
        this.period = period < 1 ? 1 : period;

    }

    public void add(BigDecimal num) {
        sum = sum.add(num);
        window.add(num);

        if (window.size() > period) {
            sum = sum.subtract(window.remove());
        }
    }

    public BigDecimal getAverage() {
        BigDecimal divisor = BigDecimal.valueOf(window.size());
        BigDecimal average;

        // An empty window returns zero, which avoids dividing by a zero count.
        if (window.isEmpty()) {
            average = BigDecimal.ZERO;
        } else {
            // The result has 10 decimal places rounded half up: the values 1 and 2 give
            // 1.5000000000.
            average = sum.divide(divisor, 10, RoundingMode.HALF_UP);
        }

        return average;
    }

    public void clearWindow(){
        window.clear();
        sum = BigDecimal.ZERO;
    }
}
