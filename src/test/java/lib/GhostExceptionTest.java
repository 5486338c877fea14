/*
 * Checks the text of what(): a GRBL error puts a prefix before the controller's message and gives
 * null without one, while a timeout ignores the message passed.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GhostExceptionTest
{
	@Test
	public void grblErrorTextCarriesTheControllersMessage()
	{
		assertEquals("GRBL sent an error: error: Bad number format",
				new GhostException(ghostexceptionTypes.GRBL_ERROR, "error: Bad number format").what());
		assertNull(new GhostException(ghostexceptionTypes.GRBL_ERROR).what());
		assertEquals("timeout", new GhostException(ghostexceptionTypes.TIMEOUT, "dropped").what());
	}
}
