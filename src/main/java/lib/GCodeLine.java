package lib;

import java.util.logging.Level;

/**
 * Classifies one line of G-code or GRBL input by command type, group and whether it blocks. Fields
 * keep their defaults when no rule below matches.
 */
public class GCodeLine {
	private String orig = "";
	private String clean = "";
	public boolean injectedCommand;
	commandGroup group = commandGroup.GROUP_UNKNOWN;
	commandType type = commandType.TYPE_UNKNOWN;
	commandType probe = commandType.TYPE_NOT_PROBE;
	commandType block = commandType.TYPE_NON_BLOCKING;
	/**
	 * The 0* drops leading zeros, so G04 and G4 both capture "4" and M03 and M3 both capture "3".
	 * Only the integer part is captured, so G38.2 captures "38".
	 */
	final static String RXGCODE = "^G0*(\\d+).*";
	final static String RXMCODE = "^M0*(\\d+).*";
	final static String RXAFS = "^[FIJKLNPRSTXYZ].*";
	/**
	 * Group 1 is the whole command and group 2 the character after '$'. A single ~, ! or ? matches
	 * without a '$'. Unlike the G and M patterns, this one is matched case-sensitively.
	 */
	final static String RXGRBL = "^(\\$(\\$|#|[GINCXH?]|\\d).*|[~!?])";

	// build our GCODE Line from this string (to check for proper type of
	// command)
	GCodeLine(String line, boolean injected) {
		process(line, injected);
	}

	GCodeLine(String line) {
		process(line, false);
	}

	void process(String line, boolean injected) {
		boolean comment = false;
		String[] matches = null;

		this.injectedCommand = injected;

		// line is original version Incoming...
		this.orig = line;

		// Clean/Strip out Comments/Whitespace
		for (int i = 0; i < (line.length()); i++) {
			if (line.charAt(i) == ';' || line.charAt(i) == '\r' || line.charAt(i) == '\n') {
				break;
			} else if (line.charAt(i) == '(') {
				comment = true;
			} else if (line.charAt(i) == ')') {
				comment = false;
			} else if (comment || line.charAt(i) == ' ' || line.charAt(i) == '\t') {
				// skip commented text and whitespace
			} else {
				this.clean = this.clean + line.charAt(i);
			}
		}

		// got the cleaned version of GCode Line Now.. setup command Type/Group/How to
		// Block
		if ((matches = Util.getMatchesIgnoreCase(this.clean, RXAFS)).length > 0) {
			this.type = commandType.TYPE_AXIS_FEED_SPINDLE;
			this.group = commandGroup.GROUP_G_MOTION;
		} else if ((matches = Util.getMatchesIgnoreCase(this.clean, RXGCODE)).length > 0) {
			this.type = commandType.TYPE_GCODE;
			// Only the non-modal and coordinate-system codes set blocking. Every other line stays
			// non-blocking.
			if (matches[1].equals("4") || matches[1].equals("10") || matches[1].equals("28") || matches[1].equals("30")
					|| matches[1].equals("53") || matches[1].equals("92")) {
				// Non Modal G Codes $$$ G04 (Pause) G10 (Work Coord Set) G28
				// (Rapid Positioning to ref coord/Store current point for move
				// to) G30 G53 G92 (Save Work Coords)
				this.group = commandGroup.GROUP_G_NON_MODAL;
				this.block = commandType.TYPE_BLOCKING;
			} else if (matches[1].equals("0") || matches[1].equals("1") || matches[1].equals("2")
					|| matches[1].equals("3") || matches[1].equals("38") || matches[1].equals("80")) {
				// Motion Mode Modal
				// Need to differentiate 38.x(probe) from all other G motion
				// commands.
				if (matches[1].equals("38")) {
					this.probe = commandType.TYPE_PROBE;
				}
				this.group = commandGroup.GROUP_G_MOTION;
			} else if (matches[1].equals("17") || matches[1].equals("18") || matches[1].equals("19")) {
				this.group = commandGroup.GROUP_G_PLANE_SELECTION;
			} else if (matches[1].equals("90") || matches[1].equals("91")) {
				this.group = commandGroup.GROUP_G_DISTANCE;
			} else if (matches[1].equals("93") || matches[1].equals("94")) {
				this.group = commandGroup.GROUP_G_FEED_RATE;
			} else if (matches[1].equals("20") || matches[1].equals("21")) {
				this.group = commandGroup.GROUP_G_UNITS;
			} else if (matches[1].equals("43") || matches[1].equals("49")) {
				this.group = commandGroup.GROUP_G_TOOL_LENGTH_OFFSET;
			} else if (matches[1].equals("54") || matches[1].equals("55") || matches[1].equals("56")
					|| matches[1].equals("57") || matches[1].equals("58") || matches[1].equals("59")) {
				this.group = commandGroup.GROUP_G_COORDINATE_SYSTEM;
				this.block = commandType.TYPE_BLOCKING;
			}
		} else if ((matches = Util.getMatchesIgnoreCase(this.clean, RXMCODE)).length > 0) {
			this.type = commandType.TYPE_MCODE;
			if (matches[1].equals("0") || matches[1].equals("1") || matches[1].equals("2")
					|| matches[1].equals("30")) {
				this.group = commandGroup.GROUP_M_STOPPING;
			} else if (matches[1].equals("3") || matches[1].equals("4") || matches[1].equals("5")) {
				this.group = commandGroup.GROUP_M_SPINDLE;
			} else if (matches[1].equals("7") || matches[1].equals("8") || matches[1].equals("9")) {
				this.group = commandGroup.GROUP_M_COOLANT;
			} else if (matches[1].equals("100") || matches[1].equals("101") || matches[1].equals("102")) {
				this.group = commandGroup.GROUP_M_USER_DEFINED;
			}
		} else if ((matches = Util.getMatches(this.clean, RXGRBL)).length > 0) {
			// Some GRBL specific commands and communications...
			this.type = commandType.TYPE_GRBL;
			// matches[2] is read only for lines starting with '$'. $$, $G, $N and $10=... all fall
			// to GROUP_GRBL_COMMAND.
			if (matches[1].charAt(0) == '$') {
				if (matches[2].charAt(0) == 'H') {
					this.group = commandGroup.GROUP_GRBL_HOME;
				} else if (matches[2].charAt(0) == 'X') {
					this.group = commandGroup.GROUP_GRBL_UNLOCK;
				} else if (matches[2].charAt(0) == '?') { /* status request */
					this.group = commandGroup.GROUP_GRBL_STATUS;
				} else if (matches[2].charAt(0) == '#') { /* WCS info request */
					this.group = commandGroup.GROUP_GRBL_WCS_INFO;
				} else if (matches[2].charAt(0) == 'C') { /* check mode */
					this.group = commandGroup.GROUP_GRBL_CHK_MODE;
				} else {
					this.group = commandGroup.GROUP_GRBL_COMMAND;
				}
			} else {
				this.group = commandGroup.GROUP_GRBL_SPECIAL;
			}
		} else if (this.clean.length() == 0) {
			this.type = commandType.TYPE_GRBL;
			this.group = commandGroup.GROUP_GRBL_EMPTY;
		} else {
			// No exception is thrown. The line keeps TYPE_UNKNOWN and GROUP_UNKNOWN.
			System.err.println("Unknown Gcode Command :" + line);
			GhostLogging.getInstance().log(Level.SEVERE, "Unknown Gcode Command :" + line);
		}
	}

	/**
	 * Returns the line as received, including comments and any line ending.
	 */
	public String original() {
		return (orig);
	}

	public String cleaned() {
		return (clean);
	}

	public commandGroup getGroup() {
		return this.group;
	}

	public commandType getBlocking() {
		return this.block;
	}

	public commandType getType() {
		return this.type;
	}
}
