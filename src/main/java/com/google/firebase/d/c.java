package com.google.firebase.d;

/**
 * A consumer of heartbeats. b records heartbeats only while at least one is registered.
 */
public interface c {
}
