package wizard;

import java.io.IOException;

import lib.GCodeFile;
import lib.GhostConnection;
import lib.GhostException;
import lib.GhostLogging;
import lib.PropertiesCache;
import lib.Util;
import lib.ghostexceptionTypes;

/*
 * The wizard that owns the Ghost connection and the port it opens, and the
 * program's start: wizard_2 PORT GCODE-FILE streams the file to the controller
 * and prints the controller's replies.
 */

public class wizard_2
{
	/**
	 * This singleton is built eagerly; main and the tests set its port path through getInstance.
	 */
	private static final wizard_2 instance = new wizard_2();
	private GhostConnection ghost = null;
	private String ghostPath = "";

	private wizard_2()
	{
	}

	public static wizard_2 getInstance()
	{
		return instance;
	}

	public void setGhost(GhostConnection g)
	{
		ghost = g;
	}

	/**
	 * @return the serial port that GhostConnection opens
	 */
	public String getGhostPath()
	{
		return ghostPath;
	}

	public void setGhostPath(String p)
	{
		ghostPath = p;
	}

	public static void main(String[] args) throws InterruptedException
	{
		if (args.length != 2)
		{
			System.err.println("usage: wizard_2 PORT GCODE-FILE");
			// Exit code 2 means bad usage, and 1 means a controller or I/O failure.
			System.exit(2);
		}
		new GhostLogging();
		try
		{
			GCodeFile program = new GCodeFile(args[1]);
			GhostConnection g = new GhostConnection();
			instance.setGhostPath(args[0]);
			g.setPath(args[0]);
			g.connect();
			/* reconnect reads out the boot lines until the startup phase ends */
			g.reconnect();
			/* connect resets the timeout, so the setting is applied after it */
			g.setTimeout(Long.parseLong(PropertiesCache.getInstance().getProperty("timeout")));
			System.out.println(g.getGRBLVersion());
			g.send(program);
			StringBuilder line = new StringBuilder();
			boolean reading = true, writing = true;
			// The loop runs until a pass neither reads a line nor writes one, and the timeout flag
			// aborts it.
			while (reading || writing)
			{
				reading = g.readline(line);
				writing = g.writeCache();
				if (Util.toBool(g.getState() & GhostConnection.GS_TIMEOUT))
					throw new GhostException(ghostexceptionTypes.TIMEOUT);
				// It sleeps only when no line came in, so a burst of replies drains without delay.
				if (!reading)
					Thread.sleep(10);
			}
			g.disconnect();
		}
		catch (GhostException e)
		{
			System.err.println(e.what());
			System.exit(1);
		}
		catch (IOException e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
