/*
 * Holds a requested number of megabytes of heap by filling a static list with 1 KB arrays that
 * stay reachable.
 */
package com.splunk.burden;

import java.util.LinkedList;
import java.util.List;

public class Allocator {
    static final List<byte[]> blocks = new LinkedList<byte[]>();

    static void allocate(int megabytes) {

        System.out.println("Allocator is going to hold " + megabytes + " MB");

        for (int i = 0; i < megabytes; i++) {
            // Each outer pass adds 1024 arrays of 1024 bytes, one MB, so an input of 3 adds 3072
            // arrays.
            for (int j = 0; j < 1024; j++) {
                blocks.add(new byte[1024]);
            }
        }
        System.out.println("Allocation complete.");
    }
}
