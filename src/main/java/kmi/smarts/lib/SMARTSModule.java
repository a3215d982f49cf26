package kmi.smarts.lib;

import java.util.Enumeration;

import kmi.tools.ConfigFile;
import kmi.tools.EventHandler;
import kmi.tools.EventMgr;
import kmi.tools.EventSubscribers;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/** Base class of all the Smarts Modules. */
public abstract class SMARTSModule {
	private static Parameters _hwCfg = new Parameters();
	private static Parameters _smartsCfg = new Parameters();
	private static Parameters _regCfg = new Parameters();
	private static ConfigFile _persistentCfg = new ConfigFile("." + Misc.FILESEP + "config" + Misc.FILESEP
																							+ "persistent.cfg");
	private static ConfigFile _transientCfg = new ConfigFile("." + Misc.FILESEP + "config" + Misc.FILESEP
																							+ "transient.cfg");
	// in case of an exception from the static initialization code we can
	// record that exception here and deliver it each time create(..) is
	// called, so no module can be created until the static initialization
	// code has loaded correctly.
	private static SMARTSException _staticInitException = null;
	private static boolean _quitAll = false;
	private static boolean _shutdownPending = false;
	private static int _nCreated = 0;
	private static int _nQuit = 0;
	private static int _nFinalized = 0;
	private Parameters _config = null;
	private EventHandler _aboutHandler = new OnAbout();
	private EventHandler _broadcastHandler = new OnBroadcast();
	private EventHandler _disableHandler = new OnDisable();
	private EventHandler _enableHandler = new OnEnable();
	private EventHandler _initHandler = new OnInit();
	private EventHandler _quitHandler = new OnQuit();
	private EventHandler _replyHandler = new OnReply();
	private EventHandler _setDebugMaskHandler = new OnSetDebugMask();
	private EventHandler _shutdownPendingHandler = new OnShutdownPending();
	private EventHandler _statusHandler = new OnStatus();
	private EventHandler _subscriptionHandler = new OnIncomingSubscription();
	private EventHandler _reconfigurationHandler = new OnReconfiguration();
	private EventSubscribers _outputSubscribers = null;
	private EventSubscribers _requestSubscribers = null;
	private PluginInterface _inputPluginInterface = null;
	private PluginInterface _outputPluginInterface = null;
	private String _about = null;
	private String _className = null;
	private String _name = null;
	private String _outputPubStr = null;
	private String _requestPubStr = null;
	private String[] _subscriptions = null;
	private boolean _configChanged = false;
	private boolean _enabled = false;
	private boolean _quit = false;
	private boolean _readyForShutdown = false;
	private int _debugMask = 0;
	private int _error = 0;
	private long _nArrivals = 0;

	static {
		staticInit();
	}

	private static void staticInit() {
		String path = "." + Misc.FILESEP + "config" + Misc.FILESEP;

		try {
			ConfigFile hwCfg = new ConfigFile(path + "hardware.cfg");
			ConfigFile smartsCfg = new ConfigFile(path + "smarts.cfg");
			hwCfg.read();
			smartsCfg.read();
			_hwCfg.load(hwCfg);
			_smartsCfg.load(smartsCfg);
		}
		catch (Exception e) {
			// Both files share one try block, so if hardware.cfg fails, smarts.cfg is never loaded
			// either.
			_staticInitException = new SMARTSException(e.toString());
		}

		try {
			// The files below are optional. A read failure leaves an empty Parameters or an unread
			// ConfigFile in place, and modules still get created.
			ConfigFile smartsRegCfg = new ConfigFile(path + "smartsregistration.cfg");
			smartsRegCfg.read();
			_regCfg.load(smartsRegCfg);
		}
		catch (Exception ee) {}

		try {
			// This replaces the ConfigFile built in the field initializer, with the same path,
			// before reading it.
			_persistentCfg = new ConfigFile(path + "persistent.cfg");
			_persistentCfg.read();
		}
		catch (Exception eee) {}
		try {
			_transientCfg = new ConfigFile(path + "transient.cfg");
			_transientCfg.read();
		}
		catch (Exception eeee) {}
	}

	/** Get number created. */
	public static int getNCreated() {
		return _nCreated;
	}

	/** Get number quit. */
	public static int getNQuit() {
		return _nQuit;
	}

	/** Get number finalized. */
	public static int getNFinalized() {
		return _nFinalized;
	}

	/** Signal all SMARTSModules to quit. */
	public static void quitAll() {
		_quitAll = true;
	}

	/** Sets global shutdown switch. */
	public static void setShutdownPending() {
		_shutdownPending = true;
	}

	/**
	 * @return The global shutdown switch. Used primarily by modules which
	 *         generate work to determine when it's appropriate to finish.
	 */
	public static boolean isShutdownPending() {
		return _shutdownPending;
	}

	/** Call this when ready to shutdown during a shutdown. */
	public void setReadyForShutdown() {
		_readyForShutdown = true;
	}

	/**
	 * Returns whether this module agrees to a shutdown. Returns true by
	 * default. Override in derived classes as required, e.g. to stall until
	 * the appropriate time to shutdown.
	 */
	public boolean isAgreeableToShutdown() {
		return true;
	}

	/**
	 *  Return true if module has signalled that it is ready for shutdown.
	 *  Base class checks its internal signal. Override to override.
	 */
	public boolean isReadyForShutdown() {
		return _readyForShutdown;
	}

	/** Return the name of this module subclass. */
	public String getClassName() {
		return _className;
	}

	/**
	 * Subclass should call from a constructor to initialize itself. Note that
	 * create should always be called or it won't be possible to do anything!
	 */
	public void create(String name, String[] subscriptions) throws SMARTSException {
		// create() runs only once. After _name is set, later calls do nothing, even with a
		// different name or subscription list.
		if (_name == null) {
			// A failure in loading hardware.cfg or smarts.cfg is rethrown from every create()
			// call, so no module can start. Failures in the registration, persistent or transient
			// files are ignored.
			if (_staticInitException != null) {
				throw _staticInitException;
			}

			_name = name;
			_subscriptions = subscriptions;
			// Output and request event names are built from the module name, e.g. "Rec1_Output".
			_outputPubStr = _name + "_Output";
			_requestPubStr = _name + "_Request";

			String className = getClass().getName();
			// This keeps the simple class name, e.g. "kmi.smarts.lib.Foo" gives "Foo". If the
			// class has no package, lastIndexOf returns -1 and the whole name is kept.
			_className = className.substring(className.lastIndexOf('.') + 1);

			// onCreate runs before any subscription is made. If it throws, the module receives no
			// events and _nCreated is not incremented.
			onCreate();

			EventMgr.Global.subscribe("Init", _initHandler);
			EventMgr.Global.subscribe("ModuleAbout", _aboutHandler);
			EventMgr.Global.subscribe("Broadcast", _broadcastHandler);
			EventMgr.Global.subscribe("ShutdownPending", _shutdownPendingHandler);
			EventMgr.Global.subscribe("ReconfigureRequest", _reconfigurationHandler);
			// Class-name events reach every instance of the same subclass. Name events reach only
			// this instance.
			EventMgr.Global.subscribe(_className + "_Enable", _enableHandler);
			EventMgr.Global.subscribe(_className + "_Disable", _disableHandler);
			EventMgr.Global.subscribe(_className + "_Status", _statusHandler);
			EventMgr.Global.subscribe(_name + "_Init", _initHandler);
			EventMgr.Global.subscribe(_name + "_SetDebugMask", _setDebugMaskHandler);
			EventMgr.Global.subscribe(_name + "_Enable", _enableHandler);
			EventMgr.Global.subscribe(_name + "_Disable", _disableHandler);
			EventMgr.Global.subscribe(_name + "_Reply", _replyHandler);
			EventMgr.Global.subscribe(_name + "_Status", _statusHandler);
			EventMgr.Global.subscribe(_name + "_Quit", _quitHandler);

			// subscriptions must not be null. An empty array means the module receives no data
			// events.
			for (int i = 0; i < _subscriptions.length; i++) {
				EventMgr.Global.subscribe(_subscriptions[i], _subscriptionHandler);
			}

			// cache subscriber objects for output and request
			_requestSubscribers = EventMgr.Global.getSubscribers(_name + "_Request");
			_outputSubscribers = EventMgr.Global.getSubscribers(_name + "_Output");

			_nCreated++;

			RuntimeParams.appendParam(getName() + ".Type", _className);

			// single-channel modules identify themselves on first arrival
			if (!isSingleChModule()) {
				idSelfToRTParams(null);
			}

			// This is the first getConfig() call, so it loads _config. setPersistentParam and
			// setTransientParam depend on _config being set here.
			createPluginLayouts();

			EventMgr.Global.publish(new NamedEvent("CreateCompleted", null, _name));
		}
	}

	/** Every SMARTSModule is initialized through this call. */
	public void init() {
		_initHandler.handle(null);
	}

	/** Every SMARTSModule receives this request on demand. */
	public String about() {
		if (_about == null) {
			// Built once and cached, so getCategory() is read only on the first call. Example:
			// "|#SMA|Name=Rec1|Cla=Foo|Cat=Filter|#/SMA|".
			_about = "|#SMA|Name=" + _name + "|Cla=" + _className + "|Cat=" + getCategory() + "|#/SMA|";
		}

		return _about;
	}

	/** Creates the input and output plugin layouts named in the configuration. */
	private void createPluginLayouts() {
		String inpLayout = getConfig().getValue("InputPluginLayout");

		// A missing value or "NONE" means no plugin. A construction error is logged, and the
		// module runs without that plugin.
		if (inpLayout != null && !inpLayout.equals("NONE")) {
			try {
				_inputPluginInterface = new PluginMgr(inpLayout + ".cfg");
			}
			catch (Exception e) {
				UserMsg.error(getName() + ": Input plugin layout error - " + e.getMessage());
			}
		}

		String outLayout = getConfig().getValue("OutputPluginLayout");

		if (outLayout != null && !outLayout.equals("NONE")) {
			try {
				_outputPluginInterface = new PluginMgr(outLayout + ".cfg");
			}
			catch (Exception e) {
				UserMsg.error(getName() + ": Output plugin layout error - " + e.getMessage());
			}
		}
	}

	// *****************************************************************************
	// I N T E R F A C E S   T O   S U B - C L A S S E S
	// *****************************************************************************

	/** Override to handle module creation. */
	protected void onCreate() throws SMARTSException {}

	/** Override to handle Init request. */
	protected void onInit() {}

	/** Override to handle enable request. */
	protected void onEnable() {}

	/** Override to handle disable request. */
	protected void onDisable() {}

	/** Override to handle quit request. */
	protected void onQuit() {}

	/** Override to handle broadcast request. */
	protected void onBroadcast(Parameters broadcast) {}

	/** Override to handle shutdown request. */
	protected void onShutdownPending() {}

	/** Override to handle reconfiguration request. */
	protected void onReconfiguration() {}

	/** @return # arrivals. */
	public long getNArrivals() {
		return _nArrivals;
	}

	/**
	 * Standard approach to adding oneself to RuntimeParameters. Override to
	 * change.
	 * @param qualifier An optional qualifier to include with identification.
	 */
	protected void idSelfToRTParams(String qualifier) {
		StringBuffer sb = new StringBuffer();

		// With a null qualifier, a module with category "Filter" is registered under the key
		// "System.Filter", with its name as the value.
		if (qualifier == null) qualifier = "System";

		sb.append(qualifier);
		sb.append('.');
		sb.append(getCategory());

		RuntimeParams.appendParam(sb.toString(), getName());
	}

	/**
	 * Override and return true if your module is a single channel module. This
	 * is a module that instantiates once per every input channel present in the
	 * RTParams.
	 */
	protected boolean isSingleChModule() {
		return false;
	}

	/**
	 * Called on the first data arrival. Default version automatically
	 * registers a single-channel module.
	 */
	protected void onFirstArrival(String type, SMARTSData data) {
		if (isSingleChModule()) {
			idSelfToRTParams(data.getUniqId());
		}
	}

	/** Override to handle generalized data arrival. */
	protected abstract void onArrival(String type, SMARTSData data);

	/** Override to handle a generalized data request. */
	protected void onRequest(String type, SMARTSData data) {
		UserMsg.debug(getName() + ": Unhandled request.");
	}

	/** Override to handle a request reply. */
	protected void onReply(SMARTSData data) {
		UserMsg.debug(getName() + ": Unhandled reply.");
	}

	/** Publishes a generalized output to all its subscribers. */
	protected void publishOutput(SMARTSData data) {
		// Output data with SPS 0 skips the output plugin.
		if (_outputPluginInterface != null && data.getSPS() != 0) {
			data = _outputPluginInterface.process(data);
		}

		if (_outputSubscribers != null) {
			NamedEvent ne = new NamedEvent(_outputPubStr, null, data);

			EventMgr.Global.publish(ne, _outputSubscribers);
		}
	}

	/**
	 * Uses the name of this module in creating request message, so there is no
	 * need for the potential requestor to provide his name in the request.
	 */
	protected void publishRequest(SMARTSData data) {
		data.setReplyTo(_name);
		NamedEvent ne = new NamedEvent(_requestPubStr, null, data);

		EventMgr.Global.publish(ne, _requestSubscribers);
	}

	/**
	 * A static version of the publish reply is available in order to save
	 * caching the subscribers of every module for use in handling requests from
	 * that module.
	 */
	public static void publishReply(String requestorName, SMARTSData data) {
		// The requestor's OnReply listens on "<name>_Reply", so requestor "Rec1" gets the event
		// "Rec1_Reply".
		NamedEvent ne = new NamedEvent(requestorName + "_Reply", null, data);

		EventMgr.Global.publish(ne);
	}

	/**
	 * Used to broadcast to all modules in queue. Pure static.
	 * @param data Data carrying the broadcast.
	 */
	public static void broadcast(Parameters data) {
		NamedEvent ne = new NamedEvent("Broadcast", null, data);

		EventMgr.Global.publish(ne);
	}

	/** Used to broadcast to all modules in a thread. Pure static. */
	public static void broadcastDetached(Parameters data) {
		// Returns at once. Every call starts a new thread, and the broadcast handlers run on that
		// thread.
		new Thread(new DTBroadcast(data), "DetachedBroadcast").start();
	}

	/** @return Name of this module. */
	public String getName() {
		return _name;
	}

	static void rereadSMARTSConfig() {
		try {
			ConfigFile smartsCfg = new ConfigFile("." + Misc.FILESEP + "config" + Misc.FILESEP + "smarts.cfg");
			smartsCfg.read();
			// This replaces the object rather than reloading it. References obtained earlier from
			// getSMARTSConfig() keep the old values.
			_smartsCfg = smartsCfg;
		}
		catch (Exception e) {
			UserMsg.error(e.getMessage());
		}
	}

	/**
	 * Re-read config files and sets config changed flag so it can be handled at
	 * the appropriate time of execution.
	 */
	synchronized void reconfig() {
		// The config object is replaced, not updated. Code holding the earlier getConfig() result
		// does not see the change.
		_config = readConfig();
		_configChanged = true;
	}

	/** Used to determine whether a configuration change has taken place. */
	public synchronized boolean isConfigChanged() {
		// Reading clears the flag, so only the first caller after a reconfig() sees true.
		boolean changed = _configChanged;
		_configChanged = false;

		return changed;
	}

	private Parameters readConfig() {
		Parameters params = new Parameters();

		try {
			// Later sources override earlier ones: first config/modules/<name>.cfg, then
			// persistent entries, then transient entries. Any exception, including a missing
			// module file, is logged and whatever was loaded up to that point is returned.
			ConfigFile config = new ConfigFile("." + Misc.FILESEP + "config" + Misc.FILESEP + "modules" + Misc.FILESEP + _name + ".cfg");
			config.read();
			params.load(config);

			String mySection = _name + ".";
			Enumeration enm = _persistentCfg.getTags();

			while (enm.hasMoreElements()) {
				String tag = (String)enm.nextElement();

				if (tag.startsWith(mySection)) {
					// The module prefix is stripped from the tag. For a module "Rec1", the
					// persistent tag "Rec1.Gain" becomes the key "Gain".
					params.setValue(tag.substring(mySection.length()), _persistentCfg.getValue(tag));
				}

			}

			enm = _transientCfg.getTags();

			while (enm.hasMoreElements()) {
				String tag = (String)enm.nextElement();

				if (tag.startsWith(mySection)) {
					params.setValue(tag.substring(mySection.length()), _transientCfg.getValue(tag));
				}

			}
		}

		catch (Exception e) {
			UserMsg.error(e.getMessage());
		}

		return params;
	}

	/**
	 * Returns latest information read from the module's configuration file.
	 * Includes persistent and transient values.
	 */
	protected Parameters getConfig() {
		if (_config == null) {
			_config = readConfig();
		}

		return _config;
	}

	/** Used to facilitate prints to standard output during debugging. */
	protected boolean isDebugMask(int mask) {
		return (_debugMask & mask) != 0;
	}

	/** Returns true if this module is enabled. */
	public boolean isEnabled() {
		return _enabled;
	}

	/** Returns true if this module is being told to quit. */
	protected boolean isQuit() {
		// True if this module was told to quit or if quitAll() was called.
		return _quit | _quitAll;
	}

	/** Returns true if everyone is being told to quit. */
	public static boolean isQuitAll() {
		return _quitAll;
	}

	/** Returns the module's error. */
	public synchronized int getError() {
		return _error;
	}

	/** Sets the module's error and logs it, if specified. */
	protected synchronized void setError(int error) {
		_error = error;

		// Integer.MIN_VALUE tests only the top bit of the mask, 0x80000000.
		if (isDebugMask(Integer.MIN_VALUE)) {
			UserMsg.debug("SMARTSModule " + _name + " setError " + _error);
		}
	}

	/** Return persistent configuration. */
	public static ConfigFile getPersistentConfig() {
		return _persistentCfg;
	}

	/** Return transient configuration. */
	public static ConfigFile getTransientConfig() {
		return _transientCfg;
	}

	/** Provide association of name and data with persistent config file. */
	public void setPersistentParam(String name, String data) {
		_persistentCfg.setValue(_name + "." + name, data);
		_config.setValue(name, data);
	}

	/** Provide association of name and data with transient config file. */
	public void setTransientParam(String name, String data) {
		_transientCfg.setValue(_name + "." + name, data);
		_config.setValue(name, data);
	}

	/** @return Parameters from the smarts.cfg config file. */
	public static Parameters getSMARTSConfig() {
		return _smartsCfg;
	}

	/** @return Parameters from the hardware.cfg config file. */
	public static Parameters getHardwareConfig() {
		return _hwCfg;
	}

	/** @return Parameters from the smartsregistration.cfg config file. */
	public static Parameters getRegistrationConfig() {
		return _regCfg;
	}

	/** Returns the status of this module. */
	private String status() {
		return toString();
	}

	// *****************************************************************************
	// P R O T E C T E D   U T I L I T Y   M E T H O D S
	// *****************************************************************************

	/** Synchronously set module to active or inactive. */
	protected synchronized void setEnabled(boolean b) {
		_enabled = b;
	}

	/** Synchronously get the debug mask used in diagnostics. */
	protected synchronized int getDebugMask() {
		return _debugMask;
	}

	/** Synchronously set the debug mask used in diagnostics. */
	protected synchronized void setDebugMask(int mask) {
		_debugMask = mask;
	}

	/** Synchronously return the number of live channels in RTParams. */
	protected synchronized int getLiveChannels() {
		// NChannels defaults to 1 and NOfflineChannels to 0. For example, 4 channels with 1
		// offline gives 3.
		return RuntimeParams.getParams().getInt("NChannels", 1) - Misc.atoi(RuntimeParams.getParam("NOfflineChannels", "0"));
	}

	/** Return categorization of this module. */
	public abstract String getCategory();

	/** Override and return true if this module requires registration. */
	public boolean requiresRegistration() {
		return false;
	}

	/** Unsubscribes a module that never quit and counts the finalization. */
	protected void finalize() throws Throwable {
		if (isDebugMask(Integer.MIN_VALUE)) {
			UserMsg.debug("Finalizing SMARTSModule " + _name);
		}

		// A module that quit has already unsubscribed in OnQuit, so this avoids unsubscribing
		// twice.
		if (!_quit) {
			unsubscribe();
		}

		_nFinalized++;
	}

	private void unsubscribe() {
		// nothing was subscribed if create() never ran
		if (_name != null) {
			// This must mirror the subscriptions made in create(). Any event added there must also
			// be removed here, or the handler stays registered.
			for (int i = 0; i < _subscriptions.length; i++) {
				EventMgr.Global.unsubscribe(_subscriptions[i], _subscriptionHandler);
			}

			EventMgr.Global.unsubscribe(_name + "_Init", _initHandler);
			EventMgr.Global.unsubscribe(_name + "_SetDebugMask", _setDebugMaskHandler);
			EventMgr.Global.unsubscribe(_name + "_Enable", _enableHandler);
			EventMgr.Global.unsubscribe(_name + "_Disable", _disableHandler);
			EventMgr.Global.unsubscribe(_name + "_Reply", _replyHandler);
			EventMgr.Global.unsubscribe(_name + "_Status", _statusHandler);
			EventMgr.Global.unsubscribe(_name + "_Quit", _quitHandler);
			EventMgr.Global.unsubscribe(_className + "_Enable", _enableHandler);
			EventMgr.Global.unsubscribe(_className + "_Disable", _disableHandler);
			EventMgr.Global.unsubscribe(_className + "_Status", _statusHandler);
			EventMgr.Global.unsubscribe("Broadcast", _broadcastHandler);
			EventMgr.Global.unsubscribe("ModuleAbout", _aboutHandler);
			EventMgr.Global.unsubscribe("Init", _initHandler);
			EventMgr.Global.unsubscribe("ShutdownPending", _shutdownPendingHandler);
			EventMgr.Global.unsubscribe("ReconfigureRequest", _reconfigurationHandler);
		}
	}

	private class OnReconfiguration implements EventHandler {
		public void handle(NamedEvent ne) {
			// Reconfiguration requests are ignored once the module has quit.
			if (!_quit) onReconfiguration();
		}

	}

	private class OnStatus implements EventHandler {
		public void handle(NamedEvent ne) {
			UserMsg.log(status());
		}

	}

	private class OnAbout implements EventHandler {
		public void handle(NamedEvent ne) {
			EventMgr.Global.publish(new NamedEvent("ModuleAboutCompleted", null, about()));
		}

	}

	private class OnBroadcast implements EventHandler {
		public void handle(NamedEvent ne) {
			onBroadcast((Parameters)ne.getData());
		}

	}

	private class OnReply implements EventHandler {
		public void handle(NamedEvent ne) {
			onReply((SMARTSData)ne.getData());
		}

	}

	private class OnIncomingSubscription implements EventHandler {
		public void handle(NamedEvent ne) {
			SMARTSData data = (SMARTSData)ne.getData();

			// Null data is still passed to onArrival, so onArrival must accept null. It is not
			// counted in _nArrivals and skips the input plugin.
			if (data == null) {
				System.err.println("Null data for event: " + ne.getName());
				onArrival(ne.getName(), data);
			}
			else if (data.isRequest()) {
				onRequest(ne.getName(), data);
			}
			else {
				// Only non-request data is counted. onFirstArrival sees the data before the input
				// plugin processes it.
				if (++_nArrivals == 1) {
					onFirstArrival(ne.getName(), data);
				}

				// Data with SPS 0 bypasses the plugin, the same as in publishOutput.
				if (_inputPluginInterface != null && data.getSPS() != 0) {
					data = _inputPluginInterface.process(data);
				}

				onArrival(ne.getName(), data);
			}
		}

	}

	private class OnInit implements EventHandler {
		public void handle(NamedEvent ne) {
			onInit();
		}

	}

	private class OnShutdownPending implements EventHandler {
		public void handle(NamedEvent ne) {
			if (!_quit) {
				onShutdownPending();
			}
		}

	}

	private class OnQuit implements EventHandler {
		public void handle(NamedEvent ne) {
			// A quit is handled once, and repeated quit events are ignored. _quit is set first so
			// the reconfiguration and shutdown handlers stop acting immediately.
			if (!_quit) {
				_quit = true;
				onQuit();
				unsubscribe();
				_outputSubscribers = null;
				_requestSubscribers = null;
				_nQuit++;
			}
		}

	}

	private class OnDisable implements EventHandler {
		public void handle(NamedEvent ne) {
			setEnabled(false);
			onDisable();
		}

	}

	private class OnEnable implements EventHandler {
		public void handle(NamedEvent ne) {
			setEnabled(true);
			onEnable();
		}

	}

	private class OnSetDebugMask implements EventHandler {
		public void handle(NamedEvent ne) {
			// The event data must be an Integer. A mask of 0 is applied without logging.
			int mask = ((Integer)ne.getData()).intValue();

			if (mask != 0) {
				UserMsg.debug(_name + " Debug Mask = 0x" + Misc.toHex(mask, 8));
			}

			setDebugMask(mask);
		}

	}
}
