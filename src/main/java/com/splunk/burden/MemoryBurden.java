/*
 * Scheduled task that moves heap use toward a fraction of the maximum heap. Each run pushes one
 * new array when below the fraction, or drops the newest held array when at or above it. Used
 * memory is total minus free, so it counts every live or uncollected object, not just this stack.
 */
package com.splunk.burden;

import java.util.Stack;

public class MemoryBurden implements Runnable {
    private final float targetPercentageHeap;
    private final Stack<byte[]> storage = new Stack<byte[]>();
    private final long heapMaxSize;

    private final long targetBytes;

    public MemoryBurden(float targetPercentageHeap) {
        this.targetPercentageHeap = targetPercentageHeap;
        this.heapMaxSize = Runtime.getRuntime().maxMemory();
        // A fraction of 0.5 with a 4 GB max heap gives a 2 GB target.
        this.targetBytes = (long) (targetPercentageHeap * this.heapMaxSize);
    }

    @Override
    public void run() {

        long freeSize = Runtime.getRuntime().freeMemory();
        long used =  Runtime.getRuntime().totalMemory() - freeSize;
        float perc = (1f * used) / (1f * this.heapMaxSize);
        if (perc < this.targetPercentageHeap) {
            // Allocates half the remaining gap each run, at most the largest array, so usage
            // approaches the target without overshooting.
            int toAllocate = (int) Math.min(Integer.MAX_VALUE - 8, (this.targetBytes - used) / 2);
            this.storage.push(new byte[toAllocate]);
        } else if (!this.storage.isEmpty()) {
            // Dropping the reference lets a later collection reclaim the array.
            this.storage.pop();
        }
    }

    private long holdingSize() {
        long result = 0;
        for (byte[] bytes: storage) {
            result += bytes.length;
        }
        return result;
    }

}
