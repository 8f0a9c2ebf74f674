/*
 * Callback with one no-argument method that signals a change.
 */
package com.valvidex.launcher.network;

public interface ServerListener {
  public void onChange();
}
