/*
 * Power is checked only when the socket is made; switching it off later leaves an attached socket
 * answering until dropLink.
 */
package com.quadetor.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in wiring for the ELM327 adapter: a socket that the app opens to the address of a plugged
 * Elm327 reaches that adapter, a new socket for every connection as on a device, and fails to
 * connect while the adapter has no power. Other addresses keep Robolectric's own behaviour.
 */
@Implements(BluetoothDevice.class)
public class ShadowElm327Device extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		Elm327 adapter = Elm327.at(device.getAddress());
		if (adapter == null) {
			return super.createRfcommSocketToServiceRecord(uuid);
		}
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		if (adapter.powered) {
			adapter.attach(socket);
		} else {
			// A closed socket fails to connect.
			socket.close();
		}
		return socket;
	}
}
