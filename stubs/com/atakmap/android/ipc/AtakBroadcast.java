// Stand-in for the ATAK host: its in-app broadcast bus. A sent intent goes at once to every
// receiver registered here whose filter takes its action.
package com.atakmap.android.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.atakmap.android.maps.MapView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AtakBroadcast {
  private static final AtakBroadcast INSTANCE = new AtakBroadcast();

  private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

  public static AtakBroadcast a() {
    return INSTANCE;
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    receivers.put(receiver, filter);
  }

  public void unregisterReceiver(BroadcastReceiver receiver) {
    receivers.remove(receiver);
  }

  /** Sends an intent. */
  public void a(Intent intent) {
    MapView mapView = MapView.getMapView();
    Context context = mapView == null ? null : mapView.getContext();
    for (Map.Entry<BroadcastReceiver, IntentFilter> e : receivers.entrySet()) {
      if (e.getValue().matchAction(intent.getAction())) e.getKey().onReceive(context, intent);
    }
  }
}
