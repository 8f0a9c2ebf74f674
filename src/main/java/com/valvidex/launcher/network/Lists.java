/*
 * Shared static lists of servers and of untyped entries, open to any caller.
 */
package com.valvidex.launcher.network;

import java.util.ArrayList;

public class Lists {
  public static ArrayList<Object> nlist = new ArrayList<>();
  public static ArrayList<Server> slist = new ArrayList<>();
}
