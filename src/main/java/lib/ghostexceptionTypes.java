/*
 * Lists the kinds of GhostException. The codes run 0 to 17 in declaration order, so each code
 * equals ordinal(). The code field has no accessor here.
 */
package lib;

public enum ghostexceptionTypes {

	NO_ACCESS(0),

	NO_DEVICE(1),

	FAILED_OPEN(2),

	FAILED_GET(3),

	FAILED_SET(4),

	FAILED_WRITE(5),

	NOT_TTY(6),


	NOT_OPEN(7),

	GRBL_ERROR(8),

	ALARM(9),

	ALARM_LIMIT(10),

	ALARM_PROBE(11),

	UNKNOWN_COMMAND(12),

	M100_OUTOFRANGE(13),

	M101_FAIL(14),

	TIMEOUT(15),

	PROBE_LEVEL_BIT_CHECK(16),

	NO_PROBE_COORD(17);

	private final int code;
	
	ghostexceptionTypes(int code) {

		this.code = code;

	}
}
