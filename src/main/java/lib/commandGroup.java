/*
 * Lists the categories a parsed command line can fall into: G-code groups, M-code groups and
 * GRBL-specific groups. Each category carries an integer code.
 */
package lib;

public enum commandGroup {

	GROUP_UNKNOWN(-1),

	// G Code Groups
	GROUP_G_NON_MODAL(0), GROUP_G_MOTION(1),

	/**
	 * Codes repeat across families, so a code names a group only within its own family. For
	 * example, 5 is both GROUP_G_FEED_RATE and GROUP_M_IO.
	 */
	GROUP_G_PLANE_SELECTION(2),

	GROUP_G_DISTANCE(3),

	GROUP_G_ARC_DISTANCE(4),

	GROUP_G_FEED_RATE(5),

	GROUP_G_UNITS(6),

	GROUP_G_CUTTER_DIAMETER(7),

	GROUP_G_TOOL_LENGTH_OFFSET(8),

	GROUP_G_CANNED_CYCLES(10),

	GROUP_G_COORDINATE_SYSTEM(12),

	GROUP_G_CONTROL(13),

	GROUP_G_SPINDLE_SPEED(14),

	GROUP_G_LATHE_DIAMETER(15),

	// M Code Groups

	GROUP_M_STOPPING(4),

	GROUP_M_IO(5),

	GROUP_M_TOOL_CHANGE(6),

	GROUP_M_SPINDLE(7),

	GROUP_M_COOLANT(8),

	GROUP_M_OVERRIDE(9),

	GROUP_M_USER_DEFINED(10),

	// GRBL Groups

	GROUP_GRBL_EMPTY(0), GROUP_GRBL_COMMAND(1),

	GROUP_GRBL_HOME(2),

	GROUP_GRBL_UNLOCK(3),

	GROUP_GRBL_SPECIAL(4),
	
	GROUP_GRBL_STATUS(5), 
	
	GROUP_GRBL_CHK_MODE(6),

	GROUP_GRBL_WCS_INFO(7);

	/**
	 * Stored but not exposed by any method in this enum.
	 */
	private final int code;

	commandGroup(int code) {
		this.code = code;
	}

}
