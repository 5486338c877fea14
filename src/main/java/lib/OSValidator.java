package lib;

/*
 * Names the family of the operating system the program runs on
 */

public class OSValidator {

	private String os = System.getProperty("os.name").toLowerCase();

	/**
	 * @return "windows", "mac", "unix", "solaris" or, for any other system, its os.name
	 */
	public String getOS()
	{
		// Substring tests run in this order and the first match wins, so the order decides a name
		// that contains two of them.
		if (os.indexOf("win") >= 0)
			return "windows";
		else if (os.indexOf("mac") >= 0)
			return "mac";
		else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0 || os.indexOf("aix") >= 0)
			return "unix";
		else if (os.indexOf("sunos") >= 0)
			return "solaris";
		return os;
	}
}
