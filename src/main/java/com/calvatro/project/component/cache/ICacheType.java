/*
 * Names a cache and reports its memory and distributed flags.
 */
package com.calvatro.project.component.cache;

public interface ICacheType {
    public String getCacheName();

    public boolean isMemory();

    public boolean isDistributed();

}
