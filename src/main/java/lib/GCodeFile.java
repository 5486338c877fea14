package lib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/*
 * A G-code program read from a file, one GCodeLine per line
 */

public class GCodeFile {

	private Vector<GCodeLine> lines = new Vector<GCodeLine>();

	public GCodeFile(String path) throws IOException
	{
		// ISO-8859-1 maps every byte to one char, so no byte in the file can make decoding fail.
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1))
			lines.add(new GCodeLine(line));
	}

	public Vector<GCodeLine> getLines()
	{
		return lines;
	}
}
