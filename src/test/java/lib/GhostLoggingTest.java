/*
 * Writes a unique marker through logit and then looks for it in the log directory.
 */
package lib;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

public class GhostLoggingTest
{
	@Test
	public void logitWritesToTheLogFile() throws Exception
	{
		GhostLogging logging = new GhostLogging();
		String marker = "logit marker " + System.nanoTime();
		logging.logit(marker, 1);
		// The flush forces the record to disk before the files are read.
		logging.fileHandler.flush();
		boolean found = false;
		try (Stream<Path> files = Files.list(Paths.get("/Library/Application Support/DDCut/logs")))
		{
			for (Path p : (Iterable<Path>) files::iterator)
				if (p.getFileName().toString().startsWith("ddcut.log") && !p.toString().endsWith(".lck"))
					found |= new String(Files.readAllBytes(p)).contains(marker);
		}
		assertTrue(found);
	}
}
