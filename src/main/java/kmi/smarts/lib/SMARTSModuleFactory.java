package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.registration.RegData;
import kmi.registration.RegMgr;
import kmi.tools.ConfigFile;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import kmi.tools.ResourceBlockReader;
import kmi.tools.UserMsg;

/** Module Factory.
    <P>
    Creates modules as specified in the layout file. Keeps track of modules created and provides debug masking control
    for them.
    @see SMARTSModule
*/
public class SMARTSModuleFactory 
{
    private static Object _sync = new Object(); // synchronization object
    private static RegData _regDataW = null; // registration data of the validated registration file
    private static String _layoutFile = null;
    private static String _packageName = null;
    private static String _descriptiveName = null;
    /**modules created*/
    private static Vector _moduleList = new Vector();
    /**name of the module created*/
    private static Vector _moduleNameList = new Vector();
    private static boolean _debug = false;
    private static boolean _demoMode = false;
    private static boolean _demoPeriodExpired = false;
    private static boolean _shutdown = false;
    private static boolean _shutdownNow = false;
    private static boolean _shutdownViaSignal = false; // set when the shutdown was triggered by a signal
    private WatchdogZone _zone = new WatchdogZone("ROCKModuleFactory");
    private static boolean _registrationHack = false;
    private static boolean _likelyBasalt = false;
    private static boolean _usesRockFrontEnd = false;
    private static String _kmieidProcFile = "/proc/kmieid";

    /**
     * Reads the registration, arms the software watchdog, starts the optional monitor threads and
     * counts startups. If no registration file validates, demo mode is switched on here.
     */
    public SMARTSModuleFactory()
    {
        // Forced true on every non-Windows host whatever the persistent setting says. Every
        // getMACAddr call passes it, so it decides which hardware id is shown and validated.
        _registrationHack = SMARTSModule.getPersistentConfig().getBoolean("RegistrationHack", false) || !Misc.isWindows();
		
		// Enable the watchdog 
		boolean swwdenabled = SMARTSModule.getSMARTSConfig().getBoolean("SWWatchdogEnabled", true);
		boolean swwddumpenabled = SMARTSModule.getSMARTSConfig().getBoolean("SWWDDumpEnabled", false);
		SWWatchdog.setEnabled(swwdenabled);
		SWWatchdog.setDumpEnabled(swwddumpenabled);
		// The factory's own zone stays registered until produce() has created and initialised all
		// modules.
		SWWatchdog.addZone(_zone);
		if(swwdenabled == false) UserMsg.warning("Software watchdog disabled.");

        boolean healthMonitorEnabled = SMARTSModule.getSMARTSConfig().getBoolean("HealthMonitorEnabled", false);        
        if(healthMonitorEnabled)	// Health Monitor periodically logs statistics
        	new HealthMonitor(this);
        
        
        //check main registration file 
        boolean smartsValid = false;
        if (registrationFileCheck("config" + Misc.FILESEP + "smartsregistration.cfg"))
        {
            smartsValid = true;
        }
        else
        {
            //check each additional registration file
            int iter = 1;
            String filename = "config" + Misc.FILESEP + "smartsregistration" + iter + ".cfg";
            // Numbered files are tried from 1 upwards and the search stops at the first missing
            // number. With files 1 and 3 present but no 2, file 3 is never checked.
            while (!smartsValid && new File(filename).exists())
            {
                if (registrationFileCheck(filename))
                {
                    smartsValid = true;
                    break;
                }

                iter++;
                filename = "config" + Misc.FILESEP + "smartsregistration" + iter + ".cfg";
            }
        }


        // run demo if registration invalid
        if (!smartsValid)
        {
            UserMsg.warning("HWId: " + JSupport.getMACAddr(_registrationHack));
            UserMsg.warning("Warning: Missing or invalid registration.");
            _demoMode = true;
            // Demo mode runs for 12 hours and then calls shutdown().
            new DemoTimer(this, 12);
        }

        // The counter is incremented even when tracking is off, but it is only written back when
        // TrackNStartups is true, which is the default.
        int nStartups = SMARTSModule.getPersistentConfig().getInt("NStartups", 0);
        nStartups++;

        if (SMARTSModule.getSMARTSConfig().getBoolean("TrackNStartups", true))
        {
            SMARTSModule.getPersistentConfig().setValue("NStartups", "" + nStartups);
            // _descriptiveName holds whatever the last registrationFileCheck call left, including
            // its default when every check failed.
            UserMsg.log(_descriptiveName + " startup count: " + nStartups);
        }
        else
        {
            UserMsg.log(_descriptiveName + " startup counter disabled.");
        }
        
        if (SMARTSVersion.isHWWatchdog())
        {
            LPTIOWorker lptiow = new LPTIOWorker(this);
            lptiow.start();
        }
    }

    /**
     * Flips the ping bit in the LPT control register every 15 s, so each write differs from the
     * one before. The loop never ends; only an exception stops the pings.
     */
    static class LPTIOWorker extends Thread
    {
		private final int _LPT_CONTROL_ADDR ;
		private final int _WATCHDOG_PING_BIT ;

        LPTIOWorker(SMARTSModuleFactory factory)
        {
			_LPT_CONTROL_ADDR = 0x37A;
			_WATCHDOG_PING_BIT = 0x04 ;  
        }
        
        public void run()
        {
            try
            {
                // Port access must be granted before inB/outB. On refusal the error is logged and
                // the thread ends without sending any ping.
                if (!JSupport.ioPerm(_LPT_CONTROL_ADDR, 1, true))
                    throw new Exception("LPT Port access permission denied.");


                // Starts from the register's current value so the other control bits keep their
                // state; only the ping bit changes.
                int mask = JSupport.inB(_LPT_CONTROL_ADDR);
                while (true)
                {
                    mask ^= _WATCHDOG_PING_BIT;

                    JSupport.outB(mask, _LPT_CONTROL_ADDR);

                    Misc.sleep(15000);
                }

            }
            catch (Exception e)
            {
                UserMsg.error(e);
            }
        }
    }

    /**
     * Uses the two hex digits at offset 4 as an XOR mask and applies it to the eight hex pairs at
     * offsets 12, 14 ... 26, packing them into a long. The input must be at least 28 chars of
     * valid hex at those offsets, or an exception is thrown. Because the shift follows every OR,
     * the low byte of the result is always zero.
     */
    private long decodeKMIEID(String id)
    {
        byte[] b = id.getBytes();
        int mask = Integer.parseInt(new String(b, 4, 2), 16);
        long num = 0;
        for (int i = 12; i < 27; i+= 2)
        {
            num |= mask ^ Integer.parseInt(new String(b, i, 2), 16);
            num <<= 8;
        }

        return num;
    }

    /**
     * Returns the first line of the id file, or null if it cannot be opened or read. Errors are
     * swallowed.
     */
    private String readKMIEID()
    {
        BufferedReader in = null;
        String s = null;
        try
        {
            in = new BufferedReader(new FileReader(_kmieidProcFile));
            s = in.readLine();
        }
        catch (Exception e)
        {
            // eat it
        }
        finally
        {
            if (in != null)
                try{in.close();}catch(IOException e){}
        }

        return s;
    }

    /**
     * Tries the two registration data sets in order; a match sets _descriptiveName and _regDataW.
     * Without a match, the check passes only if the id file exists and two readings 100 ms apart
     * differ as text but decode to the same value.
     */
    boolean registrationFileCheck(String regFile)
    {
        RegData regDataS = new RegData("SMARTS", "Main", "v0.01",
                "Kinemetrics Inc.", "2000-2010", JSupport.getMACAddr(_registrationHack), (short)0x188b);

        RegData regDataR = new RegData("ROCK", "Main", "v0.01",
                "Kinemetrics Inc.", "2000-2010", JSupport.getMACAddr(_registrationHack), (short)0x188b);

        // RegMgr keeps the file set here. Later validate calls in moduleRegistrationCheck
        // therefore run after the last file checked was set.
        RegMgr.setRegFile(regFile);
        
        _descriptiveName = "ROCK";

        if (RegMgr.validate(regDataS))
        {
            UserMsg.info(Misc.EOL + RegMgr.getInfoString(regDataS) + Misc.EOL);
            _descriptiveName = "SMARTS";
            _regDataW = regDataS;
            return true;
        }

        if (RegMgr.validate(regDataR))
        {
            UserMsg.info(Misc.EOL + RegMgr.getInfoString(regDataR) + Misc.EOL);
            _descriptiveName = "Rockhound";
            _regDataW = regDataR;
            return true;
        }
        else
        {
            // check for basalt
            if (new File(_kmieidProcFile).exists())
            {
                boolean similar = false;

                String k1 = readKMIEID();
                Misc.sleep(100);
                String k2 = readKMIEID();

                // Two identical readings leave similar false, so the check fails.
                if (!k1.equals(k2))
                {
                    if (decodeKMIEID(k1) == decodeKMIEID(k2))
                        similar = true;
                }

                // basalt found ---
                if (!similar)
                    return false;

                _likelyBasalt = true;
    
                UserMsg.log("Attempting Rock hardware mode.");

                // Writes a placeholder file if none exists. A failed write is ignored and the
                // check still passes.
                if (!new File(regFile).exists())
                {
                    try
                    {
                        // create a dummy file
                        BufferedWriter out = new BufferedWriter(new FileWriter(regFile));
                        out.write("# A basic Rock digitizer does not require registration.");
                        out.newLine();
                        out.close();
                    }
                    catch (IOException e){}
                }

                // _regDataW stays null on this path, so any module that requires registration is
                // rejected unless demo mode is on.
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /** Generate modules as specified in the layout file.
    @param pkgName package prefix of the module classes
    @param layoutFile the layout file for the system
    @param nmax the maximum number of modules allowed to be created by this call. 0 = infinite
    @return number of modules produced
    @throws Exception
    */
    public int produce(String pkgName, String layoutFile, int nmax) throws Exception,SMARTSException
    {
        // Runs under _sync because the module lists and the layout fields are static and shared.
        synchronized (_sync)
        {
            _packageName = pkgName;
            /**system settings (layout)*/
            _layoutFile = layoutFile;
            ResourceBlockReader  reader = null;

            try
            {
                //the system layout has been loaded here
                reader = new ResourceBlockReader(layoutFile);
				
                /**Parameter module for building the system layout*/
                Parameters params = null;
                //counter for the module created
                int count = 0;
                do
                {
					//for every module need to collect type, name and subscription - section in system layout file
					// Every module has a section like:
                    //        Type= DataFileSys
                    //        Name=Filesys
                    //        SubscribesTo=PackToFile
                    params = reader.getNextBlock();
                    // A missing block ends the parse. A block without Type ends it too, so any
                    // blocks after it are ignored.
                    if (params == null) break;

					/**get the type specified in the module section*/
                    String typeS = params.getValue("Type");

                    if (_likelyBasalt)
                    {
                        if (typeS.equals("RockFrontEnd") || typeS.equals("MZD24FrontEnd"))
                        {
                            _usesRockFrontEnd = true;
                        }
                    }

					/**get the name specified in the module section*/
                    String nameS = params.getValue("Name");
					/**get the list of subscribed module specified in the module section*/
                    String subblS = params.getValue("SubscribesTo");
                    // Type requires both Name and SubscribesTo, and SubscribesTo needs at least
                    // one whitespace-separated token.
                    if ((typeS != null)
                        && (nameS == null || subblS == null))
                        throw new SMARTSException("Syntax error in " + layoutFile);

                    if (typeS == null) break; // done with parse

                    // parse list of subbls and place them in an array of strings
                    StringTokenizer st = new StringTokenizer(subblS);
                    int nstr = st.countTokens();
                    if (nstr < 1) throw new SMARTSException("Syntax error in " + layoutFile);
                    String[] subscriptions = new String[nstr];
                    for (int i = 0; i < nstr; i++)
                    {
                        subscriptions[i] = st.nextToken();
                    }

                    // generate instance of SMARTSModule from constructor, cast to SMARTSModule
                    SMARTSModule module = (SMARTSModule)Class.forName(_packageName + typeS).newInstance();

                    // check cpu and "hw" against registration licensing information
                    if (moduleRegistrationCheck(module, typeS))
                    {
                        count++;
                        module.create(nameS, subscriptions);
                        _moduleNameList.add(nameS);
                        _moduleList.add(module);
                    }
                    else
                    {
                        UserMsg.error("HWId: " + JSupport.getMACAddr(_registrationHack));
                        UserMsg.error("Unregistered module in layout: " + typeS);
                    }
                }
                while ((nmax <= 0 || count < nmax) && params != null);

                // init all module
                for (int i = _moduleList.size() - 1; i >= 0; i--)
                {
                    ((SMARTSModule)_moduleList.elementAt(i)).init();
                }

                // Remove the factory's watchdog zone
				SWWatchdog.removeZone(_zone);

                // On the id-file path, a layout without either front end type falls into demo
                // mode.
                if (_likelyBasalt)
                {
                    if (_usesRockFrontEnd)
                    {
                        UserMsg.log("Running KMI Rock firmware.");
                    }
                    else
                    {
                        _demoMode = true;
                        new DemoTimer(this, 12);
                    }
                }


                return count;
            }
            finally
            {
                if (reader != null)
                    reader.close();
            }
        }
    }

    /** Set masks common to all modules as specified by the DebugMask file, and/or
        any overridden mask settings specified via communications settings file.
    <P>  If no config file found then no mask set (mask = 00000000).
    @param configF config file name
    */
    public void setDebugMasks(String configF)
    {
        // A read failure leaves every mask unchanged.
        ConfigFile cg = new ConfigFile(configF);

        try
        {
            cg.read();

            // This tag sets the factory's own debug flag and, like every other tag, is also
            // published as a "<tag>_SetDebugMask" event.
            _debug = (cg.getInt("ROCKModuleFactory", 0) != 0);

            for (Enumeration e = cg.getTags(); e.hasMoreElements();)
            {
                String tag = (String)e.nextElement();
                int mask = cg.getInt(tag, 0);
                NamedEvent ne = new NamedEvent(tag + "_SetDebugMask", null, new Integer(mask));
                EventMgr.Global.publish(ne);
            }
        }
        catch (IOException e)
        {
            // eat it
        }
    }

    /** Directly alter the debug masks of all modules via events.
    @param mask value set for all modules
    */
    public static void setAllDebugMasks(int mask)
    {
        // Events are addressed by module Name, not by Type.
        int size = _moduleNameList.size();
        for (int i = 0; i < size; i++)
        {
            String mname = (String)_moduleNameList.elementAt(i);

            NamedEvent ne = new NamedEvent(mname + "_SetDebugMask", null, new Integer(mask));
            EventMgr.Global.publish(ne);
        }
    }

    public String getPackageName()
    {
        return _packageName;
    }

    public String getLayoutFile()
    {
        return _layoutFile;
    }

    /** Broadcast a message/event to all modules.
    @param subscribe event suffix
    @param data param for event (as in NewEvent)
    @return number of modules visited
    */
    public int broadcast(String subscribe, Object data)
    {
        // Visits the newest module first. The return value is the number of names, not the number
        // of receivers.
        int size = _moduleNameList.size();
        for (int i = size - 1; i >= 0; i--)
        {
            String mname = (String)_moduleNameList.elementAt(i);

            NamedEvent ne = new NamedEvent(mname + "_" + subscribe, null, data);
            EventMgr.Global.publish(ne);
        }

        return size;
    }

    /** Brings online all modules via a message broadcast.
    @return number of modules visited
    */
    public int enableAll()
    {
        // Newest first, matching the init order in produce().
        int size = _moduleNameList.size();
        for (int i = size - 1; i >= 0; i--)
        {
            String mname = (String)_moduleNameList.elementAt(i);

            NamedEvent ne = new NamedEvent(mname + "_Enable", null, null);
            EventMgr.Global.publish(ne);
        }

        return size;
    }

    public static int disableAll()
    {
        // Oldest first, the reverse of enableAll().
        int size = _moduleNameList.size();
        for (int i = 0; i < size; i++)
        {
            String mname = (String)_moduleNameList.elementAt(i);

            NamedEvent ne = new NamedEvent(mname + "_Disable", null, null);
            EventMgr.Global.publish(ne);
        }

        return size;
    }

	/** Tells all modules to quit working and clean up their mess
    @return number of modules visited
    */
    public static int quitAll()
    {
        // Calls SMARTSModule.quitAll() first, then sends each module its own "_Quit" event.
        SMARTSModule.quitAll();

        int size = _moduleNameList.size();
        for (int i = 0; i < size; i++)
        {
            String mname = (String)_moduleNameList.elementAt(i);

            NamedEvent ne = new NamedEvent(mname + "_Quit", null, null);
            EventMgr.Global.publish(ne);
        }

        return size;
    }

    /**
     * In demo mode every module is accepted. Otherwise a module needing registration is validated
     * under its Type as module name, and with no registration data it is rejected.
     */
    private boolean moduleRegistrationCheck(SMARTSModule sm, String type)
    {
        if (!_demoMode && sm.requiresRegistration())
        {
            if (_regDataW != null)
            {
                // Changes the shared _regDataW, so it keeps the last Type checked.
                _regDataW.setModuleName(type);
                return RegMgr.validate(_regDataW);
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /** Return list of names of modules produced.
    <P>@return a String array of module names (sorry, not Vector).
    */
    public static String[] getModuleNames()
    {
        // Sized from _moduleList but filled from _moduleNameList. produce() appends to both
        // together, so their lengths match.
        String[] sl = new String[_moduleList.size()];
        for (int i = 0; i < sl.length; i++)
        {
            sl[i] = (String)_moduleNameList.elementAt(i);
        }

        return sl;
    }

    public static void reconfigAll()
    {
        // The config is re-read before any module's reconfig() so the modules see the new values.
        SMARTSModule.rereadSMARTSConfig();

        for (int i = 0, n = _moduleList.size(); i < n; i++)
        {
            ((SMARTSModule)_moduleList.elementAt(i)).reconfig();
        }

        NamedEvent ne = new NamedEvent("ReconfigureRequest", null, null);
        EventMgr.Global.publish(ne);

        UserMsg.info("Reconfigured all modules.");
    }

    public static String aboutAll()
    {
        StringBuffer sb = new StringBuffer(2048);

        int n = _moduleList.size();
        for (int i = 0; i < n; i++)
        {
            sb.append(((SMARTSModule)_moduleList.elementAt(i)).about());
            sb.append("\r\n");
        }

        sb.append("Number of modules: " + n);
        return sb.toString();
    }

    /** Facilitates shutdown of all modules.
    <P> Ready: modules decide whether they are ready for system shutdown or not. (default value)
    <P> NowReady: modules must be ready for system shutdown.
    */
    public static void shutdown()
    {
        // The flags are checked under _sync, so concurrent calls start at most one worker.
        synchronized (_sync)
        {
            if (_shutdown || _shutdownNow)
                return;

            _shutdown = true;
        }
    
        // The 61 minutes bound the wait after agreement. readyNow() or an interrupt ends it early.
        // An existing worker keeps its own timeout.
        ShutdownWorker.getCreateShutdownWorker(61); // 61 minute default yield
    }
	
	/** <P> NowReady: the last resort shutdown. All modules shut down immediately.
	 */
    public static void shutdownNow()
    {
        synchronized (_sync)
        {
            if (_shutdownNow)
                return;

            _shutdown = true;
            _shutdownNow = true;
        }

        // If a graceful worker already exists, interrupting it ends its current wait.
        ShutdownWorker sw = ShutdownWorker.getCreateShutdownWorker(0); 
        sw.shutdownNow();
    }

    public static void shutdownViaSignal()
    {
        // Emergency shutdown thru signal -- the process is not exited here
        _shutdownViaSignal = true;    

        synchronized (_sync)
        {
            if (_shutdownNow)
                return;

            _shutdown = true;
            _shutdownNow = true;
        }

        ShutdownWorker sw = ShutdownWorker.getCreateShutdownWorker(0);
        sw.shutdownNow();
    }

    /** Deals with shutdown framework.
    <P> Second thread, main thread remains alive!
    */
    private static class ShutdownWorker extends Thread
    {
        private static ShutdownWorker _singleInstance = null;
        private static boolean _readyNow = false;
        private static int _timeoutMinutes = 0;

        /**
         * Only the first call's timeout is used; later calls return the same worker.
         */
        public static synchronized ShutdownWorker getCreateShutdownWorker(int timeoutMinutes)
        {
            if (_singleInstance == null)
            {
                _singleInstance = new ShutdownWorker(timeoutMinutes);
            }

            return _singleInstance;
        }

        /**
         * Polls every 5 s until all modules agree, _shutdownNow is set, or the deadline passes: 1
         * hour after a power-cycle shutdown, otherwise 1 minute. The module count is read once at
         * the start.
         */
        private void waitForAllModulesAgreement()
        {
            try
            {
                // poll modules debate-style for agreeableness to shutdown
                int size = _moduleList.size();
                boolean not_agreeable = true;
                long timeout = 0;
                long interval = 5000;
                long start_time = System.currentTimeMillis();
                if (PowerCycleMgr.isPowerCycledShutdown())
                    timeout = start_time + 60 * 60 * 1000; // 1 hour
                else
                    timeout = start_time + 1 * 60 * 1000; // 1 minute

                // poll for shutdown done
                while (true)
                {
                    not_agreeable = false;

                    for (int i = 0; i < size; i++)
                    {
                        SMARTSModule module = (SMARTSModule)_moduleList.elementAt(i);
                        if (!module.isAgreeableToShutdown())
                        {
                            not_agreeable = true;
                            if (_debug) UserMsg.debug(module.getName() + ": Not agreeable to shutdown.");
                        }
                    }

                    if (not_agreeable && !_shutdownNow && System.currentTimeMillis() < timeout)
                        Thread.sleep(interval);
                    else
                        break;
                }
            }
            catch (InterruptedException e)
            {
                // eat it
            }
        }

        private ShutdownWorker(int timeoutMinutes)
        {
            _timeoutMinutes = timeoutMinutes;
            // The thread starts from the constructor; the 200 ms sleep gives it a head start
            // before the caller continues.
            start();
            UserMsg.warning(_descriptiveName + " software shutdown is pending...");
            Misc.sleep(200);
        }

        public void shutdownNow()
        {
            interrupt();
        }

        private void readyNow()
        {
            _readyNow = true;
            interrupt();
        }

        public void run()
        {        
            // Order: mark pending, wait for agreement, start the readiness watcher, then wait up
            // to _timeoutMinutes whole minutes. A timeout of 0 skips the wait.
            SMARTSModule.setShutdownPending();

            waitForAllModulesAgreement();

            new EveryModuleReadyWorker(this);

            // put shutdown at higher priority while messaging is going on
			// (quitting of modules )

            try
            {
                // Failure to raise the priority is ignored.
                setPriority(getPriority() + 1);
            }
            catch (Exception e)
            {
                // eat it
            }

            // wait for the timeout or until interrupted
            try
            {
                for (int i = 0; i < _timeoutMinutes && !_shutdownNow; i++)
                {
                    Thread.sleep(60000);
                }
            }
            catch (InterruptedException e)
            {
                // eat it --- forced shutdown
            }

            // Stops the readiness watcher before the forced quit.
            _shutdownNow = true;

            // make all modules go down
            SMARTSModule.quitAll();
            
            UserMsg.info(_descriptiveName + " software is going down...");
            // allow some time for the quitAll() calls to complete
            Misc.sleep(1000);

            // A second quit pass on its own thread gets 2 s to run; nothing waits for it to
            // finish.
            new QuitAllWorker(this);
            Misc.absoluteSleep(2000);

            // After the demo expires, this thread parks forever instead of powering off or
            // exiting.
            if (_demoPeriodExpired)
            {
                while(true)
                    Misc.sleep(1000);
            }

            // request CPU power off; exit unless shut down via signal
            PowerCycleMgr.requestCPUPowerOff();

            if (!_shutdownViaSignal)
            {
                System.exit(0);
            }
        }

        private static class EveryModuleReadyWorker extends Thread
        {
            private final ShutdownWorker worker;
 
            public EveryModuleReadyWorker(ShutdownWorker worker)
            {
                this.worker = worker;
                start();
            }

            public void run()
            {
                // Polls every 5 s. It calls readyNow() only once every module is ready, and stops
                // without calling it once _shutdownNow is set.
                NamedEvent ne = new NamedEvent("ShutdownPending", null, null);
                EventMgr.Global.publish(ne);
        
                // poll for shutdown done
                int size = _moduleList.size();
                boolean not_ready = true;
                while (true)
                {
                    not_ready = false;
            
                    for (int i = 0; i < size; i++)
                    {
                        SMARTSModule module = (SMARTSModule)_moduleList.elementAt(i);

                        if (!module.isReadyForShutdown())
                        {
                            not_ready = true;
                            if (_debug) UserMsg.debug(module.getName() + ": Not ready for shutdown.");
                        }
                    }

                    if (_shutdownNow)
                        break;

                    // shutdown has been "agreed" to!!!
                    if (!not_ready)
                    {
                        worker.readyNow();
                        break;
                    }
                    else
                    {
                        Misc.sleep(5000);
                    }
                }
            }
        }

        private static class QuitAllWorker extends Thread
        {
            private final ShutdownWorker worker;
 
            public QuitAllWorker(ShutdownWorker worker)
            {
                this.worker = worker;
                start();
            }

            public void run()
            {
                quitAll();
            }
        }
    }

    public static class DemoTimer extends Thread
    {
        private int _hours = 0;

        public DemoTimer(SMARTSModuleFactory factory, int hours)
        {
            _hours = hours;
            start();
        }

        public void run()
        {
            UserMsg.warning("Demo Mode: " + _descriptiveName + " software will halt in " + _hours + " hours!");

            // 12 hours gives 720 one-minute sleeps.
            int nminutes = _hours * 60;

            for (int i = 0; i < nminutes; i++)
            {
                long aftersleep = 0;
                long beforesleep = System.currentTimeMillis();
                Misc.sleep(60000);
                aftersleep = System.currentTimeMillis();
                
                // clock change detected --- stop waiting
                if (aftersleep - beforesleep < 30000)
                    break;
            }

            _demoPeriodExpired = true;
            UserMsg.warning("Demo period expired.");
            
            // The software watchdog is stopped before the shutdown begins.
            SWWatchdog.setEnabled(false);
            SWWatchdog.quit();
            
            shutdown();
        }
    }
	// Periodically logs sleep overshoot and memory usage.
	public static class HealthMonitor extends Thread
    {
		private final SMARTSModuleFactory factory;

        /**
         * A daemon thread, so it never keeps the JVM alive. It stops within 5 s of _shutdown being
         * set.
         */
        public HealthMonitor(SMARTSModuleFactory sysBase)
        {
            this.factory = sysBase;
			setDaemon(true);
            start();
        }

        public void run()
        {
        	long sleepTime = 5000;
			long sleepDiff = 0;
			long cpuUse = 0;
			long cpuMax = 0;
			
			long t1 = 0;
			StringBuffer b = new StringBuffer(80);
			
			try
            {				
                while(_shutdown==false)
                {                    
					// Time to Sleep
					long t2 = System.currentTimeMillis();
					
					sleep(sleepTime);	//sleepTime = 5s
					
					long t3 = System.currentTimeMillis();
					// time overslept beyond sleepTime
					sleepDiff = (t3-t2) - sleepTime;
					// Oversleep in ms: a 5000 ms sleep that measures 5012 ms gives 12. The largest
					// value per minute is logged as CPU.
					cpuUse = sleepDiff;

					// Keep track of max for period
					if(cpuUse > cpuMax)
						cpuMax = cpuUse;
					// Log Health Status every minute
					if((t3-t1) >= 60000)	//60s =1 min
					{
						// Update Time
						t1 = t3;
						// Display Health
						b.setLength(0);
						b.append("HealthMonitor: ");
						b.append("CPU=");
						b.append(cpuMax);		
						b.append(", KBTotal=");
						b.append(Runtime.getRuntime().totalMemory()/1024);
						b.append(", KBFree=");						
						b.append(Runtime.getRuntime().freeMemory()/1024);												
						UserMsg.debug(b.toString());
						// Reset maximum for the next period
						cpuMax = 0;
					}
                }
            }
            catch(Exception e)
            {
                UserMsg.debug("HealthMonitor Quit: "+e.getMessage());   
            }                                                              
        }
    }
}
