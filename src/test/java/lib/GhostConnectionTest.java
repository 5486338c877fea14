/*
 * Drives GhostConnection over USBComm against a controller process started from stubs/grbl.py on a
 * fresh temporary path for each test. The tests check connection states, sending within the
 * firmware buffer and around blocking commands, replies that set state flags or raise
 * GhostException, feed overrides, recorded positions and the M100 and M101 commands. Tests call
 * open or startGrbl first, then send lines through run, and stop tears down the connection and the
 * process afterwards.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import wizard.wizard_2;

/**
 * The controller jobs, through GhostConnection and USBComm against the stand-in stubs/grbl.py.
 */
public class GhostConnectionTest
{
	/**
	 * Each test talks to a live process, so a read loop that hangs is cut off after sixty seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	Process grbl;
	String port;
	GhostConnection ghost;
	StringBuilder out = new StringBuilder();

	/* start the controller stand-in on a new path */
	void startGrbl(boolean grbl09) throws Exception
	{
		port = Files.createTempDirectory("grbl").resolve("tty").toString();
		grbl = new ProcessBuilder(grbl09 ? Arrays.asList("python3", "stubs/grbl.py", port, "--0.9")
				: Arrays.asList("python3", "stubs/grbl.py", port)).redirectOutput(Redirect.DISCARD)
				.redirectError(Redirect.appendTo(new File("target/grbl.log"))).start();
		Runtime.getRuntime().addShutdownHook(new Thread(grbl::destroy));
		// Polls up to 100 times at 50 ms each, five seconds in all, for the script to create the
		// port path before anything connects.
		for (int i = 0; i < 100 && !Files.exists(Path.of(port)); i++)
			Thread.sleep(50);
		wizard_2.getInstance().setGhostPath(port);
	}

	/* connect to a new stand-in and read out its boot lines */
	void open(boolean grbl09) throws Exception
	{
		startGrbl(grbl09);
		ghost = new GhostConnection();
		ghost.setPath(port);
		ghost.connect();
		ghost.reconnect();
	}

	/* alternate writeCache() and readline() until both are done */
	String run(String... lines) throws Exception
	{
		for (String line : lines)
			ghost.send(line);
		boolean reading = true, writing = true;
		// The loop keeps going until one pass has readline and writeCache both returning false, so
		// replies are drained while queued lines are still being written.
		while (reading || writing)
		{
			reading = ghost.readline(out);
			writing = ghost.writeCache();
		}
		return out.toString();
	}

	interface Call
	{
		void call() throws Exception;
	}

	/**
	 * Passes only when call throws a GhostException of the given type; returning normally fails,
	 * and any other exception propagates.
	 */
	void expect(ghostexceptionTypes type, Call call) throws Exception
	{
		try
		{
			call.call();
			fail("expected " + type);
		}
		catch (GhostException e)
		{
			assertEquals(type, e.getType());
		}
	}

	boolean has(long flag)
	{
		return Util.toBool(ghost.getState() & flag);
	}

	@After
	public void stop() throws Exception
	{
		if (ghost != null)
			ghost.disconnect();
		if (grbl != null)
			grbl.destroy();
	}

	@Test
	public void connectsAndEndsTheStartupPhase() throws Exception
	{
		open(false);
		assertTrue(ghost.isConnected());
		assertEquals(GhostConnection.GS_CONNECTED, ghost.getState());
		ghost.setTimeout(1);
		Thread.sleep(1100);
		assertTrue(has(GhostConnection.GS_TIMEOUT));

		/* a board that does not restart on open sends no banner; startup still ends */
		new ProcessBuilder("kill", "-STOP", "" + grbl.pid()).start().waitFor();
		ghost.reconnect();
		new ProcessBuilder("kill", "-CONT", "" + grbl.pid()).start().waitFor();
		assertEquals(GhostConnection.GS_CONNECTED, ghost.getState());
		ghost.disconnect();
		assertFalse(ghost.isConnected());
	}

	@Test
	public void refusesWorkWhileNotConnected() throws Exception
	{
		ghost = new GhostConnection();
		expect(ghostexceptionTypes.FAILED_OPEN, () -> ghost.connect());
		expect(ghostexceptionTypes.NOT_OPEN, () -> run("G0 X1"));
		expect(ghostexceptionTypes.NOT_OPEN, () -> ghost.reconnect());
	}

	@Test
	public void streamsWithinTheFirmwareBuffer() throws Exception
	{
		open(false);
		Vector<GCodeLine> moves = new Vector<GCodeLine>();
		for (int i = 0; i < 8; i++)
			moves.add(new GCodeLine("G1 X" + i + ".12345 Y" + i + ".12345"));
		ghost.send(moves);
		/* six cleaned lines of 18 characters and a newline fit in the 127 bytes */
		assertTrue(ghost.writeCache());
		// Six lines take 6 × 19 = 114 bytes; a seventh would bring the total to 133, past 127, so
		// two lines stay queued.
		assertEquals(6 * 19, ghost.currentWritesTotal);
		assertEquals(2, ghost.queueSize());
		// Eight ok replies split with limit -1 give nine pieces, the last one empty after the
		// final ok.
		assertEquals(9, run().split("ok\n", -1).length);

		/* a blocking command waits for its ok before the next line goes */
		ghost.send("G10 L2 P1 X5");
		ghost.send1(new Vector<String>(Arrays.asList("G0 X1")));
		ghost.writeCache();
		// The pause lets G10 reach the controller; the second writeCache still holds G0 back,
		// since GS_BLOCKING stays set until G10's ok is read.
		Thread.sleep(200);
		ghost.writeCache();
		assertEquals(1, ghost.queueSize());
		assertTrue(has(GhostConnection.GS_BLOCKING));
		assertTrue(run().endsWith("G10 L2 P1 X5\nok\nG0 X1\nok\n"));
		// Once every ok has been read, no bytes count as written but unacknowledged.
		assertEquals(0, ghost.currentWritesTotal);
	}

	@Test
	public void unknownLineIsRefusedBeforeSending() throws Exception
	{
		open(false);
		expect(ghostexceptionTypes.UNKNOWN_COMMAND, () -> run("hello"));
		assertEquals(0, ghost.currentWritesTotal);
		assertEquals(1, ghost.queueSize());
	}

	@Test
	public void repliesSetStateAndRaiseErrors() throws Exception
	{
		open(true);
		ghost.getGRBLVersion();
		expect(ghostexceptionTypes.GRBL_ERROR, () -> run("G1 X"));
		assertEquals("error: Bad number format", ghost.getError());
		/* 0.9 firmware ignores the probe result; the alarm line raises it */
		ghost.reset();
		expect(ghostexceptionTypes.ALARM_PROBE, () -> run("G38.2 Z-5 F100"));
		assertEquals(0, ghost.currentWritesTotal);

		// After the probe alarm the controller comes back locked, and $X clears GS_LOCKED.
		ghost.reconnect();
		assertTrue(has(GhostConnection.GS_LOCKED));
		assertTrue(run("$X").contains("[Caution: Unlocked]"));
		assertFalse(has(GhostConnection.GS_LOCKED));

		ghost.send("$C");
		// GS_CHK_MODE is set as soon as $C is written and is cleared again once its [Enabled]
		// reply is read.
		ghost.writeCache();
		assertTrue(has(GhostConnection.GS_CHK_MODE));
		assertTrue(run().contains("[Enabled]"));
		assertFalse(has(GhostConnection.GS_CHK_MODE));
	}

	@Test
	public void firmwareVersionPicksTheStatusFormat() throws Exception
	{
		open(true);
		assertEquals("[0.9j.20160303:]", ghost.getGRBLVersion());
		assertEquals(GhostConnection.gg_firmware.GRBL_09, ghost.firmware_version);
		run("G0 X3", "$?");
		assertEquals(3f, ghost.getXCoordniate(0), 0);
	}

	@Test
	public void resetsFirmwareSettings() throws Exception
	{
		open(false);
		run("G10 L2 P1 X5");
		assertEquals("ok", ghost.resetGGVars());
		assertTrue(run("$#").contains("[G54:0.000,0.000,0.000]"));
	}

	@Test
	public void probeStateFollowsTheProbePin() throws Exception
	{
		open(false);
		String version = ghost.getGRBLVersion();
		assertTrue(ghost.isProbeStateClear(version));
		run("G38.2 Z-20 F100");
		assertFalse(ghost.isProbeStateClear(version));
		// Passing a 0.9 version string while the controller reports in the 1.0 format finds no
		// probe coordinate and raises NO_PROBE_COORD.
		expect(ghostexceptionTypes.NO_PROBE_COORD, () -> ghost.isProbeStateClear("[0.9j.20160303:]"));
	}

	@Test
	public void softResetEmptiesTheQueues() throws Exception
	{
		open(false);
		ghost.send("G0 X1");
		ghost.reset();
		assertEquals(0, ghost.queueSize());
		assertEquals(GhostConnection.GS_CONNECTED, ghost.getState());
		assertFalse(ghost.readline(out));
	}

	@Test
	public void feedOverrideScalesFeedWords() throws Exception
	{
		open(false);
		ghost.setFeedRate(50);
		assertTrue(ghost.hasFeedRateChanged());
		/* the controller's status report shows the feed it was sent */
		assertTrue(run("G1 X5 F400", "$?").contains("F:200|"));

		ghost.setFeedRate(150);
		// At 150% the earlier F400 becomes 600, just as 50% turned it into 200; UpdateFeedRate
		// sends F600 as its own line and clears the changed flag.
		ghost.UpdateFeedRate();
		assertFalse(ghost.hasFeedRateChanged());
		assertTrue(run("$?").contains("F600\nok\n"));
		assertTrue(out.toString().contains("F:600|"));

		/* a failed write leaves the slider free to move */
		grbl.destroy();
		grbl.waitFor();
		try
		{
			run("G1 X6");
			fail("expected the write to fail");
		}
		catch (IOException e)
		{
		}
		ghost.setFeedRate(100);
		assertTrue(ghost.hasFeedRateChanged());
	}

	@Test
	public void recordsMachinePositions() throws Exception
	{
		open(false);
		run("G0 X1 Y2 Z-3", "$?");
		Coordinate c = ghost.getCoordniates(0);
		assertEquals(-3f, c.z, 0);
		assertEquals(1f, ghost.getXCoordniate(0), 0);
		assertEquals(2f, ghost.getYCoordniate(0), 0);
		assertEquals(-3f, ghost.getZCoordniate(0), 0);
		// After clearCoordniates, slot 0 holds a zeroed Coordinate, yet the per-axis getters raise
		// NO_PROBE_COORD.
		ghost.clearCoordniates();
		assertEquals(0f, ghost.getCoordniates(0).x, 0);
		expect(ghostexceptionTypes.NO_PROBE_COORD, () -> ghost.getXCoordniate(0));
	}

	@Test
	public void probeFailureDropsTheQueuesAndLocks() throws Exception
	{
		open(false);
		// A failed probe empties the queue, so the G21 after it is never sent; has() is true when
		// either flag is set, so at least one of GS_ERROR and GS_LOCKED is set, and
		// clearProbeStatus leaves neither.
		expect(ghostexceptionTypes.ALARM_PROBE, () -> run("G38.2 Z-5 F100", "G21"));
		assertEquals(0, ghost.queueSize());
		assertTrue(has(GhostConnection.GS_ERROR | GhostConnection.GS_LOCKED));
		ghost.clearProbeStatus();
		assertFalse(has(GhostConnection.GS_ERROR | GhostConnection.GS_LOCKED));

		/* the probe pin in a status report counts as a failure too */
		run("$X", "G38.2 Z-20 F100");
		expect(ghostexceptionTypes.ALARM_PROBE, () -> run("$?"));
		assertTrue(has(GhostConnection.GS_LOCKED));
	}

	@Test
	public void m100SetsTheMidpointOfTheAxisNamed() throws Exception
	{
		open(false);
		run("G10 L2 P1 Y10", "G10 L2 P2 Y20", "G10 L2 P3 X100", "M100 G54YG55YG56Y");
		// G54 Y10 and G55 Y20 give a midpoint of 15, written into G56's Y, while G56's X keeps the
		// 100 set before.
		assertTrue(run("$#").contains("[G56:100.000,15.000,0.000]"));
	}

	@Test
	public void m101ChecksTheTolerance() throws Exception
	{
		open(false);
		run("G10 L2 P1 X10", "G10 L2 P2 X20", "G10 L2 P3 X15", "M101 G54G55G56X20");
		// With G54 X10, G55 X20 and G56 X15, a tolerance of 20 passes and 5 raises M101_FAIL, and
		// the error text names the axis.
		expect(ghostexceptionTypes.M101_FAIL, () -> run("M101 G54G55G56X5"));
		assertEquals("M101FAILX", ghost.getError());
	}

	@Test
	public void startStreamsAFile() throws Exception
	{
		startGrbl(false);
		Path program = Files.createTempFile("program", ".nc");
		Files.write(program, "G21\nG0 X10 Y5\nG10 L2 P1 X10\nG10 L2 P2 X20\nM100 G54XG55XG56X\n$#\n".getBytes());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is swapped for a buffer so that what main prints can be checked, and finally
		// restores it even if main throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			wizard_2.main(new String[] { port, program.toString() });
		}
		finally
		{
			System.setOut(console);
		}
		String text = printed.toString();
		assertTrue(text.contains("[1.0c.20161004:]"));
		assertTrue(text.contains("G0 X10 Y5\nok\n"));
		assertTrue(text.contains("[G56:15.000,0.000,0.000]"));
	}
}
