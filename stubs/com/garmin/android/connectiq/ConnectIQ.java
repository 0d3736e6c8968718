// Stand-in for the Garmin Connect IQ companion SDK's entry class `ConnectIQ`, with the names
// WatchCompanionTransport calls and those the tree's TETHERED implementation `b` overrides. The served
// SDK (2.4.0) is not used: the tree holds its own IQApp, IQDevice and IQMessage in the SDK's package, with
// other member names, and these would clash with the SDK's.
// TETHERED reaches the Connect IQ simulator through talvator.belsaren.SimulatorConnection on the adb
// port; messages both ways are Monkey C values (talvator.belsaren's serializer).
package com.garmin.android.connectiq;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import talvator.belsaren.DeviceQueryException;
import talvator.belsaren.MonkeyCException;
import talvator.belsaren.MonkeyCObjectList;
import talvator.belsaren.SimulatorConnection;
import talvator.belsaren.MonkeyCValue;
import talvator.belsaren.ValueUnwrapper;

public abstract class ConnectIQ {
  private static ConnectIQ instance;

  private boolean initialized;
  private ConnectIQListener sdkListener;
  private volatile IQDevice eventDevice;
  private volatile IQApp eventApp;
  private volatile IQApplicationEventListener eventListener;

  /** The SDK for the connect type: TETHERED, the only type here, is the simulator ({@link b}). */
  public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
    // Context and type are ignored, so every call gets the one shared b. The SDK's IQConnectType
    // also has WIRELESS.
    if (instance == null) {
      instance = new b();
    }
    return instance;
  }

  /** Port of the simulator's link on this machine. */
  public void setAdbPort(int port) {
    SimulatorConnection.getInstance().setPort(port);
  }

  public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
    o(context, autoUI, listener);
  }

  /** Marks the SDK initialized and takes the simulator's messages; the implementation reports ready. */
  public void o(Context context, boolean autoUI, ConnectIQListener listener) {
    sdkListener = listener;
    initialized = true;
    SimulatorConnection.getInstance().setMessageListener(this::deliver);
  }

  /** Throws unless {@link #initialize} ran. */
  protected void verifyInitialized() throws MonkeyCException {
    if (!initialized) {
      throw new MonkeyCException("SDK not initialized. Did you forget to call ConnectIQ::initialize()?");
    }
  }

  /** A device's status changed: the device records it (no device-event listener registers here). */
  protected void deviceStatusChanged(IQDevice device, IQDevice.DeviceStatus status) {
    device.setStatus(status);
  }

  /** The app's messages from the device go to the listener. */
  public void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener)
      throws MonkeyCException {
    verifyInitialized();
    // Only one registration is kept: a new one replaces the last, where the SDK keeps one per
    // device and app.
    eventDevice = device;
    eventApp = app;
    eventListener = listener;
  }

  /** Drops every registration for app events. */
  public void unregisterAllForEvents() {
    eventListener = null;
    eventDevice = null;
    eventApp = null;
  }

  /** Sends the message (a Monkey C value: number, string, list, map, ...) to the app on the device. */
  public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener listener)
      throws Exception {
    verifyInitialized();
    MonkeyCObjectList values = new MonkeyCObjectList();
    values.add(MonkeyCValue.fromObject(message, true));
    sendMessageProtocol(device, app, values.toBytes(), listener, false);
  }

  public void shutdown(Context context) {
    initialized = false;
    SimulatorConnection.getInstance().setMessageListener(null);
    ConnectIQListener listener = sdkListener;
    sdkListener = null;
    if (listener != null) {
      listener.onSdkShutDown();
    }
  }

  /** A message from the simulator: its Monkey C values go to the app-event listener. */
  private void deliver(byte[] message) {
    IQApplicationEventListener listener = eventListener;
    if (listener == null) {
      return;
    }
    try {
      List<Object> values = new ArrayList<>();
      for (MonkeyCValue<?> value : new MonkeyCObjectList(message, null)) {
        values.add(ValueUnwrapper.INSTANCE.unwrap(value));
      }
      listener.onMessageReceived(eventDevice, eventApp, values, IQMessageStatus.SUCCESS);
    } catch (UnsupportedEncodingException e) {
      listener.onMessageReceived(eventDevice, eventApp, null, IQMessageStatus.FAILURE_UNKNOWN);
    }
  }

  protected abstract void sendMessageProtocol(IQDevice device, IQApp app, byte[] message, IQSendMessageListener messageCallback,
      boolean waitForReply);

  protected abstract void H(String deviceId);

  protected abstract void M(IQApp app);

  public abstract void getApplicationInfo(String applicationId, IQDevice device, IQApplicationInfoListener applicationInfoListener)
      throws MonkeyCException, DeviceQueryException;

  /** Connected devices. */
  public abstract List<IQDevice> getConnectedDevices() throws MonkeyCException;

  public abstract String getDevicePartNumber(IQDevice device) throws MonkeyCException, DeviceQueryException;

  public abstract IQDevice.DeviceStatus getDeviceStatus(IQDevice device) throws MonkeyCException, DeviceQueryException;

  public abstract List<IQDevice> l() throws MonkeyCException;

  public abstract List<IQDevice> m() throws MonkeyCException;

  public abstract void openApplication(IQDevice device, IQApp app, IQOpenApplicationListener openApplicationListener) throws MonkeyCException;

  protected abstract void s(String ipAddress);

  protected abstract void x(IQApp app);

  protected abstract void y(IQDevice device, IQApp app, byte[] message, l messageSendListener);

  public enum IQConnectType {
    TETHERED
  }

  /**
   * This enum is empty here; the SDK's version lists its initialization errors.
   */
  public enum IQSdkErrorStatus {
  }

  /**
   * This enum holds only two of the SDK's message statuses.
   */
  public enum IQMessageStatus {
    SUCCESS,
    FAILURE_UNKNOWN
  }

  public interface ConnectIQListener {
    void onSdkReady();

    void onSdkShutDown();

    void onInitializeError(IQSdkErrorStatus status);
  }

  public interface IQSendMessageListener {
    void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
  }

  public interface IQApplicationEventListener {
    void onMessageReceived(IQDevice device, IQApp app, List<Object> messages, IQMessageStatus status);
  }

  /** Application info: the app is not installed, or its info. */
  public interface IQApplicationInfoListener {
    void onApplicationNotInstalled(String applicationId);

    void onApplicationInfoReceived(IQApp app);
  }

  /** Outcome of opening an app on the device. */
  public interface IQOpenApplicationListener {
    void onOpenApplicationResponse(IQDevice device, IQApp app, IQOpenApplicationStatus status);
  }

  public enum IQOpenApplicationStatus {
    APP_IS_NOT_INSTALLED,
    PROMPT_NOT_SHOWN_ON_DEVICE
  }

  /** Listener of a send with reply, which the simulator does not support. */
  public interface l {
  }
}
