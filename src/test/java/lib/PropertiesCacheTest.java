/*
 * Moves any existing properties file aside so that PropertiesCache must write its defaults, checks
 * those defaults, and checks that a change reaches the file. The finally block puts back the
 * original file, or deletes the one created.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Test;

public class PropertiesCacheTest
{
	@Test
	public void writesDefaultsAndPersistsChanges() throws Exception
	{
		Path file = Paths.get("/Library/Application Support/DDCut/ghost.prop");
		Path saved = Paths.get(file + ".saved");
		boolean existed = Files.exists(file);
		if (existed)
			Files.move(file, saved, StandardCopyOption.REPLACE_EXISTING);
		try
		{
			PropertiesCache cache = PropertiesCache.getInstance();
			assertTrue(Files.exists(file));
			// The default timeout is 80, and Operating-System records OSValidator's family name.
			assertEquals("80", cache.getProperty("timeout"));
			assertEquals(new OSValidator().getOS(), cache.getProperty("Operating-System"));
			assertTrue(cache.getAllPropertyNames().contains("app-home"));

			cache.setProperty("timeout", "95");
			Properties stored = new Properties();
			// A fresh Properties loaded from disk shows that setProperty wrote the new timeout
			// through to the file and that the file also holds the hexload default.
			try (FileInputStream in = new FileInputStream(file.toFile()))
			{
				stored.load(in);
			}
			assertEquals("95", stored.getProperty("timeout"));
			assertEquals("false", stored.getProperty("hexload"));
			assertTrue(cache.containsKey("timeout"));
		}
		finally
		{
			if (existed)
				Files.move(saved, file, StandardCopyOption.REPLACE_EXISTING);
			else
				Files.delete(file);
		}
	}
}
