/*
 * Keeps a shared map of which adapter answers at which address, and runs one reader thread per
 * attached socket that turns each line ending in a carriage return into a reply from answer().
 */
package com.quadetor.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for an ELM327 OBD-II Bluetooth adapter plugged into a simulated car. It answers on
 * Robolectric's Bluetooth socket what a real adapter answers: the AT set-up commands, the mode 01
 * PIDs 0D (speed), 0C (rpm), 0F (intake air temperature), 10 (mass air flow, only with a MAF
 * sensor), 0B (intake manifold pressure) and 07 (fuel trim) from the car's engine state, which
 * changes while the engine runs, mode 09 PID 02 with the VIN and mode 07 with the trouble codes.
 * What the car lacks, or anything while the engine is off, is "NO DATA"; each reply ends with the
 * "\r\r>" prompt. Its settings are the VIN, the codes and whether the car has a MAF sensor.
 */
public class Elm327 {

	private static final Map<String, Elm327> PLUGGED = new HashMap<String, Elm327>();

	public final String address;
	public final String name = "OBDII";
	public final String vin;
	public final List<String> codes;
	public final boolean hasMaf;
	/** Without power the adapter takes no connections. */
	public volatile boolean powered = true;
	/** Every command the app sent, in order, as typed. */
	public final List<String> received = new ArrayList<String>();

	private volatile long startedAt = -1;
	private volatile Session session;

	public Elm327(String address, String vin, List<String> codes, boolean hasMaf) {
		this.address = address;
		this.vin = vin;
		this.codes = codes;
		this.hasMaf = hasMaf;
	}

	/** Plugs the adapter in: sockets the app opens to its address reach it. */
	public Elm327 plugIn() {
		synchronized (PLUGGED) {
			PLUGGED.put(address, this);
		}
		return this;
	}

	/** Takes every adapter out of reach of new sockets. */
	public static void unplugAll() {
		synchronized (PLUGGED) {
			PLUGGED.clear();
		}
	}

	static Elm327 at(String address) {
		synchronized (PLUGGED) {
			return PLUGGED.get(address);
		}
	}

	public void startEngine() {
		startedAt = System.currentTimeMillis();
	}

	public void stopEngine() {
		startedAt = -1;
	}

	public boolean engineRunning() {
		return startedAt >= 0;
	}

	/** Breaks the current Bluetooth link, as when the adapter loses power for a moment. */
	public void dropLink() {
		Session current = session;
		if (current != null) current.close();
	}

	/** The car's speed in km/h: it pulls away, then cruises between 40 and 70. */
	public int speed() {
		if (!engineRunning()) return 0;
		double t = (System.currentTimeMillis() - startedAt) / 1000.0;
		return (int) Math.min(t * 5, 55 + 15 * Math.sin(t / 15));
	}

	public int rpm() {
		return engineRunning() ? 750 + speed() * 30 : 0;
	}

	/** Mass air flow in g/s, roughly in step with the engine's speed. */
	double maf() {
		return rpm() / 300.0;
	}

	/** Intake manifold pressure in kPa. */
	int map() {
		return 30 + speed() / 2;
	}

	/** Builds the socket the app gets for this adapter and starts answering on it. */
	void attach(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		Session created = new Session(shadow.getInputStreamFeeder());
		shadow.setOutputStream(created.input);
		session = created;
		created.start();
	}

	String answer(String command) {
		String c = command.replace(" ", "").toLowerCase(Locale.US);
		if (c.startsWith("at")) {
			// A real adapter's ATZ reply names its own firmware version; this one always gives
			// v1.5.
			if (c.equals("atz")) return "\r\rELM327 v1.5";
			if (c.startsWith("ate") || c.startsWith("ats") || c.startsWith("atsp") || c.startsWith("ath")) return "OK";
			// Only the E, S, SP and H settings are accepted; a real ELM327 also accepts commands
			// such as ATL0 or ATAT1, which get "?" here.
			return "?";
		}
		if (!engineRunning()) return "NO DATA";
		if (c.equals("0902")) return vinReply();
		if (c.equals("07")) return codesReply();
		if (c.length() != 4 || !c.startsWith("01")) return "?";
		String pid = c.substring(2).toUpperCase(Locale.US);
		switch (pid) {
			case "0D": return bytes(0x41, 0x0D, speed());
			case "0C": return bytes(0x41, 0x0C, rpm() * 4 / 256, rpm() * 4 % 256);
			// The intake temperature is fixed: the byte 65 decodes as 65 − 40 = 25 °C, while a
			// real running car's value varies.
			case "0F": return bytes(0x41, 0x0F, 25 + 40);
			case "10":
				if (!hasMaf) return "NO DATA";
				int flow = (int) (maf() * 100);
				return bytes(0x41, 0x10, flow / 256, flow % 256);
			case "0B": return bytes(0x41, 0x0B, map());
			case "07": return bytes(0x41, 0x07, 128 + (int) (4 * Math.sin(System.currentTimeMillis() / 7000.0)));
			default: return "NO DATA";
		}
	}

	/** The VIN in the CAN multi-frame layout: byte count, then numbered lines of bytes. */
	private String vinReply() {
		int[] all = new int[3 + vin.length()];
		all[0] = 0x49;
		all[1] = 0x02;
		all[2] = 0x01;
		for (int i = 0; i < vin.length(); i++) all[3 + i] = vin.charAt(i);
		StringBuilder reply = new StringBuilder("014");
		for (int line = 0, i = 0; i < all.length; line++) {
			int end = Math.min(all.length, i + (line == 0 ? 6 : 7));
			reply.append('\r').append(line).append(": ").append(bytes(Arrays.copyOfRange(all, i, end)));
			i = end;
		}
		return reply.toString();
	}

	/** Mode 07: the count of codes, then two bytes for each, "P0133" being 01 33. */
	private String codesReply() {
		int[] all = new int[2 + 2 * codes.size()];
		all[0] = 0x47;
		all[1] = codes.size();
		for (int i = 0; i < codes.size(); i++) {
			String code = codes.get(i);
			int value = Integer.parseInt(code.substring(1), 16) + ("PCBU".indexOf(code.charAt(0)) << 14);
			all[2 + 2 * i] = value / 256;
			all[3 + 2 * i] = value % 256;
		}
		return bytes(all);
	}

	/** Hex bytes as the adapter prints them with spaces on: each one followed by a space. */
	private static String bytes(int... values) {
		StringBuilder out = new StringBuilder();
		for (int value : values) out.append(String.format(Locale.US, "%02X ", value & 0xFF));
		return out.toString();
	}

	/** One Bluetooth link: what the app writes is queued; replies go out on the feeder. */
	private class Session extends Thread {
		private final BlockingQueue<Integer> written = new LinkedBlockingQueue<Integer>();
		private final OutputStream feeder;
		private volatile boolean open = true;
		private boolean echo = true;

		final PipedOutputStream input = new PipedOutputStream() {
			@Override
			public void write(int b) {
				written.add(b & 0xFF);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				for (int i = 0; i < len; i++) write(b[off + i]);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};

		Session(OutputStream feeder) {
			this.feeder = feeder;
			setDaemon(true);
			setName("ELM327 " + address);
		}

		void close() {
			open = false;
			interrupt();
			try {
				feeder.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			StringBuilder line = new StringBuilder();
			String last = "";
			try {
				while (open) {
					Integer b = written.poll(100, TimeUnit.MILLISECONDS);
					if (b == null) continue;
					if (b != '\r') {
						line.append((char) b.intValue());
						continue;
					}
					// A bare carriage return repeats the last command.
					String command = line.length() == 0 ? last : line.toString();
					line.setLength(0);
					if (command.isEmpty()) continue;
					last = command;
					synchronized (received) {
						received.add(command);
					}
					String lower = command.replace(" ", "").toLowerCase(Locale.US);
					if (lower.equals("atz")) echo = true;
					if (lower.startsWith("ate")) echo = lower.equals("ate1");
					String reply = (echo ? command + "\r" : "") + answer(command) + "\r\r>";
					// Every reply comes after a fixed 20 ms, whereas a real adapter's delay
					// depends on the command and the car's bus.
					Thread.sleep(20);
					feeder.write(reply.getBytes("US-ASCII"));
					feeder.flush();
				}
			} catch (InterruptedException | IOException e) {
				// the link is gone
			}
		}
	}
}
