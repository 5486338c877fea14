/*
 * Defines a checked exception that carries a ghostexceptionTypes value instead of a message.
 * what() turns that type into a fixed English text. The one exception is GRBL_ERROR, whose text is
 * built by the two-argument constructor from the data passed in. Callers can branch on getType().
 * Neither constructor passes a message to Exception, so getMessage() returns null, and what() is
 * the way to get readable text.
 */
package lib;

/*
 * PRETTY SELF EXPLANATORY
 */

public class GhostException extends Exception {

	private static final long serialVersionUID = 1L;
	private ghostexceptionTypes type;
    /**
     * Set only when the two-argument constructor gets GRBL_ERROR. For any other use it stays null.
     */
    private String buffer = null;

    public GhostException(ghostexceptionTypes type_) {
        type = type_;
    }

    public GhostException(ghostexceptionTypes type_, String data) {

        type = type_;

    	// For data "abc" the buffer becomes "GRBL sent an error: abc". With any other type, data
    	// is dropped.
    	if (type == ghostexceptionTypes.GRBL_ERROR) {

            buffer = new StringBuilder("GRBL sent an error: " ).append(data).toString();
        }

    }

    /**
     * GRBL_ERROR built with the one-argument constructor returns null here. PROBE_LEVEL_BIT_CHECK
     * has no case and falls to default, so it returns "".
     */
    public String what() {
        String result = "";
        switch (type) {
            case NO_ACCESS:
                result = "no access to /dev";
                break;
            case NO_DEVICE:
                result = "no Ghost Gunner found";
                break;
            case FAILED_OPEN:
                result = "failed to open connection to Ghost Gunner";
                break;
            case FAILED_GET:
                result = "failed to get properties of Ghost Gunner";
                break;
            case FAILED_SET:
                result = "failed to set properties of Ghost Gunner";
                break;
            case FAILED_WRITE:
                result = "failed to write to Ghost Gunner";
                break;
            case NOT_TTY:
                result = "not a tty connection";
                break;
            case NOT_OPEN:
                result = "connection to Ghost Gunner not open";
                break;
            case GRBL_ERROR:
                result = buffer;
                break;
            case ALARM:
                result = "Alarm: unknown";
                break;
            case ALARM_LIMIT:
                result = "Alarm: hard/soft limit hit";
                break;
            case ALARM_PROBE:
                result = "Alarm: probe fail";
                break;
            case UNKNOWN_COMMAND:
                result = "Not a recognized G/M/$ or other command";
                break;
            case M100_OUTOFRANGE:
                result = "M100 command failed with a result ot of range.  Please verify that probe has same units (inches or mm) as M100 call.";
                break;
            case M101_FAIL:
                result = "M101 command failed.";
                break;
            case TIMEOUT:
                result = "timeout";
                break;
            case NO_PROBE_COORD:
                result = "No Probe coordinates were found to return to.";
                break;
            default:
                break;
        }

        return result;
    }

    public ghostexceptionTypes getType() { return type; }
    
}
