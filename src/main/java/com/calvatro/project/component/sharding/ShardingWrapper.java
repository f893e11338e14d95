/*
 * Mutable holder for one Sharding, which stays null until setSharding is called.
 */
package com.calvatro.project.component.sharding;

public class ShardingWrapper {

    private Sharding sharding;

    public Sharding getSharding() {
        return sharding;
    }

    public void setSharding(Sharding sharding) {
        this.sharding = sharding;
    }

}
