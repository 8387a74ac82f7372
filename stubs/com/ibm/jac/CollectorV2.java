/*
 * Stand-in for the collector host's base class of version 2 collectors, which can't be had here.
 */
package com.ibm.jac;

public abstract class CollectorV2 extends Collector
{
    /**
     * Runs the collection and returns its tables, or its error messages.
     */
    public abstract Message[] executeV2();
}
