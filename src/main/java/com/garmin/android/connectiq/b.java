/*
 * Answers ConnectIQ calls from the state of one shared simulator link instead of a real device.
 * Most methods call verifyInitialized() first, then check
 * SimulatorConnection.getInstance().isConnected() and return the fixed device (id 12345, name
 * "Simulator"), a fixed part number or a status based on the connection. o(...) sets up the shared
 * connection and its status listener before the superclass setup runs, then reports the SDK ready
 * at once. Outgoing messages go through the same connection.
 */
package com.garmin.android.connectiq;

import android.content.Context;

import atak.core.aqq;

import talvator.belsaren.DeviceQueryException;
import talvator.belsaren.MonkeyCException;
import talvator.belsaren.SimulatorConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * ConnectIQ implementation that talks to the simulator instead of a real device.
 */
public class b extends ConnectIQ
{
	/**
	 * Forwards every simulator status change to this instance's deviceStatusChanged(device, status), so the device
	 * status callbacks fire for the simulator.
	 */
	private SimulatorConnection.StatusListener statusListener = new SimulatorConnection.StatusListener()
	{
		@Override
		public void onStatusChanged(IQDevice device, IQDevice.DeviceStatus status)
		{
			b.this.deviceStatusChanged(device, status);
		}
	};

	b()
	{
	}

	@Override
	protected void sendMessageProtocol(IQDevice device, IQApp app, byte[] message, IQSendMessageListener messageCallback, boolean waitForReply)
	{
		// Only the boolean from the shared connection's send picks the status, SUCCESS or
		// FAILURE_UNKNOWN; device, app and waitForReply do not affect delivery, and with a null
		// callback the outcome is dropped.
		if (SimulatorConnection.getInstance().sendMessage(message))
		{
			if (messageCallback != null)
				messageCallback.onMessageStatus(device, app, IQMessageStatus.SUCCESS);
		}
		else if (messageCallback != null)
		{
			messageCallback.onMessageStatus(device, app, IQMessageStatus.FAILURE_UNKNOWN);
		}
	}

	@Override
	protected void H(String deviceId)
	{
	}

	@Override
	protected void M(IQApp app)
	{
	}

	@Override
	public void getApplicationInfo(String applicationId, IQDevice device, IQApplicationInfoListener applicationInfoListener) throws MonkeyCException, DeviceQueryException
	{
		verifyInitialized();

		// A disconnected simulator raises the same not-initialized error as a missing initialize
		// call, so the message alone does not tell the two cases apart.
		if (!SimulatorConnection.getInstance().isConnected())
			throw new MonkeyCException("SDK not initialized. Did you forget to call ConnectIQ::initialize()?");

		// A null device is reported as not installed; any other device gets an IQApp built from
		// the id alone, without checking what is actually installed.
		if (device == null && applicationInfoListener != null)
		{
			applicationInfoListener.onApplicationNotInstalled(applicationId);
		}
		else if (applicationInfoListener != null)
		{
			IQApp app = new IQApp(applicationId);
			applicationInfoListener.onApplicationInfoReceived(app);
		}
	}

	@Override
	public List<IQDevice> getConnectedDevices() throws MonkeyCException
	{
		verifyInitialized();

		if (SimulatorConnection.getInstance().isConnected())
		{
			List<IQDevice> result = new ArrayList<IQDevice>(1);
			// The id and name are the same as those used in l() and m(), so all three lists
			// describe the same simulator device.
			result.add(new IQDevice(12345L, "Simulator"));

			return result;
		}
		else
		{
			return new ArrayList<IQDevice>();
		}
	}

	@Override
	@aqq
	public String getDevicePartNumber(IQDevice device) throws MonkeyCException, DeviceQueryException
	{
		verifyInitialized();

		if (SimulatorConnection.getInstance().isConnected())
		{
			// When disconnected this returns null instead of throwing, so callers must handle a
			// null part number.
			return "SIMULATOR-PART-NUMBER";
		}
		else
		{
			return null;
		}
	}

	@Override
	public IQDevice.DeviceStatus getDeviceStatus(IQDevice device) throws MonkeyCException, DeviceQueryException
	{
		verifyInitialized();

		// UNKNOWN is always overwritten by one of the two branches below, so it is never returned.
		IQDevice.DeviceStatus status = IQDevice.DeviceStatus.UNKNOWN;
		if (SimulatorConnection.getInstance().isConnected())
		{
			status = IQDevice.DeviceStatus.CONNECTED;
		}
		else
		{
			status = IQDevice.DeviceStatus.NOT_CONNECTED;
		}

		return status;
	}

	@Override
	public List<IQDevice> l() throws MonkeyCException
	{
		verifyInitialized();

		// Unlike getConnectedDevices(), this lists the simulator device whether or not the simulator is connected.
		List<IQDevice> result = new ArrayList<IQDevice>(1);
		result.add(new IQDevice(12345L, "Simulator"));

		return result;
	}

	@Override
	public List<IQDevice> m() throws MonkeyCException
	{
		verifyInitialized();

		// Like l(), this lists the simulator even when it is not connected.
		List<IQDevice> result = new ArrayList<IQDevice>(1);
		result.add(new IQDevice(12345L, "Simulator"));

		return result;
	}

	@Override
	public void o(Context context, boolean autoUI, ConnectIQListener listener)
	{
		SimulatorConnection simulator = SimulatorConnection.getInstance();
		simulator.init(context);
		// Keeps a listener that is already attached instead of replacing it, so status changes
		// keep going to that listener.
		if (!simulator.hasStatusListener())
		{
			simulator.setStatusListener(statusListener);
		}

		super.o(context, autoUI, listener);

		// onSdkReady fires right after setup, before any check of whether the simulator is
		// connected.
		if (listener != null)
		{
			listener.onSdkReady();
		}
	}

	@Override
	public void openApplication(IQDevice device, IQApp app, IQOpenApplicationListener openApplicationListener) throws MonkeyCException
	{
		verifyInitialized();

		if (!SimulatorConnection.getInstance().isConnected())
			throw new MonkeyCException("SDK not initialized. Did you forget to call ConnectIQ::initialize()?");
		// Any non-null device gets APP_IS_NOT_INSTALLED; PROMPT_NOT_SHOWN_ON_DEVICE is returned
		// only for a null device.
		if (device != null && openApplicationListener != null)
		{
			openApplicationListener.onOpenApplicationResponse(device, app, IQOpenApplicationStatus.APP_IS_NOT_INSTALLED);
		}
		else if (openApplicationListener != null)
		{
			openApplicationListener.onOpenApplicationResponse(device, app, IQOpenApplicationStatus.PROMPT_NOT_SHOWN_ON_DEVICE);
		}
	}

	@Override
	protected void s(String ipAddress)
	{
	}

	@Override
	protected void x(IQApp app)
	{
	}

	@Override
	protected void y(IQDevice device, IQApp app, byte[] message, l messageSendListener)
	{
		// Sending through this overload always fails with UnsupportedOperationException;
		// sendMessageProtocol is the send path that works here.
		throw new UnsupportedOperationException();
	}
}
