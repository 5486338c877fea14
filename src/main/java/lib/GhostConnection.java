package lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

import wizard.wizard_2;

public class GhostConnection 
{
	enum gg_firmware
	{
		GRBL_09,
		GRBL_10,
	};
	private USBComm fd = null;
	/**
	 * Bitmask flags
	 */
	long           flags             = ECHO_ON | ECHO_ORIGINAL | WRITE_CLEAN | ERROR_EXCEPTION_ON; 
	/**
	 * Must be non-empty for connect() to proceed.
	 */
	String path="";
	/**
	 * Lines received or echoed, waiting to be handed out by readline()
	 */
	Queue<String>  readCache;
	/**
	 * Time of last read activity
	 */
	long           lastReadTime;
	/**
	 * Inactivity timeout in milliseconds
	 */
	long           timeout           = 80000L;
	/**
	 * Commands not yet sent to the firmware
	 */
	Deque <GCodeLine>      writeBuffer;   
	/**
	 * List of in-flight character sizes in the firmware buffer
	 */
	Queue<Long>    currentWrites;    
	/**
	 * Total number of characters in-flight
	 */
	long           currentWritesTotal = 0;
	/**
	 * Previous G-Code commands group
	 */
	commandGroup   lastGGroup;
	/**
	 * Main connection state bitfield
	 */
	long           state             = 0;
	/**
	 * Last error message
	 */
	String         err;
	/**
	 * The percentage slider scales this value: the feed rate sent is sliderValue * sfeedrate /
	 * 100.
	 */
	int sfeedrate=100;  /* feed rate taken from the G-code being sent */
	int sliderValue=100;
	gg_firmware firmware_version = gg_firmware.GRBL_10;
	Vector <Coordinate> machine_pos;	
	private boolean mFeedRateChanged = false;
	/**
	 * Guards sliderValue, sfeedrate and serial writes shared with the feed-rate slider thread. It
	 * is static, so it is shared by all instances.
	 */
	static Semaphore ghSemaphore = new Semaphore(1);
	static Semaphore hSemaphore = new Semaphore(1);
	
	int m101ErrResult = 0;
	int m100ErrResult = 0;
	
	public int getM101ErrorResult()
	{
		return m101ErrResult;
	}
	public int getM100ErrorResult()
	{
		return m100ErrResult;
	}
	
	/**
	 * GhostConnection Class constructor.
	 */
	public GhostConnection() throws IOException 
	{
      fd         = new USBComm();	
      readCache     = new LinkedList<String>();
      writeBuffer   = new LinkedList<GCodeLine>();
      currentWrites = new LinkedList<Long>();
      
      
      wizard_2.getInstance().setGhost(this);
      
      machine_pos =   new Vector <Coordinate>();
      state = 0;
    }
	
    /**
     * Clear internal read/write buffers and flags.
     * For internal use.
     */
    void cleanState() 
    {
        /* received data waiting to be processed */
        readCache.clear();
        /* read activity timestamp */
        lastReadTime      = System.currentTimeMillis();
        /* reset default timeout */
        timeout           = 80000L;
        /* connection's fifo write buffer */
        writeBuffer.clear();
        /* serial interface in-flight write buffers's size */
        currentWrites.clear();
        /* serial interface in-flight's total length */
        currentWritesTotal = 0L;
        state = 0;
    }
	 /**
    * @return true if no received lines are waiting
    */
   public boolean isReadBufferIsEmpty()
   {
	  return readCache.isEmpty();
   }
   
   /**
    * @param x firmware version
    */
   public void setGrblVersion(gg_firmware x)
   {
	   firmware_version = x;
	   
   }

   
   /**
	  * @return inactivity timeout in milliseconds
	  */
	 public long getTimeout()
	 {
		 return timeout;
	 }
	 
    /**
     *  Connect to serial interface.
     *  For internal use.
     * 
     */
    void connectOS() throws IOException
    {
        String s = wizard_2.getInstance().getGhostPath();
        fd.connect(s);
    }
    
    /**
     * Disconnect to serial interface.
     * For internal use.
     * @throws IOException 
     */
    void disconnectOS() throws IOException
    {
    	fd.disconnect();
    }
    /**
	  * 
	  * @param p
	  */
	 public void setPath(String p)
	 {
		 path = p;
	 }
	
    /**
     * Connect to serial interface.
     * 
     * @throws GhostException - If internal state does not allow a connect operation 
     */
    public void connect() throws GhostException, IOException 
    {
    	// Only path set through setPath() is checked here; the port actually opened comes from the
    	// wizard in connectOS().
    	if( path.length() == 0 )
        {
        	 GhostLogging.getInstance().log(Level.SEVERE,"Connect : FAILED OPEN");
        	throw new GhostException(ghostexceptionTypes.FAILED_OPEN);
        }
          
        cleanState();
        
        connectOS();
  
        /* assume device just powered up */
        state = GS_CONNECTED | GS_STARTUP | GS_BOOTING;
    }
  
    /**
     * Determine if connected to serial interface yet or not
     * @throws GhostException 
     */
    public boolean isConnected() throws GhostException, IOException 
    {
    	  // A state of 0 means cleanState() ran with no connect since.
    	  if( state == 0 )
    		return false;
    	
    	if( Util.toBool(state & GS_CONNECTED))
    		return true;
    	else 
    		return false;
    }
   
    /**
     * Disconnect from serial interface.
     * @throws IOException 
     * @throws GhostException 
     */
    public void disconnect() throws GhostException, IOException 
    {
    	if( Util.toBool(state & GS_CONNECTED))
        {
      cleanState();
      disconnectOS();
      
        }
      
    }
    public String getGRBLVersion()
	{
		/* $I\n queries Grbl for build info and version number */
		String s = null;
		String p = "$I\n";

		 try
		 {
			 writeOS(p,p.length());
			 Thread.sleep(300);
		 }
		 catch(IOException | InterruptedException  e)
		{			
			e.printStackTrace();
		}

		 // fd.read() is assumed to return the buffered response; a null here throws
		 // NullPointerException at split().
		 String readBuffer = fd.read();
		 String[] ss = readBuffer.split("\\r?\\n");
      	  	
	      	  /* the last non-empty line of the response is returned */
	      	  for(String str : ss)
	      	  {
		      	  if(  str.length() > 0  )
		      	  { 
		      		  try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						s=str;
						
						// Any line containing "[0.9" selects the 0.9 firmware, which changes the
						// status pattern used by readline(). The version is updated for every
						// non-empty line, so the last one wins.
						if( str.indexOf( "[0.9") >= 0 )
								{							
									setGrblVersion(gg_firmware.GRBL_09);
								}
							else
								{
									/* Default firmware version should be 1.0 */
									setGrblVersion(gg_firmware.GRBL_10);
								}
		      	  }

	      	  }


      return s;
	}
    
    public String resetGGVars()
	{
	
		String rv = null;
		String p = "$RST=*\n";

		 try
		 {
			 writeOS(p,p.length());
			 Thread.sleep(1000);
		 }
		 catch(IOException | InterruptedException  e)
		{			
			e.printStackTrace();
		}
		 
    String readBuffer = fd.read();

	String[] ss = readBuffer.split("\\r?\\n");
	
	/* return the first non-empty line of the $RST response */
	for( String s : ss)
    {    	  
  	  	if(s.length() > 0)
		  {
  	  		rv=s;
	  	    break;		       	  	  		 
		  }      	  	
    }
	return rv;
	}
    public boolean isProbeStateClear(String ver) throws GhostException
	{
	
		boolean probeClear = false;
		
		
		/* firmware version 0.9x has no probe */
		if( ver.indexOf("[0.9") != -1 )
			throw (new GhostException(ghostexceptionTypes.NO_PROBE_COORD));
				
		String s = "$?\n";

		 try
		 {
			 writeOS(s, s.length());
			 Thread.sleep(200);
		 }
		 catch(IOException | InterruptedException  e)
		{			
			e.printStackTrace();
		}
		    String readBuffer = null;
		    ArrayList<String> resultList = new ArrayList<String>();
		    // Reads every pending response line until fd.read() returns null; any other unread
		    // output on the port is consumed here as well.
		    while ((readBuffer = fd.read()) != null)
		    {System.out.println( readBuffer );
		    	resultList.add(readBuffer); 
		    	  }
		    
	      	  for( String ss : resultList )
	      	  {
	      	  	if(ss.length() > 0)
	      	  	{
	      	  		/* look for > which terminates the status report */
	      	  			int foundIt = ss.indexOf(">"); 
	      	  			if( foundIt == -1 )
	      	  				continue;
	      	  		
	      	  			String sm[] = Util.getMatchesIgnoreCase(ss, RXSTATUS);
	      	  			
	      	  		    		// Group 18 is specific to the Grbl 1.0 status pattern; a line
	      	  		    		// containing '>' that does not match leaves sm without index 18.
	      	  		    		if( sm[18].equals("0"))
		      		    			{
			      	  					probeClear=true;
			      	  					break;
		      		    			}
	      	  	}
	      	  }
	     
		return probeClear;
	}
	/**
	 * Soft reset to serial interface. 
	 * 
	 * @throws GhostException    - If internal state does not allow a reset operation 
	 * @throws IOException       - Failed write 
	 * @throws InterruptedException 
	 */
    public void reset() throws GhostException, IOException, InterruptedException 
    {
    	if( !Util.toBool(state & GS_CONNECTED))
    	{
			 GhostLogging.getInstance().log(Level.SEVERE,"Reset state : NOT OPEN");
			 return;
		}
	
	// soft reset is Ctrl-X (CAN)
	byte t = 0x18;
	writeOS(t);
	
	cleanState();

	// cleanState() zeroes state, so the connected bit must be restored. Startup/booting flags are
	// not set after a soft reset.
	state = GS_CONNECTED;
	
		/* Wait 1 second for Grbl to reset-start up */
	 try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			GhostLogging.getInstance().log(Level.SEVERE,e.getMessage());
			e.printStackTrace();
		     
		}  
	
	 flushReads();
    }
    
	/**
	 * Reconnect to serial interface.
	 * 
	 * @throws GhostException - If internal state does not allow a connect operation
	 * @throws InterruptedException 
	 */
	public void reconnect() throws GhostException, IOException, InterruptedException 
	{
		if (!Util.toBool(state & GS_CONNECTED)) 
		{
			GhostLogging.getInstance().log(Level.SEVERE,"Reconnect state : NOT OPEN");
			throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
		}
	    disconnect();
	    connect();
		/* completed connection? */
		if (Util.toBool(state & GS_CONNECTED)) 
		{
			/* start up, read out all boot messages */
			StringBuilder s = new StringBuilder();
			// This loop exits only after readline() returns false while GS_STARTUP is clear, that
			// is, once boot output has stopped for more than STARTDELAY ms after the Grbl banner
			// was seen, or STARTDELAY ms after the connect if no banner came.
			while (true) 
			{
				if (!readline(s)) 
				{
					if (!Util.toBool(getState() & GhostConnection.GS_STARTUP))
						return;
					/* only check every 50 milliseconds */
					try 
					{
						Thread.sleep(50);
					} catch (InterruptedException e) {
						GhostLogging.getInstance().log(Level.SEVERE,e.getMessage());
						// allow things to continue if thread wake-up is interrupted  
						e.printStackTrace();
					}
				}
			}
		} 
		else 
		{
			GhostLogging.getInstance().log(Level.SEVERE,"FAILED OPEN");
			throw (new GhostException(ghostexceptionTypes.FAILED_OPEN));
		}
	}
    
    /**
     * Set internal connection state
     * @param state - State-Bitfield
     */
    public void setState(int state) 
    {
        this.state = state;
    }
    
    /**
     * Determine internal connection state/flags
     * @return State-bitfield
     */
    public int getState() 
    {
        // getState() also advances the state: it sets GS_TIMEOUT once there has been no read for
        // longer than timeout ms, and it drops GS_STARTUP after STARTDELAY ms once booting has
        // finished, that is once the banner was read or nothing came for STARTDELAY ms. Polling
        // this method is what ends the startup phase.
        long delta = System.currentTimeMillis() - lastReadTime;

        /* initial timeout update */
        if (  !Util.toBool(state & GS_TIMEOUT) ) 
        {     	
        	if (delta > timeout ) 
        	{
        		state |= GS_TIMEOUT;
            /* startup to regular timeout transition */
        	} 
        	else if (  Util.toBool(state & GS_STARTUP) && !Util.toBool(state & GS_BOOTING) && delta > STARTDELAY) 
        	{
        		state &= ~GS_STARTUP;
        	}
        	/* no banner within the boot time: the board did not restart on open */
        	else if (  Util.toBool(state & GS_BOOTING) && delta > STARTDELAY) 
        	{
        		state &= ~GS_BOOTING;
        	}
        }
        return (int)state;
    }
        
    /**
     * Get last error message
     * @return last error message
     */
    public String getError() 
    {
        return err;
    }
    
    /**
     * Set return state timeout
     * @param s timeout in seconds
     */
    public void setTimeout(long s) 
    {
        // Converts seconds to ms; setTimeout(80) restores the default 80000.
        timeout = s*1000;
    }
    
    /**
     * Set internal inactivity timer to current time. Also clears GS_TIMEOUT flag.
     */
    public void resetIdleTime()
    {
		lastReadTime = System.currentTimeMillis();
        state &= ~GS_TIMEOUT;
    } 
    
    /**
     * Queue gcode strings
     * @param vs G-Code strings
     */
    public void send1(Vector<String> vs)   throws GhostException
    {
    	if (!Util.toBool(state & GS_CONNECTED)) 
    	{
    		GhostLogging.getInstance().log(Level.SEVERE,"Send1() state : NOT OPEN");
		throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
    	}
    
    	for( int i=0; i < vs.size(); i++)
    		writeBuffer.add( new GCodeLine(vs.get(i)));       
    }
    /**
     * Send gcode string
     * @param s G-Code string
     * @throws GhostException 
     */
    public void send(String s)  throws GhostException
    {
        send(new GCodeLine(s));
    }
    
    /**
     * Queue GCodeLine
     * @param l line of G-Code
     */
    public void send(GCodeLine l)  throws GhostException
    {
    	if (!Util.toBool(state & GS_CONNECTED)) 
    	{
    		GhostLogging.getInstance().log(Level.SEVERE,"send(GCodeLine)  : NOT OPEN");
			 throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
		}
        writeBuffer.add(l);

    }
    
    public void send(Vector<GCodeLine> vg) throws GhostException
    {     	
    	if (!Util.toBool(state & GS_CONNECTED)) 	
    	{
    		GhostLogging.getInstance().log(Level.SEVERE,"send(Vector) : NOT OPEN");
			throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
		}
    	
    	for( int i=0; i < vg.size(); i++)
    	 writeBuffer.add(vg.get(i));
        
    }
    
    /**
     * Queue (stream) already parsed file to internal write buffer
     * @param f GCodeFile
     */
    public void send(GCodeFile f) throws GhostException
    {
    	send( f.getLines());
    }
    public void clearCoordniates()
    {
    machine_pos.clear();	
    }
    
    public Coordinate getCoordniates(int x)
    {
    	// An empty list yields the origin rather than an exception; a non-empty list with x out of
    	// range still throws.
    	if( machine_pos.size() < 1 ) 
	    	return (new Coordinate(0,0,0));		
    	return new Coordinate(machine_pos.get(x).x,machine_pos.get(x).y,machine_pos.get(x).z);
    }
    public float getXCoordniate(int idx) throws GhostException
    {
    	if( machine_pos.size() < 1 ) 
    		throw (new GhostException(ghostexceptionTypes.NO_PROBE_COORD));	
		return machine_pos.get(idx).x;
    }
    
    public float getYCoordniate(int idx) throws GhostException
    {
    	if( machine_pos.size() < 1 ) 
    		throw (new GhostException(ghostexceptionTypes.NO_PROBE_COORD));	
		return machine_pos.get(idx).y;		
    }
    public float getZCoordniate(int idx) throws GhostException
    {
    	if( machine_pos.size() < 1 ) 
    		throw (new GhostException(ghostexceptionTypes.NO_PROBE_COORD));	
		return machine_pos.get(idx).z;		
    }
    public void setFeedRate(int pfeedrate )
    {
   	 try 
   	 {
   		 ghSemaphore.acquire();   		
		} catch (InterruptedException e)   	 {	
		e.printStackTrace();
		}
    sliderValue = pfeedrate;
    mFeedRateChanged = true;
   ghSemaphore.release(); 
    }
	    public void UpdateFeedRate()
    {
   	 int feed;
   	 try	
   	 {
   		 ghSemaphore.acquire();
		    
		}
   	 catch (InterruptedException e)
   	 {			
		e.printStackTrace();
		}
    // Integer arithmetic: with slider 150 and program feed 400, (150*400)/100 = 600, giving
    // "F600". A result of 0 is never queued.
    feed = (sliderValue * sfeedrate)/100;
    String to = new StringBuilder("F").append(feed).toString();
    String sm[];
    if( (sm = Util.getMatchesIgnoreCase(to, CMDFEEDRATE)).length>0)
    {
    	int f =  Integer.parseInt( sm[1] );
    		if(f > 0 )
    			writeBuffer.addFirst(new GCodeLine(to, true));
    }  
    mFeedRateChanged = false;

    ghSemaphore.release();
    }
    
    	public boolean hasFeedRateChanged()
	{ 	
    		return mFeedRateChanged;
	}
    
    public void ClearReadBuffer()
    {
    	fd.clearReadBuffer();
    } 
    
    /**
     * Send as many queued commands as the firmware buffer allows.
     * @return true while commands are in flight or still queued
     * @throws GhostException
     * @throws IOException
     */
    public boolean writeCache() throws GhostException, IOException
    {    

    	if( !Util.toBool(state & GS_CONNECTED)) 
    	{
    		GhostLogging.getInstance().log(Level.SEVERE,"writeCache() : NOT OPEN");
			throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
    	}
    	GCodeLine f;
        long l;
        String text;
        long totbufflen;
        String to="",from="";
        String cleaned, original;
    	String batch = "";
    	// Nothing more is sent while a blocking command is unacknowledged; readline() clears
    	// GS_BLOCKING.
    	while( writeBuffer.size() > 0  && !Util.toBool(state & GS_BLOCKING) )
    	{
    		/* peek at the the next command without removing */ 
    		f = writeBuffer.peekFirst();

    		/* only commands that are understood may be sent */    		
    		if( f.getType() == commandType.TYPE_UNKNOWN || f.getGroup() == commandGroup.GROUP_UNKNOWN)
    		{
    			GhostLogging.getInstance().log(Level.SEVERE,"Unknown Group Command :" + f.original());
        			throw new GhostException(ghostexceptionTypes.UNKNOWN_COMMAND);											
    		}
    	
    		
    		
    			if( f.getBlocking() == commandType.TYPE_BLOCKING )
    			{
    				state |= GS_BLOCKING;
                }
        		if( f.getType() == commandType.TYPE_GRBL )
        		{
        			/* Drop empty lines */
        		    if( f.getGroup() == commandGroup.GROUP_GRBL_EMPTY )
        		    {
        		    	writeBuffer.pollFirst();
        		    	continue;
        		    }        		    
        			// Grbl system commands are only sent once nothing is in flight, so their
        			// response cannot be confused with the "ok" of an earlier line.
        			if( currentWrites.size() > 0  )
        				break;
        			
        			if( f.getGroup() == commandGroup.GROUP_GRBL_UNLOCK )
        		    {
        				state &= ~GS_LOCKED;
        		    }
        			else if( f.getGroup() == commandGroup.GROUP_GRBL_HOME )
        		    {
        				state &= ~GS_LOCKED;
        		    	state |= GS_HOMING;
        		    }
        		    else if( f.getGroup() == commandGroup.GROUP_GRBL_CHK_MODE )
        		    {		    	
        		    	if( !Util.toBool(state & GS_CHK_MODE)) 
        		    		state |= GS_CHK_MODE; 	   		    	
        		    }
                      else if( f.getGroup() == commandGroup.GROUP_GRBL_STATUS )
        		    	{
        		    		/* an injected status query's report is not checked for probe errors */
        		    		if( f.injectedCommand )
        		    			state |= GS_STATUS_IGNORE;
        		    		
        		    	   	/* a status query expects a response */ 
        		    		state |= GS_STATUS;	    
        		    		
        		    		  try 
        		        		{
														Thread.sleep(200);
			 			        } 
        		        		 catch (InterruptedException e) 
        		        		{
														e.printStackTrace();
        		        		}
        		    }
        		    else if( f.getGroup() == commandGroup.GROUP_GRBL_WCS_INFO  )
        		    {
        		    	/* cleared by readline() once the response arrives */
        		    	state |= GS_WCS_M101;
        		    }
        		}
        		else if( f.getType() == commandType.TYPE_MCODE )
        		{
        			// M codes also wait for an empty firmware buffer, because M100/M101 talk to
        			// the firmware directly with $# queries.
        			if( currentWrites.size() > 0  )
        				break;
        			if( f.getGroup() == commandGroup.GROUP_M_USER_DEFINED )          		
            		{ 
             			/* Parse out the M1xx command and its parameters */
            			String[] sm = Util.getMatchesIgnoreCase(f.cleaned(), RXM1XX);
            			 
            			if( sm.length > 0 )
            			{
	            			if( Util.toBool(flags & ECHO_ON ))
	            	        {
	            	                  if(!Util.toBool(flags & ECHO_ORIGINAL ) 
	            	                    && Util.toBool(flags & WRITE_CLEAN )) 
	            	                      readCache.add(f.cleaned());
	            	                  else
	            	                      readCache.add(f.original());
	            	        }            			
	                      
            		    	// M100/M101 execute on the host in the middle of writeCache(). They
            		    	// block for seconds, read the serial port directly, and consume any
            		    	// responses that arrive meanwhile.
            		    	if( sm[1].equals("100") )
            	        {
            		    				            	        	
            	        	M100( sm[2] );
            	        	/* 0 = success, -1 fail*/
            	        	if( m100ErrResult != 0 )
            	        	{
            	        		err = "M100OUTOFRANGE";
            				    throw (new GhostException(ghostexceptionTypes.M100_OUTOFRANGE));
            	        	}
            	        }
            	        else if( sm[1].equals("101") )
            	        {            		
            	        	M101( sm[2] );
            	        	/* 0 = success, anything other the fail*/
            	        	if( m101ErrResult != 0 )
            	        	{
            	        		if( m101ErrResult == 1)
            	        			err = "M101FAILX";
            	        		else if( m101ErrResult == 2)
            	        			err = "M101FAILY";
            	        		else
            	        			err = "M101FAILZ";
            	        		
            				    throw (new GhostException(ghostexceptionTypes.M101_FAIL));
            	        	}
            	        	try 
            	        	{
								flushReads();
							} catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
            	        	
            	        }
            	        
            	        readCache.add("ok");	 
            /* M1xx is handled on the host, remove it from the queue and go on */
            writeBuffer.remove();
            continue;
            
            			}
            			else
            			{
            	    		throw new GhostException(ghostexceptionTypes.UNKNOWN_COMMAND);
            			}
            		}
        			        		
        		}   
        		else if(  f.getType() == commandType.TYPE_GCODE  )
        		{ 
        			
        			// Only consecutive motion commands may share the firmware buffer. Any other
        			// G-code group, or a motion following a non-motion command, waits until every
        			// in-flight write has been acknowledged, so modal state changes are never
        			// pipelined behind queued moves.
        			if( currentWrites.size() > 0 && ( lastGGroup != commandGroup.GROUP_G_MOTION || f.getGroup() != commandGroup.GROUP_G_MOTION ))
        				break;
        			lastGGroup = f.getGroup();
        		}
        		else if( f.getType() == commandType.TYPE_AXIS_FEED_SPINDLE)
        		{
        			/* axis/feed/spindle words may follow motion commands only */    			
        			if( currentWrites.size() > 0 && lastGGroup != commandGroup.GROUP_G_MOTION )
        				break;
        			lastGGroup = commandGroup.GROUP_G_MOTION;
        		}

        		// Homing is considered finished when the next command that is not a home command
        		// passes through here.
        		if( Util.toBool(state & GS_HOMING )) 
        		{
        			/* Homing finished, remove lock */
        			if( f.getType() != commandType.TYPE_GRBL || f.getGroup() != commandGroup.GROUP_GRBL_HOME )
        				state &= ~GS_HOMING;
        			
        		}
        		
        		
   			    cleaned = f.cleaned();
   			    original = f.original();

   			    /* Scale the feed rate by the slider value */
   			    String sm[];
   			  	// Every F word is rescaled by the current slider value. The original program value
   			  	// is kept in sfeedrate so that UpdateFeedRate() can rescale later.
   			  	if((sm = Util.getMatchesIgnoreCase(cleaned, CMDFEEDRATE)).length>0 && !f.injectedCommand)
   			  	{
   			  		try 
   		        	{
   		        		ghSemaphore.acquire();
   						    
					} catch (InterruptedException e)
   		        	{			
						e.printStackTrace();
					}
   			  			/* set for later adjustments */
   			  			sfeedrate = Integer.parseInt( sm[1] );
   			  			int feed = (sliderValue * sfeedrate)/100;
   			  			to = new StringBuilder("F").append(feed).toString();   			  			
    			 	    from = new StringBuilder("F").append(sfeedrate).toString();   			  			
    			 	   	System.out.println(new StringBuilder("to=").append(to).append("  from=").append(from).toString());
   				 		if(feed > 0 )
   				 		{
	   				 	    // Uses replaceAll with "F<n>" as a regex; any occurrence of that text
	   				 	    // in the line is replaced, including within a longer number (F40
	   				 	    // inside F400).
	   				 	    cleaned = cleaned.replaceAll(from, to);
	   				 	    original = original.replaceAll(from, to);
   				 		}
   				 		ghSemaphore.release();
   			  	}
        		

   			// Echo and send text come from the same choice, so with WRITE_CLEAN set the bytes
   			// counted in flight are exactly the bytes written.
   			text = (Util.toBool(flags & WRITE_CLEAN )) ? cleaned : original;
   			l = text.length() + 1;
   			
   			/* Grbl's receive buffer holds 127 characters; status and check mode keep it almost empty */
   			totbufflen = 127;
   			// While a status query or check mode is pending the budget is 3 characters, so
   			// effectively only the single pending command may be in flight.
   			if( Util.toBool(state & GS_STATUS) ||  Util.toBool(state & GS_CHK_MODE) )
   				totbufflen = 3;
       		      		
   			/* if the total length of the buffer is going to over flow then stop sending */
   			if( ( l + currentWritesTotal ) > totbufflen )
   				 break;
   			
        	 // A line with no characters after cleaning (l == 1) is not sent and not counted in
        	 // flight, but it is still echoed and removed from the queue below.
        	 if(l > 1) 
        	 {   
        		 batch += text + "\n";        		
        		 currentWrites.add(l);
        		 currentWritesTotal += l;
        	 }
        	
        	 if(  Util.toBool(flags & ECHO_ON ) 
        			   && Util.toBool(flags & ECHO_ORIGINAL )) 
        	 {
        		 readCache.add(f.original().replaceAll("\t|\n", "")); // echo without tabs and newlines
        	 }
        	 else
        		 readCache.add(text);
        	 
        		 writeBuffer.remove();     
        	 
        		 if( Util.toBool(state & GS_BLOCKING))
        			 break;

        	}// end of while


    		if( batch.length() > 0 ) 
    		{
    			try
    			{
	    			 if( Util.toBool(state & GS_CHK_MODE ) ) 
	    			 {
					     Thread.sleep(500);
	    			 }
					// The semaphore serializes the serial write with
					// setFeedRate()/UpdateFeedRate(). It is released whether the write completes
					// or fails.
					ghSemaphore.acquire();
					try
					{
						writeOS(batch.getBytes() );
					}
					finally
					{
						ghSemaphore.release();
					}
				    if(  Util.toBool(state & GS_STATUS) )
				    {
					    Thread.sleep(200);
				    }
		        } 
		         catch (InterruptedException e) 
		         {
		        	 e.printStackTrace();
		         }

    		}
        
    	// Returns true while lines are still unacknowledged or unsent; callers keep alternating
    	// writeCache() and readline() until it is false.
    	return (currentWrites.size() > 0 || writeBuffer.size() > 0);// true while writes are in flight or queued 	
    }  

   public boolean readline(StringBuilder buffer) throws GhostException, InterruptedException 
   {
        if( !Util.toBool(state & GS_CONNECTED )) 
        { 
        	GhostLogging.getInstance().log(Level.SEVERE,"readline(StringBuffer) : NOT OPEN");
			throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
		}
        
        String mStatus;
        
        /* Get the status format for the firmware version */
        if( firmware_version == gg_firmware.GRBL_10  )
        {
        	mStatus = RXSTATUS;
        }
        else
        { 
        	mStatus = RXSTATUS_F09;
        }        
        
        
        String s="";
        String []sm = null;/* used for RegExp handling */
        
        while(( (s = fd.read()) != null) )
        {
			resetIdleTime();
		    
            	if( s.length() > 0 )
            	{            		
            		// Lines that are not pure ASCII are dropped from the read cache, but they are
            		// still matched against the response patterns below.
            		if( s.matches("\\A\\p{ASCII}*\\z") ) // never queue non ASCII data
            			readCache.add(s);
            		
            		 if ((sm = Util.getMatches(s, RXOK)).length > 0)
                     {	                         
	                         // Each "ok" retires the oldest in-flight entry. The FIFO order of
	                         // currentWrites must match the order in which lines were written, or
	                         // the byte accounting drifts.
	                         if (currentWritesTotal > 0) 
	                         {
	                             currentWritesTotal -= currentWrites.peek();
	                             currentWrites.poll();

	                             // GS_BLOCKING is only lifted once every in-flight byte is
	                             // acknowledged, which is why writeCache() stops sending as soon
	                             // as a blocking command has been queued.
	                             if (Util.toBool(state & GS_BLOCKING) && currentWritesTotal == 0)
	                                 state &= ~GS_BLOCKING;
	                         }
                     } 
                     else if ( Util.isMatch( s, RXENABLED) )
                     {
                     	state &= ~GS_CHK_MODE;
                     }
                     else if ( Util.isMatch( s, RXDISABLED)) 
                     {
                    	 state &= ~GS_CHK_MODE;
                     }
                         
                     else if ( Util.isMatch( s, RXSTART)) 
                         state &= ~GS_BOOTING;
                     
                     else if( Util.isMatch( s, RXLOCKED)) 
                         state |= GS_LOCKED;
            		  
                     else if ((sm = Util.getMatchesIgnoreCase(s, RXPRB)).length > 0 
                    		 && !Util.toBool(state & GS_WCS_M101 )) 
                     {
	                        if(  firmware_version == gg_firmware.GRBL_10 
	                             && sm[4].equals("0") ) 
	                        {
	                            /* probe failed: drop everything pending and lock */
	                        	flushReads();
	                            // Everything pending is discarded so that no queued motion follows
	                            // a failed probe.
	                            while(!writeBuffer.isEmpty())
		                            writeBuffer.pop();
	                            while(!currentWrites.isEmpty())
	                                currentWrites.poll();
	                            currentWritesTotal = 0;
	                            err = "Alarm: Probe failure";
	                            state |= GS_ERROR | GS_LOCKED;
	                            throw (new GhostException(ghostexceptionTypes.ALARM_PROBE));
	                        } 
                     }
                     
                     else if((sm = Util.getMatches(s, mStatus)).length > 0)
                     {
                         state &= ~GS_STATUS;
                         machine_pos.add( new Coordinate(Float.parseFloat(sm[3]),Float.parseFloat(sm[4]),Float.parseFloat(sm[5])));
	                     if (  firmware_version == gg_firmware.GRBL_10 
	                    		 && !Util.toBool(state & GS_STATUS_IGNORE))
	                     
	                     {
	                    	 System.out.println("Saving x y z coord pos");
	                    	 
	                    	// In the Grbl 1.0 pattern, group 18 is the single digit after the
	                    	// second '|'. A value of "1" is treated as a probe failure for status
	                    	// queries that were not injected.
	                    	if( sm[18].equals("1"))
		                    {		                         
		                        // probe failed: drop everything pending and lock
		                        flushReads();
		                        while(!writeBuffer.isEmpty())
		                        	writeBuffer.pop();
		                        while(!currentWrites.isEmpty())
		                            currentWrites.poll();
		                        currentWritesTotal = 0;
		                        err = "Alarm: Probe fail";
		                        state |= GS_ERROR | GS_LOCKED;
		                        throw (new GhostException(ghostexceptionTypes.ALARM_PROBE));
		                        
		                    }		                   
	                     } 
	                     
	                     
	                     state &= ~GS_CHK_MODE;
	                     state &= ~GS_STATUS_IGNORE;
                     }
                     else if ((sm = Util.getMatches(s, RXERROR)).length > 0) 
                     {	                     
	                         if( Util.toBool( flags & ERROR_EXCEPTION_ON) )
	                         {
	                        	 state = state | GS_ERROR;
		                         err = s;
		                         GhostLogging.getInstance().log(Level.SEVERE,"readline() : " + err);
		                         throw (new GhostException(ghostexceptionTypes.GRBL_ERROR,s));
		                         
	                         }
	                         
	                         // An error line still retires one in-flight entry, except for a
	                         // line-overflow error, which is not counted against the buffer. This
	                         // is only reached when ERROR_EXCEPTION_ON is clear; otherwise the
	                         // exception above is thrown first.
	                         if (currentWritesTotal > 0 && !Util.isMatch( sm[1], RXOVERFLOW)) 
		                     {
		                       currentWritesTotal -= currentWrites.peek();
		                       currentWrites.poll();
		                     }	                         
                     }
        			 else if ((sm = Util.getMatches(s, RXALARM)).length > 0)
                     {
                         /* SET ALARM AND LOCK FLAGS */
                         state = state | GS_ERROR | GS_LOCKED;
                         // Only the probe alarm clears the queues; limit and other alarms keep
                         // pending commands.
                         if( sm[1].equals("Probe fail"))
                         {
                        	 err = "Alarm: Probe failed";
                          	 flushReads();
                        	  while(!writeBuffer.isEmpty())
                                writeBuffer.pop();
                            while(!currentWrites.isEmpty())
                                currentWrites.poll();
                            currentWritesTotal = 0;
                            
                            GhostLogging.getInstance().log(Level.SEVERE,sm[1] + err);
                            throw (new GhostException(ghostexceptionTypes.ALARM_PROBE));
                        	 
                         }
                         else if( sm[1].equals("Hard/soft limit"))
                         {
                        	 err = "Alarm: Hard/soft limit";
                        	 
                        	 GhostLogging.getInstance().log(Level.SEVERE, sm[1] + err);
                         	throw (new GhostException(ghostexceptionTypes.ALARM_LIMIT));
                         }
                         else
                         {
                        	 err = "Alarm : " + sm[1];
                        	 GhostLogging.getInstance().log(Level.SEVERE,"Alarm : " + sm[1]);
                        	 throw (new GhostException(ghostexceptionTypes.ALARM));                      	 
                         }
                         
                     }
                     
                     // GS_WCS_M101 is cleared by the ok that ends the $# response, so its [PRB:...]
                     // line is not taken for a probe result.
                     if( Util.toBool(state & GS_WCS_M101) && Util.isMatch( s, RXOK) )
                     {
                    	 	state &= ~GS_WCS_M101;/* Clear Bit */
                      } 	                   
              }	                  
	       }
        
      // Hands out at most one cached line per call, even if several lines were received. Callers
      // should loop until this returns false.
      if (readCache.size() > 0) 
      {
        String head = readCache.remove();
        System.out.println(head);
        buffer.append(head+"\n");
        
        return true;
      }
      return false;      
    }    
    
    /**
     * Discard all data waiting on the serial interface
     * @throws InterruptedException 
     */
    public void flushReads() throws GhostException, InterruptedException
    {
     if(!Util.toBool(state & GS_CONNECTED ) ) 
     {
    	 GhostLogging.getInstance().log(Level.SEVERE,"flushReads() : NOT OPEN");
    	 throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
         
     }
     
    	 // Reads until fd.read() returns null; assumes that read eventually returns null once
    	 // input is idle.
    	 while( fd.read() != null )
    	 {
    	 }
    }
    
    /**
     * Clear the lock and error flags
     */
       public void clearProbeStatus()
       {
    	   state = state & ~(GS_LOCKED);
    	    state = state &~ (GS_ERROR);           
       }
	   
      	  
      /*
       * Number of line of G-code waiting to be sent
       * @return # lines
       */
      public int queueSize() 
      {
          return writeBuffer.size();
      }
      
      
      /**
       * 
       * @param c
       * @throws IOException
       */
      void  writeOS(byte[] c) throws IOException  
      {
    	    fd.writeData(c);
      }
      
      /**
       * 
       * @param c
       * @throws IOException
       */
      void  writeOS(byte c) throws IOException  
      {
    	  // Realtime commands such as soft reset are written as a single byte without a newline.
    	  byte[] d = new byte[1];
    	  d[0] = c;
    	    fd.writeData(d);
      }      
     
      /**
       * 
       * @param pc - String to convert then write
       * @param num - unused, distinguishes this overload
       * @throws IOException
       */
       void writeOS(String pc, int num) throws IOException 
       { 
    	   
    	    fd.writeData(pc.getBytes());
    	      
      }
      /**
       * 
       * @return next line read, or null
       * @throws InterruptedException
       */
      String readOS()  throws InterruptedException 
    {
    	return fd.read();
    }
    
      /**
       * M100 sets one axis of a work coordinate system to the midpoint of that axis in two other
       * work coordinate systems (via G10 L2).
       * Arguments: first WCS (3 chars), its axis, second WCS (3 chars), its axis, target WCS (3 chars), target axis letter.
       * @param args
       * @throws GhostException
       */
      void M100( String args ) throws GhostException
      {
    	    
    	           	     if( !Util.toBool(state & GS_CONNECTED )) 
    	             { 
    	             	GhostLogging.getInstance().log(Level.SEVERE,"M100() : NOT OPEN");
    	     			throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
    	     		}
    	                         
    	        	StringBuilder ss = new StringBuilder();
    	        	Vector <Point3> m100points = new Vector<Point3>();
    	        	
    	        	String centerValueStr = null;
    	        	float fval0, fval1;
    	        	fval0 = fval1 = 0;
    	        	
    	        	GhostLogging.getInstance().log(Level.INFO,"In M100()");

    	        	GhostLogging.getInstance().log(Level.INFO,"M100() parameter: " + args);
    	    		// The argument layout is fixed-width: three characters of WCS, one axis
    	    		// letter, three of WCS, one axis letter, three of target WCS, then the rest as
    	    		// the target axis. For example, "G54XG55XG56X" sets G56 X to the midpoint of
    	    		// the G54 and G55 X offsets. A shorter string throws
    	    		// StringIndexOutOfBoundsException.
    	    		String gIn1 = args.substring(0, 3);
    	    		GhostLogging.getInstance().log(Level.INFO,"M100() gin: " + gIn1);
    	    		String axisIn1 = args.substring(3, 4);
    	    		GhostLogging.getInstance().log(Level.INFO,"M100() AxisIn: " + axisIn1);	    		
    	    		String gIn2 = args.substring(4, 7); 
    	    		GhostLogging.getInstance().log(Level.INFO,"M100() gIn2: " + gIn2);
    	    		String axisIn2 = args.substring(7, 8);
    	    		GhostLogging.getInstance().log(Level.INFO,"M100() axisIn2: " + axisIn2);
    	    		String gOut = args.substring(8, 11);
    	    		GhostLogging.getInstance().log(Level.INFO,"M100() gOut: " + gOut);
    	    		String axisOut = args.substring(11);
    	    		GhostLogging.getInstance().log(Level.INFO,"M100() axisOut: " + axisOut);
    	    		
    	    		/* wait for command before trying to send data */
    	        	WaitForNotIdle();
    	        	
    	        	/* $# lists the WCS offsets, e.g. [G54:4.000,0.000,0.000] */
    	    		String s = "$#\n";
    	    		String sm[] = null;
    	    		try { writeOS(s,s.length());Thread.sleep(300);} catch (IOException | InterruptedException e1) {			e1.printStackTrace();}		    
    		    	m100ErrResult = 0;
    	    		ArrayList<String> resultList = new ArrayList<String>();
    	    		while ((s = fd.read()) != null)
    	    		{
    	    			System.out.println(s);
    				    resultList.add(s); 
    				}
  
    			    
    	    		for( String st : resultList)
    	    		{    	    
    	        	        if( st.length() > 0 ) 
	        		        {  
	        		        	System.out.println(st);
    	        	        	if (st.indexOf("[G") != -1) 
    	        	        	{    	            	
	            	            
    	        	        		sm = Util.getMatches(st, RXWCS);		        		
	            	            if (sm.length > 0 ) 	   
	            	            {            
		        	                    GhostLogging.getInstance().log(Level.INFO, sm[1]+":"+Float.parseFloat(sm[2])+":"+Float.parseFloat(sm[3])+":"+Float.parseFloat(sm[4]));	        
		        	           
		        	                    /* keep only the two input WCS */
		        	                    if ( sm[1].indexOf(gIn1) != -1 || sm[1].indexOf(gIn2) != -1 ) 
		        	                	{
		        	           
		        	           		    	m100points.add(new Point3(sm[1],
		        	           		    			Float.parseFloat(sm[2]),
		        	           		    			Float.parseFloat(sm[3]),
		        	           		    			Float.parseFloat(sm[4])));
		        	           

		        	                	}
		        	           		    	
	            	               }
    	        	        	}
    	            	   }
        		    }
    	        	   
    	        	/* Map the target WCS to its G10 L2 P number */
    		    		int pcode=-1;
    		    		
    		    		// G54..G59 map to P1..P6 in G10 L2. Any other target leaves pcode at -1.
    		    		if( gOut.indexOf("G54") !=-1)
    		    			pcode = 1; 
    		    		else if( gOut.indexOf("G55") !=-1)
    		    			pcode = 2;
    		    		else if( gOut.indexOf("G56") !=-1)
    		    			pcode = 3;
    		    		else if( gOut.indexOf("G57") !=-1)
    		    			pcode = 4;
    		    		else if( gOut.indexOf("G58") !=-1)
    		    			pcode = 5;
    		    		else if( gOut.indexOf("G59") !=-1)
    		    			pcode = 6;
    		    		
    		    		GhostLogging.getInstance().log(Level.INFO,"Set pcode value : " + pcode);
    		    		
    		    		/* center value of the selected input axis */
    		    		if( axisIn1.equals("X") )
    		    			 { 			    	   
	      			      		// The midpoint needs at least two matching WCS entries; fewer than
	      			      		// two throws IndexOutOfBoundsException.
	      			      		GhostLogging.getInstance().log(Level.INFO,"M100() : "+"X:"+m100points.get(0).wcs+":"+m100points.get(0).x+" <--> "+m100points.get(1).wcs+":"+m100points.get(1).x);
	      			      		
    		    				fval0 = m100points.get(0).x;
    		    				fval1 = m100points.get(1).x;
	      			      		centerValueStr = Float.toString(calcCenterValue(m100points.get(0).x,m100points.get(1).x));
	      			      		
    		    			 }
    		    			 else if( axisIn1.equals("Y"))
    		    			 {
    		    				fval0 = m100points.get(0).y;
    		    				fval1 = m100points.get(1).y;
	
	      			      		GhostLogging.getInstance().log(Level.INFO,"M100() : "+"Y:"+m100points.get(0).wcs+":"+m100points.get(0).y+" <--> "+m100points.get(1).wcs+":"+m100points.get(1).y);
	      			      		/* determine center*/
	      			      		centerValueStr = Float.toString(calcCenterValue(m100points.get(0).y,m100points.get(1).y));
    		    			
    		    			}
    		    			else if( axisIn1.equals("Z"))
    		    			 {
    		    				 fval0 = m100points.get(0).z;
    		    				 fval1 = m100points.get(1).z;
    	      			      			GhostLogging.getInstance().log(Level.INFO,"M100() : "+"Z:"+m100points.get(0).wcs+":"+m100points.get(0).z+" <--> "+m100points.get(1).wcs+":"+m100points.get(1).z);
    	      			      			/* determine center*/
    	      			      			centerValueStr = Float.toString(calcCenterValue(m100points.get(0).z,m100points.get(1).z));
    		    			
    		    			}
    	        	      
    	        	     				
	        	        ss.append(new StringBuilder("G10 L2 P").append(pcode)
	   		    		  	   						.append(" ")
	   		    		  	   						.append(axisOut)
	   		    		  	   						.append( centerValueStr )  
	   		    		  	   						.append("\n")
	   		    			                        .toString()); 
    			       
	   		    	s = ss.toString();
    			    GhostLogging.getInstance().log(Level.INFO,"M100() Set: " + s);
	   		    	
    			   try 	{    			  			      
    			  		writeOS(s, s.length());
    			  	    Thread.sleep(200);
			        } 
		        	catch (IOException | InterruptedException e) 
		        	{
						e.printStackTrace();
					} 
    			  
    			  while ((s = fd.read()) != null);
    			  
    			  /* read the offsets back to verify the new value */
    			  s = "$#\n";
				  		 
		    		  try { writeOS(s,s.length());
		    		  } 
		    		  catch (IOException e1) 
		    		  {
							e1.printStackTrace();
					  }
		    		  
				try { Thread.sleep(300); } 
	 			catch (InterruptedException e1) 
	 			{
						e1.printStackTrace();
				}
		    		   
		        	ArrayList<String> resultList2 = new ArrayList<String>();
		    		while ((s = fd.read()) != null )
		    			resultList2.add(s); 
		    		
		        	   for( String st : resultList2)
		        	   {
		        		    // Tests ss, the command that was sent, which is never empty here, so
		        		    // every line of the readback is examined.
		        		    if( ss.length() > 0) 
		        		      {  
				 
		        		    	if (st.indexOf("[G") != -1)
		        		    	{ 
		                               sm = Util.getMatches(st, RXWCS);
	                    		     
	            	            	if (sm.length > 0 ) 
	            	            	{    
		        	                	System.out.println(sm[1]+":"+Float.parseFloat(sm[2])+":"+Float.parseFloat(sm[3])+":"+Float.parseFloat(sm[4]));		        	
		                                if (sm[1].equals(gOut)) 
		                                {
		                                  /* Targeted axis has been set, check tolerance */
		                                 
		                                  /* column of the axis that was set: X sm[2], Y sm[3], Z sm[4] */
		                                  float set = Float.parseFloat(sm[2 + "XYZ".indexOf(axisOut)]);
		                                  float v1 =  fval1 > set ? fval1 - set : set - fval1;
		                                   float v2 = fval1 > fval0 ? fval1 - fval0 : fval0 - fval1;
		                                   GhostLogging.getInstance().log(Level.INFO,"Values : "+v1+" : "+v2);
		                                   // Fails when the readback differs from the second input
		                                   // by more than the distance between the two inputs. For
		                                   // example, with inputs 10 and 20 and a readback of 15:
		                                   // v1 = 5 and v2 = 10, so it passes.
		                                   if( v1 > v2)
		                                	   {GhostLogging.getInstance().log(Level.WARNING,"M100 Failed");
		                                	   m100ErrResult = -1;
		                                	   }
		                                	   
		                                }
		                               
	            	               }
		        		    	}
		        		      }
		        	   }
      }//M100

      float calcCenterValue( float x, float y)
      {
    	  float x1, x2; 
    	        	        		                                		                         
     	          x1 = (x > y) ? x : y;
     	          x2 = (x > y) ? y : x;
          
          /* midpoint of the two values */
     	     float axisCenter = (x1 > x2) ? x2 + (x1 - x2)/2 : x1+(x2 - x1)/2; 
    		            	        	     
     	     return axisCenter;
      }
      /**
       * M101 checks that one axis of three work coordinate systems agrees within a tolerance.
       * Arguments: three WCS names (3 chars each), the axis letter, the maximum tolerance.
       * Sets m101ErrResult to 1, 2 or 3 (X, Y, Z) when the spread reaches the tolerance.
       * @param args
       * @throws GhostException 
       */
      void M101( String args ) throws GhostException
      {    
    	     String s;
    	     Vector<Float> v;     
    	     
    	     if( !Util.toBool(state & GS_CONNECTED )) 
    	     { 
    	     	GhostLogging.getInstance().log(Level.SEVERE,"M101() : NOT OPEN");
    			throw (new GhostException(ghostexceptionTypes.NOT_OPEN));
    		}
    	   
    		 ArrayList<String> resultList;
    		String sm[] = null, axis;
    		float maxTolerance=0.f;
      
    		/* parse WCS names, axis and tolerance from the argument string */
    		String parm1 = null;
    		String parm2 = null;
    		String parm3 = null;			
			
    		Vector <Point3> m101points = new Vector<Point3>();
    		
    		GhostLogging.getInstance().log(Level.INFO,"M101() ARGS : "+args);
    		// The argument layout is fixed-width: three WCS names of three characters each, one
    		// axis letter, then the tolerance. For example, "G54G55G56X0.05" compares the X
    		// offsets of G54, G55 and G56 against 0.05.
    		parm1 = args.substring(0, 3);  	
    		GhostLogging.getInstance().log(Level.INFO,"M101() parm 1: "+parm1);
    		parm2 = args.substring(3, 6);	
    		GhostLogging.getInstance().log(Level.INFO,"M101() parm 2: "+parm2);
    		parm3 = args.substring(6, 9);	
    		GhostLogging.getInstance().log(Level.INFO,"M101() parm3: "+parm3);		

    		axis = args.substring(9, 10);
    		GhostLogging.getInstance().log(Level.INFO,"M101() axis: "+axis);
    		
    		maxTolerance = Float.parseFloat( args.substring(10) );
    		GhostLogging.getInstance().log(Level.INFO,"M101() maxTolerance: "+maxTolerance);
    		
    		
    		/* wait for command before trying to send data */
    		WaitForNotIdle();
    		
    		/* Read G54...59 positions $# */
    		s = "$#\n";    		
    		
    		
    		try 
    		{
				writeOS(s,s.length());
				Thread.sleep(400);
	        }
    		catch (IOException | InterruptedException e) 
    		{
				e.printStackTrace();
			} 		
    		/*
    		 result should be like: 
   			            [G54:19.513,20.271,-0.576]\r\n
   			            [G55:0.000,0.000,0.000]\r\n
   			            ...
   			            [PRB:0.000,0.000,0.000]\r\n
   			            ok
    		 */
    		
    		m101ErrResult = 0; 
    		resultList = new ArrayList<String>();
    		
    		while ((s = fd.read()) != null)
    			resultList.add(s); 
    		
    		/* collect the offsets of the requested WCS */
        	for( String ss : resultList)
        	{
        		GhostLogging.getInstance().log(Level.INFO,"M101() : "+ss);
        		if( ss.length() > 0 )
			    {
        	           if( ss.indexOf("[G",0) != -1 )
    		        	{
        	        		
		        		   sm = Util.getMatches(ss, RXWCS);
    	            	   if( sm.length > 0 )
    	            	   {
    	            		    if( sm[1].indexOf(parm1,0) != -1 || sm[1].indexOf(parm2,0) != -1 || sm[1].indexOf(parm3,0) != -1)
	            		    	m101points.add( new Point3(sm[1],Float.parseFloat(sm[2]),Float.parseFloat(sm[3]),Float.parseFloat(sm[4])));    	            	   	
    	            	   }
    				  }
			     }
        	}           

        	/* compare points to see if we're out of tolerance */
        	v = new Vector<Float>();
			if( axis.equals("X"))
			{ 
				for(Iterator<Point3> itr = m101points.iterator(); itr.hasNext(); ) 
		    	{
		    		Point3 element = itr.next();
		    		v.add(element.x);		    		   
		    	}System.out.println("num ele :" + v.size());
		    	// Collections.max/min throw NoSuchElementException when no requested WCS was found
		    	// in the $# output.
		    	float max = Collections.max(v);
		    	float min = Collections.min(v);
		    	GhostLogging.getInstance().log(Level.INFO,"M101() : "+"X - Max:" + max + "  Min:" + min + "  Diff:" + Math.abs(max - min));				
				// The check fails when the spread is equal to the tolerance, not only when it is
				// greater; a tolerance of 0 therefore always fails.
				if ((Math.abs(max - min) >= maxTolerance)) 
				{ 
					m101ErrResult = 1;
				}
				
    	
			}
			else if( axis.equals("Y"))
			{
				for(Iterator<Point3> itr = m101points.iterator(); itr.hasNext(); ) 
		    	{
		    		Point3 element = itr.next();
		    		v.add(element.y);		    		
		    	}
				
		    	float max = Collections.max(v);
		    	float min = Collections.min(v);
		    	GhostLogging.getInstance().log(Level.INFO,"M101() : "+"Y - Max:" + max + "  Min:" + min + "  Diff:" + Math.abs(max - min));				
				if( (Math.abs(max - min) >= maxTolerance) )
				{ 
					m101ErrResult = 2;
				}				
				
			}
			else if( axis.equals("Z"))
			{
				for(Iterator<Point3> itr = m101points.iterator(); itr.hasNext(); ) 
		    	{
		    		Point3 element = itr.next();
		    		v.add(element.z);		    		
		    	}
				
		    	float max = Collections.max(v);
		    	float min = Collections.min(v);
		    	GhostLogging.getInstance().log(Level.INFO,"M101() : "+"Z - Max:" + max + "  Min:" + min + "  Diff:" + Math.abs(max - min));				
				if( (Math.abs(max - min) >= maxTolerance) )
				{
					m101ErrResult = 3;
				}				
			}
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();				
			}
			while ((s = fd.read()) != null);
			
        }
      
    void WaitForNotIdle()
    {
	    String s;
	    String rv = "";
	    long startTime = System.currentTimeMillis();	

	    /* poll with $# until the firmware answers with something other than "Not idle" */
		s = "$#\n";	    			
		
	    // Polls for at most 15 s. It also stops as soon as a read returns null, which can happen
	    // after the first 200 ms wait.
	    while( ( ( System.currentTimeMillis() - startTime) <  15000))
	    {
		
			try 
			{
				writeOS(s,s.length());
				Thread.sleep(200);
	        }
			catch (IOException | InterruptedException e1) 
			{
				e1.printStackTrace();
			}

			  String readBuffer = fd.read();
			  if( readBuffer == null )
		            break;
		  		  
	          String[] ss = readBuffer.split("\\r?\\n");
	          for( String ss1 : ss)
	          {
	             	// The first non-empty line that is not "error: Not idle" ends the wait. That
	             	// line is discarded together with the rest of the output below.
	             	if( ss1.length() > 0 && ss1.indexOf("error: Not idle") == -1)
	              	{		        
	              		rv = ss1;
	              		break;	 
	              		
	              	}           	  
	          }
	          
	          if( rv.length() > 0 )
	        	  break;
	           }
	    
	    /* Wait for Grbl to clear */
	    try 
	    {		    	
			Thread.sleep(300);
			
        } catch (InterruptedException e1) {
			e1.printStackTrace();
        }
			
	    /* discard any remaining responses */
	    while ((s = fd.read()) != null);
	    
    }
  /* ==========================================================================
   * 
   *               Regex Library
   * 
   * ==========================================================================*/
   /* Detects Grbl response at bootup */
   public static String RXSTART = "^Grbl \\d+\\.\\d+.*\n?";
    
   /* Detects Grbl message at pgm error, the message text is group 1 */
   public static String RXERROR = "^error: (.*)\n?";

   /* Detects Grbl buffer overflow message */
   public static String RXOVERFLOW = "^Line overflow\n?";
   
   /* Detects Grbl not idle message */
   public static String RXNOTIDLE = "^Not idle\n?";
   
   /* Detects Grbl ok responses */ 
   public static String RXOK = "^ok\n?";
   
   /* Detects Grbl alarm response, the alarm text is group 1 */
   public static String RXALARM = "^ALARM: (.*)\n?";
   
   /**
    * Matches any bracketed message that ends in "unlock]"; readline() sets GS_LOCKED on it, and
    * only a "$X" unlock or "$H" home command sent through writeCache() clears that bit again.
    */
   public static String RXLOCKED = "^\\[.*unlock]\n?";  
   
   public static String RXSTARTLOCKED = "^\\[.*unlock]\n?";

   /* Catch user defined M1xx codes handled on the host */
   public static String RXM1XX = "^M(1\\d\\d)(.*)";
    
    /* pattern to match an axis letter followed by a signed number */
   public static String RXXYZ = "^(X|Y|Z)(-?\\d*\\.?\\d+)(.*)";
    
    /* Match probe result */
   public static String RXPRB = "^\\[PRB:(-?\\d*\\.?\\d+),(-?\\d*\\.?\\d+),(-?\\d*\\.?\\d+):(-?\\d*\\.?\\d+).*";
   
   public static String RXSTATUS_F09 = "^<(\\w+),(\\w+):(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(\\w+):(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+)>";
   
   /* Grbl 1.0 status report */
   public static String RXSTATUS = "^<(\\w+),(\\w+):(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(\\w+):(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(-?\\d+\\.?\\d+),(\\w+):(\\d),(\\w+):(\\d),(\\w+):(\\d),(\\w+):(\\d+)\\|(\\d)\\|(\\d+)>.*";
   
   public static String RXENABLED = "^\\[Enabled]\n?";
   public static String RXDISABLED = "^\\[Disabled]\n?";

   /** 
    * Extracts the feed rate value of a G-code line
    */
   public static String CMDFEEDRATE = "^.*F(\\d+).*";
  
   /**
    * Pattern to catch Grbl's internal wcs offset coordinates. ie. [G54:0.000,0.000,0.000]
    * Used by the M100 and M101 functions.
    */
   public static String RXWCS = "^\\[(.?\\d+):(-?\\d*\\.?\\d+),(-?\\d*\\.?\\d+),(-?\\d*\\.?\\d+).*";
  
   
   /* ====   END of Regex Library ==== */
   
   /* flags bits */
   public static int   ECHO_OFF                = 0;
   public static int   ECHO_ON                 = 1;
   public static int   ECHO_SENT               = 0;
   public static int   ECHO_ORIGINAL           = 1<<1;
   public static int   WRITE_ORIGINAL          = 0;
   public static int   WRITE_CLEAN             = 1<<2;
   public static int   ERROR_EXCEPTION_OFF     = 0;
   public static int   ERROR_EXCEPTION_ON      = 1<<3;
   
   /**
    * Connected to the serial interface * 0x1 
    */
   public static long GS_CONNECTED        = 1L;
   
   /**
    * Grbl startup routine... * 0x2 
    */
   public static long GS_STARTUP          = 1L<<1;
   
   /**
    * Grbl firmware booting... * 0x4 
    */
   public static long GS_BOOTING          = 1L<<2;
   
   /**
    * Grbl firmware error state * 0x8 
    */
   public static long GS_ERROR            = 1L<<3;
   
   /**
    * Grbl locked * 0x10 
    */
   public static long GS_LOCKED           = 1L<<4;
   
   /**
    * Spindle enabled * 0x20 
    */
   public static long GS_SPINDLE          = 1L<<5;
   
   /**
    * Inactivity timeout reached * 0x40 
    */
   public static long GS_TIMEOUT          = 1L<<6;
   
   /**
    * Grbl firmware homing state flag * 0x80 
    */
   public static long GS_HOMING           = 1L<<7;
   
   /**
    * Grbl status(?) command response pending * 0x100 
    */
   public static long GS_STATUS           = 1L<<8;
   
   /**
    * Grbl check mode enabled * 0x200
    */
   public static long GS_CHK_MODE         = 1L<<9;
   
   public static long GS_FD_UPDATE        = 1L<<10;
   
   public static long GS_STATUS_IGNORE    = 1L<<11;
   
   public static long GS_WCS_M101         = 1L<<12;
   
   public static long GS_BLOCKING         = 1L<<13;   /* a blocking command must complete first */
   
   
   /**
    * Milliseconds of initial firmware boot time
    */
   public static long STARTDELAY              = 2000;
}
