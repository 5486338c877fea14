package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/*
 * Properties file that ties back to the .prop file that the 
 * program uses to store persistent data to the GUI 
 */

public class PropertiesCache {

	/*
	 * db : Al the properties from the properites file (ghost.prop).
	 * 
	 */

	private final Properties configProp = new Properties();
	private String propFile = new StringBuilder("/Library/Application Support/DDCut").append(File.separator).append("ghost.prop").toString();
	private String appHome = "/Library/Application Support/DDCut/";

	// Populate the Properties upon Instantiation
	private PropertiesCache() {

		// Any failure to read, including a missing file, falls through to the defaults below,
		// which are then written out.
		try {

			// attempt to read property file
			GhostLogging.getInstance().log(Level.INFO, propFile);
			try (FileInputStream in = new FileInputStream(propFile)) {
				configProp.load(in);
			}

		} catch (Exception e) {

			// property file not found, generate it and log it...
			GhostLogging.getInstance().log(Level.INFO, "Initializing Property File");

			OSValidator os = new OSValidator();
			configProp.setProperty("project-name", "ddcut2");
			// Stored as text like every property, so callers parse it themselves.
			configProp.setProperty("timeout", "80");
			configProp.setProperty("hexload", "false");
			configProp.setProperty("enable_slider","false");
			configProp.setProperty("Operating-System", os.getOS());
			configProp.setProperty("app-home", appHome);

			try {

				// If this write fails, the defaults live only in memory and the next start tries
				// to create the file again.
				try (FileWriter fileWriter = new FileWriter(propFile)) {
					configProp.store(fileWriter, "Example Workshop");
				}
			}
			catch (IOException ioex) {

				GhostLogging.getInstance().log(Level.SEVERE, new StringBuilder("Error creating property file : ").append( ioex.toString() ).toString() );

			}

		}

	}

    /**
     * The instance is built on the first getInstance call. Class initialisation makes that happen
     * once, even across threads.
     */
    private static class LazyHolder {
        private static final PropertiesCache INSTANCE = new PropertiesCache();
    }

    public static PropertiesCache getInstance() {
        return LazyHolder.INSTANCE;
    }

    public String getProperty(String key){
        return configProp.getProperty(key);
    }

    public Set<String> getAllPropertyNames(){
        return configProp.stringPropertyNames();
    }

    public boolean containsKey(String key){
        return configProp.containsKey(key);
    }

    /**
     * Opening the stream truncates the file. If opening fails, the in-memory value is left
     * unchanged. On success every property is written back, not just this key.
     */
    public void setProperty(String key,String value){
        //if putting a value for the first time, the existence of a file with appropriate rw permission is checked
        try(final FileOutputStream out = new FileOutputStream(propFile)){
            configProp.setProperty(key,value);
            configProp.store(out,null);
        }catch (IOException e){
        		GhostLogging.getInstance().log(Level.SEVERE, new StringBuilder("Failed to store property : ") .append( e.toString()).toString() );
            e.printStackTrace();
        }
    }
}
