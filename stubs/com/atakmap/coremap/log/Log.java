// Stand-in for the ATAK host: its logger, which writes to Android's log.
package com.atakmap.coremap.log;

public final class Log {
  private Log() {}

  public static void w(String tag, String msg) {
    android.util.Log.w(tag, msg);
  }
}
