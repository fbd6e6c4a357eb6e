/*
 * Holds this package's two custom permission name strings as constants, MIPUSH_RECEIVE and
 * RECEIVE_MSG.
 */
package com.soltario.nxzd;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.soltario.nxzd.permission.MIPUSH_RECEIVE";
    public static final String RECEIVE_MSG = "com.soltario.nxzd.permission.RECEIVE_MSG";
  }
}
