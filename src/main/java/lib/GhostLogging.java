/*
 * Wraps one static java.util.logging Logger shared by the program. Constructing a GhostLogging
 * attaches a rotating file handler under a fixed path and then lowers the logger to INFO.
 * getInstance() is static and returns the same logger even if no GhostLogging was ever
 * constructed, and in that case no file handler is attached. Each construction adds another
 * handler.
 */
package lib;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/* Little help module that enables logging information to a file
 * at the Application Support Directory/logs location
 */

public class GhostLogging {

    /**
     * Integer codes read by logit(). Values outside 0..6 are logged at INFO.
     */
    final static int INFO = 0;
    final static int SEVERE = 1;
    final static int WARNING = 2;
    final static int CONFIG = 3;
    final static int FINE = 4;
    final static int FINER = 5;
    final static int FINEST = 6;
    
    Handler fileHandler = null;
    private static Logger theLogger = Logger.getLogger(GhostLogging.class.getName());

    public GhostLogging() {

    	String logFile = "";

        try {
            logFile = new StringBuilder("/Library/Application Support/DDCut/logs").append(File.separator).append("ddcut.log").toString();
            // Each file holds up to 10*1024*1024 = 10485760 bytes, and rotation keeps 10 files.
            fileHandler  = new FileHandler(logFile, 10*1024*1024, 10);
            theLogger.addHandler( fileHandler );
            fileHandler.setLevel(Level.ALL);
            theLogger.setLevel(Level.ALL);
        } catch(SecurityException | IOException e) {
            // If the file or its directory cannot be opened, no handler is added. Records then go
            // only to the logger's parent handlers.
            e.printStackTrace();
        }

        // This replaces the Level.ALL set above, so CONFIG, FINE, FINER and FINEST messages are
        // discarded even though the file handler would accept them.
        theLogger.setLevel( Level.INFO );
        theLogger.info("Logging Started!");
        theLogger.info(logFile);
    }

    public static Logger getInstance() {

        return theLogger;

    }

    public void logit(String message, int level) {

    	switch (level) {
    	
    		case INFO:
    			theLogger.info(message);
    			break;
    			
    		case SEVERE:
    			theLogger.severe(message);
    			break;
    			
    		case WARNING: 
    			theLogger.warning(message);
    			break;
    			
    		case CONFIG:
    			theLogger.config(message);
    			break;
    			
    		case FINE:
    			theLogger.fine(message);
    			break;
    			
    		case FINER:
    			theLogger.finer(message);
    			break;
    			
    		case FINEST:
    			theLogger.finest(message);
    			break;
    			
    		default:
    			theLogger.info(message);
    			break;
    	
    	}
    }

}
