/*
 * Checks how GCodeLine sorts a single line into a command type, a command group and a blocking
 * kind, and how cleaned() strips the line down. Each case builds a fresh GCodeLine through check,
 * so no case depends on another.
 */
package lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GCodeLineTest
{
	/**
	 * The line itself is the assertion message, so a failure names the input that was
	 * misclassified.
	 */
	void check(String line, commandType type, commandGroup group, commandType block)
	{
		GCodeLine g = new GCodeLine(line);
		assertEquals(line, type, g.getType());
		assertEquals(line, group, g.getGroup());
		assertEquals(line, block, g.getBlocking());
	}

	@Test
	public void classifiesLines()
	{
		// The raw line has a parenthesised comment, a semicolon comment and a CRLF ending, and
		// cleaned() must drop all three along with the spaces.
		GCodeLine motion = new GCodeLine("G1 X10 (move) Y5 ; to the corner\r\n");
		assertEquals("G1X10Y5", motion.cleaned());
		check("G1 X10 (move) Y5", commandType.TYPE_GCODE, commandGroup.GROUP_G_MOTION, commandType.TYPE_NON_BLOCKING);
		check("X5 F100", commandType.TYPE_AXIS_FEED_SPINDLE, commandGroup.GROUP_G_MOTION, commandType.TYPE_NON_BLOCKING);
		// G10 and G04 are expected to block, as is G54, while motion, spindle and coolant lines
		// are non-blocking.
		check("G10 L2 P1 X0", commandType.TYPE_GCODE, commandGroup.GROUP_G_NON_MODAL, commandType.TYPE_BLOCKING);
		check("G04 P1", commandType.TYPE_GCODE, commandGroup.GROUP_G_NON_MODAL, commandType.TYPE_BLOCKING);
		check("G54", commandType.TYPE_GCODE, commandGroup.GROUP_G_COORDINATE_SYSTEM, commandType.TYPE_BLOCKING);
		check("M3 S1000", commandType.TYPE_MCODE, commandGroup.GROUP_M_SPINDLE, commandType.TYPE_NON_BLOCKING);
		check("M03 S1000", commandType.TYPE_MCODE, commandGroup.GROUP_M_SPINDLE, commandType.TYPE_NON_BLOCKING);
		check("M08", commandType.TYPE_MCODE, commandGroup.GROUP_M_COOLANT, commandType.TYPE_NON_BLOCKING);
		check("M100 G54XG55XG56X", commandType.TYPE_MCODE, commandGroup.GROUP_M_USER_DEFINED, commandType.TYPE_NON_BLOCKING);
		check("$H", commandType.TYPE_GRBL, commandGroup.GROUP_GRBL_HOME, commandType.TYPE_NON_BLOCKING);
		check("$X", commandType.TYPE_GRBL, commandGroup.GROUP_GRBL_UNLOCK, commandType.TYPE_NON_BLOCKING);
		check("$?", commandType.TYPE_GRBL, commandGroup.GROUP_GRBL_STATUS, commandType.TYPE_NON_BLOCKING);
		check("$#", commandType.TYPE_GRBL, commandGroup.GROUP_GRBL_WCS_INFO, commandType.TYPE_NON_BLOCKING);
		check("$C", commandType.TYPE_GRBL, commandGroup.GROUP_GRBL_CHK_MODE, commandType.TYPE_NON_BLOCKING);
		check("$$", commandType.TYPE_GRBL, commandGroup.GROUP_GRBL_COMMAND, commandType.TYPE_NON_BLOCKING);
		check("!", commandType.TYPE_GRBL, commandGroup.GROUP_GRBL_SPECIAL, commandType.TYPE_NON_BLOCKING);
		// A line holding only a comment falls in the Grbl empty group, while a word with no
		// recognised letter is unknown.
		check(" (only a comment)", commandType.TYPE_GRBL, commandGroup.GROUP_GRBL_EMPTY, commandType.TYPE_NON_BLOCKING);
		check("hello", commandType.TYPE_UNKNOWN, commandGroup.GROUP_UNKNOWN, commandType.TYPE_NON_BLOCKING);
	}
}
