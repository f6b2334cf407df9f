package player.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Calculates approximate percentiles across a sliding window of weighted observations.
 */
public class SlidingPercentile {

    /**
     * Orders samples by ascending index.
     */
    private static final Comparator<Sample> INDEX_COMPARATOR = (a, b) -> a.index - b.index;

    /**
     * Orders samples by ascending value.
     */
    private static final Comparator<Sample> VALUE_COMPARATOR = (a, b) -> Float.compare(a.value, b.value);

    /**
     * No samples are sorted.
     */
    private static final int SORT_ORDER_NONE = -1;

    /**
     * Samples are sorted by ascending value.
     */
    private static final int SORT_ORDER_BY_VALUE = 0;

    /**
     * Samples are sorted by ascending index.
     */
    private static final int SORT_ORDER_BY_INDEX = 1;

    /**
     * The max amount of samples recyclable.
     */
    private static final int MAX_RECYCLED_SAMPLES = 5;

    /**
     * The maximum total weight of the kept samples.
     */
    private final int maxWeight;

    /**
     * The List of Recyclable samples.
     */
    private final Sample[] recycledSamples;

    /**
     * The list of current samples.
     */
    private final ArrayList<Sample> samples;

    /**
     * The Next sample index.
     */
    private int nextSampleIndex;

    /**
     * The Total weight.
     */
    private int totalWeight;

    /**
     * The Recycled count.
     */
    private int recycledCount;

    /**
     * The Current sort order.
     */
    private int currentSortOrder;

    /**
     * Instantiates a new Sliding percentile.
     *
     * @param maxWeight maximum total weight of the kept {@link Sample}s.
     */
    public SlidingPercentile(int maxWeight) {
        this.maxWeight = maxWeight;
        this.recycledSamples = new Sample[MAX_RECYCLED_SAMPLES];
        this.samples = new ArrayList<>();
        this.currentSortOrder = SORT_ORDER_NONE;
    }

    /**
     * Sort by index.
     */
    private void sortByIndex() {
        if (currentSortOrder != SORT_ORDER_BY_INDEX) {
            Collections.sort(samples, INDEX_COMPARATOR);
            currentSortOrder = SORT_ORDER_BY_INDEX;
        }
    }

    /**
     * Sort by value.
     */
    private void sortByValue() {
        if (currentSortOrder != SORT_ORDER_BY_VALUE) {
            Collections.sort(samples, VALUE_COMPARATOR);
            currentSortOrder = SORT_ORDER_BY_VALUE;
        }
    }

    /**
     * Adds a new sample. The oldest samples are trimmed while the total weight exceeds the maximum.
     *
     * @param weight weight of the new sample.
     * @param value  value of the new sample.
     */
    public void addSample(int weight, float value) {
        // Trimming always drops from the head of the list, so samples must be back in insertion
        // order here, since getPercentile leaves them sorted by value.
        sortByIndex();
        // A pooled sample is reused when one exists, so once the pool has filled, a steady stream
        // of adds allocates nothing.
        Sample newSample = recycledCount > 0 ? recycledSamples[--recycledCount] : new Sample();
        newSample.index = nextSampleIndex++;
        newSample.weight = weight;
        newSample.value = value;
        samples.add(newSample);
        totalWeight += weight;
        // With maxWeight 10 and weights 4 and 5 held, adding weight 3 gives a total of 12 and an
        // excess of 2. The oldest sample (4) is larger than the excess, so it shrinks to 2 and the
        // total lands on exactly 10.
        while (totalWeight > maxWeight) {
            int excessWeight = totalWeight - maxWeight;
            Sample oldestSample = samples.get(0);
            // A whole sample is dropped only when its weight fits inside the excess. Otherwise it
            // is trimmed in place, so the total never falls below maxWeight here.
            if (oldestSample.weight <= excessWeight) {
                totalWeight -= oldestSample.weight;
                samples.remove(0);
                // Once five samples are pooled, further removed ones are left to the garbage
                // collector.
                if (recycledCount < MAX_RECYCLED_SAMPLES) {
                    recycledSamples[recycledCount++] = oldestSample;
                }
            } else {
                oldestSample.weight -= excessWeight;
                totalWeight -= excessWeight;
            }
        }
    }

    /**
     * Gets the specified percentile of the samples.
     * This method will modify the order of the samples list.
     *
     * @param percentile A percentile to return in the range (0.0, 1.0].
     * @return The requested percentile, or {@link Float#NaN} if there are no samples.
     */
    public float getPercentile(float percentile) {
        sortByValue();
        // With weights 2, 3, 5 on values 1, 4, 9 and percentile 0.5, the desired weight is 5. The
        // accumulated weight reaches 2, then 5, so the value 4 is returned.
        float desiredWeight = percentile * totalWeight;
        int accumulatedWeight = 0;
        for (int i = 0; i < samples.size(); i++) {
            Sample currentSample = samples.get(i);
            accumulatedWeight += currentSample.weight;
            if (accumulatedWeight >= desiredWeight) {
                return currentSample.value;
            }
        }
        // This is reached only when the list is empty or float rounding leaves the desired weight
        // just above the summed weights.
        return samples.isEmpty() ? Float.NaN : samples.get(samples.size() - 1).value;
    }

    /**
     * The Sample.
     */
    public static class Sample {

        private Sample() {
        }

        /**
         * The Index.
         */
        public int index;
        /**
         * The Weight.
         */
        public int weight;
        /**
         * The Value.
         */
        public float value;

    }

}
