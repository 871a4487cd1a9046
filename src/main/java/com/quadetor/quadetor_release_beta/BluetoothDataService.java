/*
 * Runs the Bluetooth serial link on two threads. connect() starts a ConnectThread that opens an
 * RFCOMM socket and, on success, passes it to connected(), which starts a ConnectedThread that
 * reads replies and posts them to the handler. The shared fields are guarded by this object's
 * monitor. cancelThreads() stops the current threads by closing their sockets, and
 * connectionEnded() compares thread identity so that threads replaced in the meantime change
 * nothing. write() sends through the ConnectedThread, and only while the state is STATE_CONNECTED.
 */
package com.quadetor.quadetor_release_beta;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the Bluetooth serial link to the OBD adapter for DataHandlerService. Its states are the
 * numbers the callers read: 0 none, 1 listening, 2 connecting, 3 connected. Each change of state
 * goes to the handler as MESSAGE_BT_STATE_CHANGE with the state in arg1, and each complete reply
 * of the adapter, up to and including its '>' prompt, as MESSAGE_READ.
 */
public class BluetoothDataService {
	private static final String TAG = "BluetoothDataService";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	/**
	 * Changed only through setState, so every change also reaches the handler.
	 */
	private int mState = STATE_NONE;
	/**
	 * At most one of each thread is current; a thread compares itself with these fields to learn
	 * whether it has been replaced.
	 */
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothDataService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg2 is -1 and carries nothing.
		mHandler.obtainMessage(DataHandlerService.MESSAGE_BT_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Drops any link and waits for a connect request.
	 */
	public synchronized void start() {
		// Closing the sockets is what stops the old threads: their blocking connect or read
		// throws, and connectionEnded then finds that they are no longer current.
		cancelThreads();
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		// The state is set under the lock after the thread starts. A fast failure in the thread
		// needs the same lock to report, so STATE_LISTEN can only arrive after this
		// STATE_CONNECTING.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Both threads hold the same socket. Dropping the connect thread here means a later
		// cancelThreads closes that socket once, through mConnectedThread.
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(DataHandlerService.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DataHandlerService.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// The device name is queued before STATE_CONNECTED, so the handler knows the device by the
		// time it sees the new state.
		setState(STATE_CONNECTED);
	}

	/**
	 * Sends to the open socket; without a link nothing is sent.
	 */
	public void write(byte[] out) {
		ConnectedThread link;
		// The current link is taken under the lock, but the write runs outside it so that a slow
		// socket cannot hold up state changes. If the link is cancelled in between, the write
		// throws IOException and the failure is only logged.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			link = mConnectedThread;
		}
		link.write(out);
	}

	private synchronized void cancelThreads() {
		if (mConnectThread != null) {
			// mSocket is still null if run() has not created it yet; closeSocket skips null.
			closeSocket(mConnectThread.mSocket);
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			closeSocket(mConnectedThread.mSocket);
			mConnectedThread = null;
		}
	}

	/**
	 * A failed or lost connection falls back to listening. A thread that was cancelled meanwhile
	 * changes nothing.
	 */
	private synchronized void connectionEnded(Thread thread, BluetoothSocket socket) {
		closeSocket(socket);
		// cancelThreads has already cleared the fields of a cancelled thread, so that thread's
		// late failure cannot undo the state of a newer connection.
		if (thread == mConnectThread || thread == mConnectedThread) {
			mConnectThread = null;
			mConnectedThread = null;
			setState(STATE_LISTEN);
		}
	}

	private static void closeSocket(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed " + e);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private final boolean mSecure;
		/**
		 * volatile because it is written on the connect thread and read by cancelThreads on a
		 * caller's thread.
		 */
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			mSecure = secure;
		}

		@Override
		public void run() {
			try {
				mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
						: mDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				// Discovery slows a connection down.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				mSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed " + e);
				// mSocket is null here when creating the socket failed, and closeSocket then does
				// nothing.
				connectionEnded(this, mSocket);
				return;
			}
			// The check and connected() run under the same lock as cancelThreads, so a cancel that
			// arrived while connect() was blocking is seen here. The socket is then closed instead
			// of being handed on.
			synchronized (BluetoothDataService.this) {
				if (mConnectThread != this) {
					closeSocket(mSocket);
					return;
				}
				connected(mSocket, mDevice);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			// One reply can span several reads, and one read can hold several replies. reply
			// gathers bytes across reads and is reset after each prompt: reads of "41 0D" and then
			// " 32\r\r>" produce a single MESSAGE_READ holding the joined bytes.
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try {
				InputStream in = mSocket.getInputStream();
				while (true) {
					int count = in.read(buffer);
					// -1 means the stream has ended, which is handled like a read error.
					if (count < 0) {
						throw new IOException("link closed");
					}
					for (int i = 0; i < count; i++) {
						reply.write(buffer[i]);
						// The adapter ends every reply with its '>' prompt.
						if (buffer[i] == '>') {
							byte[] bytes = reply.toByteArray();
							// arg1 carries the length and obj carries the array. toByteArray
							// returns a new array, so the reset that follows does not touch what
							// was sent.
							mHandler.obtainMessage(DataHandlerService.MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
							reply.reset();
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "link lost " + e);
				// Also reached when cancelThreads closes the socket; connectionEnded then ignores
				// this thread.
				connectionEnded(this, mSocket);
			}
		}

		void write(byte[] out) {
			try {
				OutputStream stream = mSocket.getOutputStream();
				stream.write(out);
				stream.flush();
			} catch (IOException e) {
				// Write failures are only logged; the reading thread is what reports a lost link.
				Log.e(TAG, "write failed " + e);
			}
		}
	}
}
