/*
 * Contract for working out a Sharding for the caller from a job key.
 */
package com.calvatro.project.component.sharding;

public interface IJobAutoSharding {

    Sharding autoSharding(String key);

}
