// Stand-in for the ATAK host: its Bluetooth LE manager, which plug-ins hand their device handlers
// to (a adds, b removes). ATAK's RESCAN broadcast makes it scan with Android's BluetoothLeScanner
// for up to ten seconds and offer each result to the handlers; the first handler that takes a
// result ends the scan and is told to connect. RESCAN with the extra "enable" turns on ATAK's
// Bluetooth control instead (its default preference "atakControlBluetooth"). A host has one
// manager: a new host map gets a new manager, and the old one stops listening.
package com.atakmap.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.atakmap.android.ipc.AtakBroadcast;
import com.atakmap.android.maps.MapView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class j {

  /** A plug-in's handler of one kind of device. */
  public interface BluetoothLEHandler {
    /** A scan starts. */
    void onScanStarted();

    /** Whether the handler takes the device of this result; the manager then tells it to connect. */
    boolean onScanResult(ScanResult result);

    void connect();

    /** The handler's device, or null while it has none. */
    BluetoothDevice c();
  }

  private static final String RESCAN = "com.atakmap.android.bluetooth.RESCAN";
  private static final String EXTRA_ENABLE = "enable";
  private static final String PREF_CONTROL_BLUETOOTH = "atakControlBluetooth";
  private static final long SCAN_MS = 10_000L;

  private static j instance;
  private static MapView owner;

  private final List<BluetoothLEHandler> handlers = new CopyOnWriteArrayList<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable scanTimeout = this::stopScan;
  private BluetoothLeScanner scanner;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onRescan(context, intent);
    }
  };

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      offer(result);
    }
  };

  /** The manager of the host's map. */
  public static synchronized j a() {
    MapView map = MapView.getMapView();
    if (instance == null || owner != map) {
      if (instance != null) {
        instance.stopScan();
        AtakBroadcast.a().unregisterReceiver(instance.receiver);
      }
      instance = new j();
      owner = map;
      AtakBroadcast.a().registerReceiver(instance.receiver, new IntentFilter(RESCAN));
    }
    return instance;
  }

  public void a(BluetoothLEHandler handler) {
    handlers.add(handler);
  }

  public void b(BluetoothLEHandler handler) {
    handlers.remove(handler);
  }

  private void onRescan(Context context, Intent intent) {
    if (context == null) return;
    if (intent.getBooleanExtra(EXTRA_ENABLE, false)) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_CONTROL_BLUETOOTH, true).apply();
      return;
    }
    BluetoothManager manager = context.getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    BluetoothLeScanner next = adapter == null ? null : adapter.getBluetoothLeScanner();
    if (next == null) return;
    stopScan();
    for (BluetoothLEHandler handler : handlers) handler.onScanStarted();
    scanner = next;
    main.postDelayed(scanTimeout, SCAN_MS);
    next.startScan(scanCallback);
  }

  private void offer(ScanResult result) {
    for (BluetoothLEHandler handler : handlers) {
      if (handler.onScanResult(result)) {
        stopScan();
        handler.connect();
        return;
      }
    }
  }

  private void stopScan() {
    main.removeCallbacks(scanTimeout);
    if (scanner != null) scanner.stopScan(scanCallback);
    scanner = null;
  }
}
