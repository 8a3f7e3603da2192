package com.syvinor.shake.privacy;

/**
 * Looks at each recorded network request before it is stored; returning null drops it.
 */
public interface NetworkRequestsFilter {
    NetworkRequestEditor filter(NetworkRequestEditor request);
}
