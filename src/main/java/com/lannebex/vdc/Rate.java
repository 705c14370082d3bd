/*
 * Keeps a running mean of rate samples without storing the samples themselves.
 */
package com.lannebex.vdc;

public class Rate {
    private float average;
    private int count;   // number of combined measurements

    public long getAverageTimesThou() {
        return (long) (average * 1000);
    }

    public long getAverage() {return (long) average;}

    /**
     * Rebuilds the previous total from mean times count, then divides by the new count. For
     * example, a mean of 10 over 2 samples plus a sample of 16 gives (20+16)/3 = 12.
     */
    public void addNewRate(long rate) {
        float sum = average * count;
        count++;

        average = (sum + rate) / count;
    }

    public void clear() {
        average = 0.0f;
        count = 0;
    }

    public static boolean isEmpty(Rate ...rates) {
        if (rates == null || rates.length == 0) {
            return true;
        }
        for (Rate rate : rates) {
            if (rate.count != 0) {
                return false;
            }
        }
        return true;
    }
}
