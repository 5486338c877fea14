package lib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/*
 * USB serial link to the Grbl controller at 115200 baud, 8N1.
 * Received data is handed out one line at a time.
 */

public class USBComm {

	private SerialPort port = null;
	/**
	 * Received characters not yet handed out by read()
	 */
	private StringBuilder received = new StringBuilder();

	/**
	 * Open the serial port.
	 * @param path device path of the port
	 * @throws IOException if the port cannot be opened
	 */
	public void connect(String path) throws IOException
	{
		SerialPort p;
		try
		{
			p = SerialPort.getCommPort(path);
		}
		catch (SerialPortInvalidPortException e)
		{
			throw new IOException(e.getMessage());
		}
		p.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		// Reads return at once with whatever has arrived, and writes block until every byte is
		// sent so writeData can compare the count.
		p.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
		if (!p.openPort())
		{
			GhostLogging.getInstance().log(Level.SEVERE, "USBComm : failed to open " + path);
			throw new IOException("failed to open " + path);
		}
		port = p;
		// Text left over from an earlier connection must not end up in front of the first new
		// line.
		received.setLength(0);
	}

	public void disconnect()
	{
		if (port != null)
			port.closePort();
		port = null;
	}

	/**
	 * @throws IOException if the port is closed or not every byte was written
	 */
	public void writeData(byte[] data) throws IOException
	{
		if (port == null || port.writeBytes(data, data.length) != data.length)
			throw new IOException("failed to write to serial port");
	}

	/**
	 * @return the next complete received line without its line ending, or null when none is waiting
	 */
	public String read()
	{
		fill();
		int end = received.indexOf("\n");
		if (end < 0)
			return null;
		String line = received.substring(0, end);
		received.delete(0, end + 1);
		// Lines end at \n, and one trailing \r is stripped so \r\n replies give the same text.
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	/**
	 * Drop received data that has not been read.
	 */
	public void clearReadBuffer()
	{
		fill();
		// Pending port bytes are pulled in first so they are dropped too, not only what was
		// already buffered.
		received.setLength(0);
	}

	/* move what the port has received into the line buffer */
	void fill()
	{
		int n;
		if (port == null || (n = port.bytesAvailable()) <= 0)
			return;
		byte[] b = new byte[n];
		// readBytes can return fewer bytes than bytesAvailable reported, or a negative count, so
		// only n > 0 bytes are kept.
		n = port.readBytes(b, n);
		if (n > 0)
			received.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
	}
}
