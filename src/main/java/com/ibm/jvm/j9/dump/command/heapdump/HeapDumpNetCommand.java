/*
 * Sends the heap dump over TCP. It parses HOST:PORT from the rest of the line, connects with a
 * timeout, and streams the dump in the configured format through a byte-counting wrapper, so the
 * status can report both the object and byte counts. Each kind of failure gives its own status
 * message, and the finally block closes the socket.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Observable;

/**
 * "heapdump net HOST:PORT": opens a TCP connection to HOST:PORT and sends the heap dump in the
 * current format (the bytes "heapdump f" writes to a file without ".gz"), then closes it.
 */
public class HeapDumpNetCommand extends HeapDumpAbstractCommand {
	public static final String NOUN = "NET";
	/**
	 * In milliseconds, as Socket.connect takes it; when it runs out, SocketTimeoutException is
	 * caught below.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	public HeapDumpNetCommand(HeapDumpBaseCmds plugin, Observable observable) {
		super(NOUN, plugin, observable, "Sends a heapdump over the network to HOST:PORT");
	}

	public boolean checkUserInput(CommandDetails cmdDetails) {
		return NOUN.equals(cmdDetails.getNoun());
	}

	public String action(CommandDetails cmdDetails, Observable cmdPlugin) {
		String target = cmdDetails.getRest();
		// The last colon splits host from port, e.g. "localhost:9999" gives colon 9 and port 9999;
		// colon > 0 demands a non-empty host, so ":9999" leaves port -1.
		int colon = target.lastIndexOf(':');
		int port = -1;
		if (colon > 0) {
			try {
				port = Integer.parseInt(target.substring(colon + 1));
			} catch (NumberFormatException e) {
				port = -1;
			}
		}
		if (port < 1 || port > 65535) {
			return "Heapdump not sent: \"" + target + "\" is not HOST:PORT (e.g. heapdump net localhost:9999)";
		}
		String host = target.substring(0, colon);

		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			boolean portable = HeapDumpUtil.isPortableDump();
			cmdPlugin.notifyObservers("Sending heapdump in " + (portable ? "Portable" : "Classic") + " format to " + target);
			// The counter sits above the buffer, so it tallies bytes as the dump writers hand them
			// over.
			CountingStream out = new CountingStream(new BufferedOutputStream(socket.getOutputStream()));
			int objects;
			if (portable) {
				objects = HeapDumpUtil.doPortableHeapDump(out);
			} else {
				objects = HeapDumpUtil.doClassicHeapDump(new PrintWriter(out));
			}
			// Pushes the buffered bytes out before the status is built and before finally closes
			// the socket.
			out.flush();
			return "Heapdump sent to " + target + ": " + objects + " objects, " + out.count + " bytes";
		} catch (UnknownHostException e) {
			return "Heapdump not sent: unknown host " + host;
		} catch (ConnectException e) {
			return "Heapdump not sent: connection to " + target + " refused";
		} catch (SocketTimeoutException e) {
			return "Heapdump not sent: no answer from " + target;
		} catch (IOException e) {
			return "Heapdump failed sending to " + target + ": " + e.getMessage();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	/** Counts the bytes written through it. */
	private static class CountingStream extends FilterOutputStream {
		long count = 0;

		CountingStream(OutputStream out) {
			super(out);
		}

		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		/**
		 * Without this override, FilterOutputStream would send an array one byte at a time through
		 * write(int).
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}
	}
}
