package com.solvavex.android.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TimeUtil {
	
    /**
     * Seconds between 1 Jan 1900 and 1 Jan 1970
     * 70 years plus 17 leap days
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 86400L;
	
	private static final int NTP_PORT = 123;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;

	// system time computed from NTP server response
	private static volatile long mNtpTime;
	
	private static volatile long mNtpAndSystemTimeDifference;
	private static final String TAG = "SntpClient";

	private static volatile boolean mNtpTimeUpdated;
	
	private static final int NTP_PACKET_SIZE = 48;

	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	

	/**
	 * Each call starts a new thread, and results land in the static fields later, so callers only
	 * see them on a later read.
	 */
	public static void requestTime() {
		new Thread(new Runnable() {
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// Waits at most two seconds for the reply; a timeout lands in the catch and
					// keeps the old offset.
					socket.setSoTimeout(2000);
					// solitaire.server (host:port) points the request at a local stand-in.
					String server = System.getProperty("solitaire.server");
					boolean local = server != null && !server.isEmpty();
					InetAddress address = InetAddress.getByName(local ? server.substring(0, server.lastIndexOf(':')) : "pool.ntp.org");
					byte[] buffer = new byte[NTP_PACKET_SIZE];
					DatagramPacket request = new DatagramPacket(buffer,
							buffer.length, address, local ? Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)) : NTP_PORT);

					// set mode = 3 (client) and version = 3
					// mode is in low 3 bits of first byte
					// version is in bits 3-5 of first byte
					buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

					// clear the transmit time stamp of the request packet
					writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

					// The reply is read into the same buffer, overwriting the request bytes.
					socket.send(request);

					DatagramPacket response = new DatagramPacket(buffer,
							buffer.length);
					socket.receive(response);
					socket.close();

					// Offset 32 holds the server's receive time stamp.
					mNtpTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);

					long timeNow = System.currentTimeMillis();

					// Positive when the server clock is ahead of the device; getServerTime adds
					// this back.
					mNtpAndSystemTimeDifference = mNtpTime - timeNow;
					mNtpTimeUpdated = true;

				} catch (Exception e) {
					// the previous time difference is kept if the request fails
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				
			}
		}).start();

	}
	
	/**
	 * Equals plain system time until the first reply succeeds, since the difference starts at 0.
	 */
	public static long getServerTime() {
		return System.currentTimeMillis() + mNtpAndSystemTimeDifference; 
	}

	/**
	 * Starts a request when none has succeeded yet, but returns the current flag, so the first
	 * call returns false.
	 */
	public static boolean getNtpTimeUpdated() {
		if (!mNtpTimeUpdated)
			requestTime();
		return mNtpTimeUpdated;
	}
	
	/**
	 * Reads an unsigned 32 bit big endian number from
	 * the given offset in the buffer.
	 */
	private static long read32(byte[] buffer, int offset) {
		int b0 = buffer[offset];
		int b1 = buffer[offset+1];
		int b2 = buffer[offset+2];
		int b3 = buffer[offset+3];

		// convert signed bytes to unsigned values
		if (b0 < 0) {
			b0 += 256;
		}
		if (b1 < 0) {
			b1 += 256;
		}
		if (b2 < 0) {
			b2 += 256;
		}
		if (b3 < 0) {
			b3 += 256;
		}

		// Example: bytes FF 00 00 01 give 4278190081; shifting as long keeps the top byte from
		// turning the result negative.
		return ((long)b0 << 24) + ((long)b1 << 16) + ((long)b2 << 8) + (long)b3;
	}

	/**
	 * Reads the NTP time stamp at the given offset in the buffer and returns
	 * it as a system time (milliseconds since January 1, 1970).
	 */
	
	private static long readTimeStamp(byte[] buffer, int offset) {
		// The 1900 offset is 2208988800 s. Example: that many seconds with fraction 0x80000000
		// gives 500 ms.
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// Use base 1000 value so we do not require BigInteger below
		return ((seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L);

	}

	/**
	 * Fills the 8 byte NTP time stamp at the given offset in the buffer with zeros.
	 */
	private static void writeTimeStamp(byte[] buffer, int offset) {
		for (int i = offset; i < offset+8; i++) {
			buffer[i] = 0;
		}
	}

	
	public final static long getMilisSince1970() {
		return System.currentTimeMillis();
	}
	
	public static String getFormattedTime(long seconds) {
		long min = seconds / 60;
		long hour = min / 60;
		
		// Fields are days:hours:minutes:seconds with no zero padding; 90061 gives "1:1:1:1".
		String out = String.valueOf(hour / 24) + ":" + String.valueOf(hour % 24) + ":" + String.valueOf(min % 60) + ":" + String.valueOf((seconds % 60));

		return out;
	}
	
	public static int secondsToDays(long seconds) {
		
		return (int) (seconds / (24 * 60 * 60));
	}
	public static int msToDays(long ms) {
		
		return (int) (ms / (24 * 60 * 60 * 1000));
	}

	public static long msToSeconds(long ms) {
		
		return ms / 1000;
	}
	
	public static long getUTCSeconds() {
		return msToSeconds(getMilisSince1970());
	}
	
	/**
	 * onStart and onPause clear the flag so getNtpTimeUpdated asks again; onResume only refreshes
	 * the offset.
	 */
	public static void onStart() {
		mNtpTimeUpdated = false;
		requestTime();
	}

	public static void onResume() {
		requestTime();
	}
	
	public static void onPause() {
		mNtpTimeUpdated = false;
	}
}
