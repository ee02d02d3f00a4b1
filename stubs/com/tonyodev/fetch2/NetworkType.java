/*
 * Stand-in for Fetch2's network requirement of a request; ALL means any connected network.
 */
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
