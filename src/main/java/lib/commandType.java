/*
 * Mixes command kind, probe flag and blocking mode in one enum, so the codes -1 and 0 repeat.
 */
package lib;

public enum commandType {

	TYPE_UNKNOWN(-1),

	TYPE_AXIS_FEED_SPINDLE(0),

	TYPE_GCODE(1),

	TYPE_MCODE(2),

	TYPE_GRBL(3),

	TYPE_NOT_PROBE(-1),

	TYPE_PROBE(0),

	TYPE_BLOCKING(4),

	TYPE_NON_BLOCKING(5);

	private final int code;

	commandType(int code) {

		this.code = code;

	}
}
