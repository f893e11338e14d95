package com.calvatro.project.component.sharding;

/**
 * This instance's share: index (0-based) among total shards.
 */
public class Sharding {

    private final int total;

    private final int index;

    public Sharding(int total, int index) {
        this.total = total;
        this.index = index;
    }

    public int getTotal() {
        return total;
    }

    public int getIndex() {
        return index;
    }
}
