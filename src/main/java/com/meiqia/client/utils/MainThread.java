/*
 * Lets callers hand a Runnable to an implementation through post.
 */
package com.meiqia.client.utils;

public interface MainThread {
    void post(Runnable runnable);
}
