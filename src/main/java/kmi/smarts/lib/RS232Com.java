package kmi.smarts.lib;

import java.io.IOException;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * This class is intended for modules that initiate serial port based communications, one packet at
 * a time and then go back into wait mode for both actively outbound traffic and unsolicited reply
 * traffic.
 *<br>
 * This class is a wrapper around the RS232Base functions and in effect provides a conversation
 * mechanism to allow for communications when a device has multiple data values it serially sends.
 * <br>
 * The flow is as follows :
 *<ol>
 *<li> Listen for NOTIFY broadcasts.
 *<li> Format the broadcast and place the outbound message on a queue
 *<li> Open the serial port
 *<li> Hold the conversation for the first message on the queue
 *<li> Close the serial port
 *<li> On success remove the message, otherwise retry with a growing delay until retries run out
 *</ol>
 *
*/
public abstract class RS232Com extends RS232Base
	{
	/**
	 * Worker that sends the queued messages.
	 */
	protected Worker _worker = null;
	/**
	 * Queue of formatted messages waiting to be sent.
	 */
	protected Vector _inputQueue = new Vector();
	/**
	 * Synchronization object for input wakes.
	 */
	private Object _wakeupSync = new Object();
	/**
	 * Synchronization object for reply arrivals, this to allow us to
	 * consume replies when they arrive.
	 */
	private Object _replySync = new Object();
	/**
	 * Conversation retry count.
	 */
	private int _retryCount = 0;
	/**
	 * Initial conversation retry delay time in MS, doubled after each failed attempt.
	 */
	private int _retryDelayMS = 0;

	/**
	 * The maximum retry delay time in milliseconds.
	 */
	private int _maxDelayMS = 0;

	/**
	 * Set up and start stuff going.  We're at the starting gate...
	 */
	protected void onInit()
		{
		// The Worker constructor starts its thread, so threadLoopStartup may run before the
		// settings below are read.
		super.onInit();
		createWorker();
		_retryCount = getConfig().getInt("RetryCount", 10);
		_retryDelayMS = getConfig().getInt("RetryDelaySec", 10) * 1000;
		// Defaults in ms are 10 retries, a first delay of 10,000 ms, and a maximum of 14,400,000
		// ms (4 h).
		_maxDelayMS = getConfig().getInt("MaxDelaySec", 4 * 60 * 60) * 1000;
		// Anything still queued from before init is dropped.
		_inputQueue.removeAllElements();
		}
	/**
	* Create the default worker.  This can be done to customize the worker by using an inner class
	* hidden in the derived class.
	*/
	protected void createWorker()
		{
		_worker = new Worker(this);
		}
	// **********************************************************************************
	// Received data handling.
	// This methods are overloaded based on what we wish to do when we receive data.
	// **********************************************************************************

	/**
	* Handle data arrivals.
	* @param key Name that changed.
	* @param value New value it set.
	*/
	protected void onArrival(String key, SMARTSData value)
		{
		}
	/**
	* Handle broadcasts; NOTIFY broadcasts are formatted and queued for sending.
	* @param params Parameters that contain the broadcast values.
	*/
	protected void onBroadcast(Parameters params)
		{
		// Only an Argv0 equal to NOTIFY, in any letter case, is queued. A missing Argv0 reads as
		// "none" and is ignored.
		if (params.getValue("Argv0","none").equalsIgnoreCase("NOTIFY"))
			{
			// Messages are appended at the tail, while the worker only reads and removes index 0,
			// so the head stays the same during a conversation.
			_inputQueue.addElement(doMsgFormat(params));
			if (_worker != null) _worker.wakeup();
			}
		}
	/**
	* Accept RS232 serial data arrival.  This class merely notifies any waiters that data arrived.
	*/
	protected void onRS232Arrival()
		{
		notifyReply();
		}
	/**
	* Accepts RS232 modem connect event
	*/
	protected void onRS232RI()
		{
		}
	/**
	* Notify a reply waiter (notify of the _replySync object).
	*/
	private void notifyReply()
		{
		synchronized(_replySync) { _replySync.notify(); }
		}

	// **********************************************************************************
	// Validity check options.
	// **********************************************************************************

	/**
	* This method will wait until we receive any reply or the timeout has elapsed.  We wait this
	* way because of the non-specific data flow.
	* @param maxWaitMS Maximum wait time for any reply (in milliseconds).
	* @returns Boolean value if data arrived or the wait timed out.
	*/
	protected final boolean waitForReply(int maxWaitMS)
		{
		try {
			synchronized(_replySync)
				{
				// wait(0) waits without limit, and a negative value throws, which is logged. A
				// notify sent while nobody waits is lost, so the result comes from bytesAvailable
				// rather than from being woken.
				_replySync.wait(maxWaitMS);
				}
			}
		catch (Exception ex) { UserMsg.error(ex); }
		return bytesAvailable() > 0;
		}
	/**
	* This method will wait until we have received X bytes.
	* @param maxWaitMS Maximum wait time for any reply (in milliseconds).
	* @returns Boolean value if data arrived or the wait timed out.
	*/
	protected final boolean waitForReply(int maxWaitMS, int bytesNeeded)
		{
		try {
			long timeout = System.currentTimeMillis() + maxWaitMS;
			// Polls every 300 ms, so the wait can run up to about 300 ms past the deadline. A
			// maxWaitMS of 0 or less checks only once.
			while (bytesAvailable() < bytesNeeded && maxWaitMS > 0)
				{
				Misc.sleep(300);
				maxWaitMS = (int)(timeout-System.currentTimeMillis());
				}
			}
		catch (Exception ex) { UserMsg.error(ex); }
		return bytesAvailable() >= bytesNeeded;
		}

	// **********************************************************************************
	// Misc methods.
	// **********************************************************************************

	/**
	* Read replies until the (upper-cased) reply text contains syncStr or the timeout elapses.
	* @param syncStr String of characters the data must contain
	* @param timeoutMilliSeconds How long in milliseconds to wait for syncStr data
	* @param buffer A buffer for reading the arriving characters
	* @return If the syncValue was arrived before the communication timeout
	*/
	protected boolean replyContains(String syncStr, int timeoutMilliSeconds, byte [] buffer)
			throws IOException
		{
		int read;
		int needLength;
		int timeLeft;
		long maxTime = System.currentTimeMillis() + timeoutMilliSeconds;
		String replyStr = "";
		String compStr = "";
		while ( System.currentTimeMillis() < maxTime )
			{
			timeLeft = (int)(maxTime - System.currentTimeMillis());
			if ( timeLeft <= 0 )
				break; //outer loop will end
			// Waits for the bytes still missing, but at least 1. For "OK" with "O" already
			// received, it waits for 1 more byte.
			needLength = syncStr.length() - replyStr.length();
			//keep 1 byte length at least for loop
			if ( needLength < 1 )
				needLength = 1;
			if (!waitForReply( timeLeft, needLength ))
				break;
			if (bytesAvailable() > 0)
				{
				read = readRS232(buffer);
				replyStr += new String(buffer, 0, read);
				}
			// The upper-cased reply is compared with syncStr as given, so letters in syncStr must
			// be upper case to match.
			compStr = replyStr.toUpperCase();
			if ( compStr.indexOf(syncStr) != -1 )
				return true;
			}
		return false;
		}
	// **********************************************************************************
	// Inner classes.
	// **********************************************************************************

	/**
	 * The worker class, used to send queued messages to the device.
	 * Derived classes may change this class' operation depending on the needs of the serial device.
	 */
	protected static class Worker extends Thread
		{
		/**
		* Instance of the owner of this Worker.
		*/
		private final RS232Com owner;
		/**
		* Create a new worker.
		* @param me The parent object which is instantiating us.
		*/
		public Worker(RS232Com me)
			{
			owner = me;
			start();
			}
		/**
		* Thread.start() calls this method.
		*/
		public void run()
			{
			mainLoop();
			}
		/**
		* Force a wake.
		*/
		public void wakeup()
			{
			synchronized (owner._wakeupSync) { owner._wakeupSync.notify(); }
			}
		/**
		* Our worker thread loop.
		*/
		private void mainLoop()
			{
			// Put stuff here for the derived classes.
			owner.threadLoopStartup();
			// Go until we're done w/ the mission...
			while ( !owner.isQuit() )
				{
				// Wait until we have messages to process.
				while (!owner.isQuit() && owner._inputQueue.size() < 1) waitForWakeup();
				// Send the first message.
				int ttl = owner._retryCount;
				int thisDelay = owner._retryDelayMS;
				// With the defaults there are 11 attempts and 10 sleeps of 10, 20 ... 5120 s,
				// about 10,230 s in total, before giving up.
				while (!owner.isQuit() && !attemptConversation())
					{
					// The convo failed, try again if we've not expired the TTL.
					if (--ttl < 0)
						{
						// All attempts to talk to the device are exhausted.
						byte [] gaveUpOnThis = (byte[])owner._inputQueue.elementAt(0);
						// The head is removed before onGivingUp runs, so the handler gets a
						// message that is no longer queued.
						owner._inputQueue.removeElementAt(0);
						owner.onGivingUp(gaveUpOnThis);
						break;
						}
					// Not done yet, sleep for retry time interval.
					Misc.sleep(thisDelay);
					// Increase our delay (exponential backoff style)
					thisDelay *= 2;
					// Past the maximum the delay returns to the initial value rather than being
					// capped. With the defaults, 10,240 s doubles to 20,480 s, which is over
					// 14,400 s, so the next sleep is 10 s.
					if (thisDelay > owner._maxDelayMS) thisDelay = owner._retryDelayMS;
					}
				}
			}
		/**
		* Try the conversation w/ the serial device
		*/
		private boolean attemptConversation()
			{
			// Connect to the serial port, if we can't then try again later.
			while (!owner.isQuit() && !owner.beginRS232Session())
				{
				// Opening is retried without limit, 2 s apart, for as long as onSessionUnavailable
				// returns true.
				if (owner.onSessionUnavailable())
					Misc.sleep(2000);
				// Otherwise we're done with this attempt
				else
					{
					// Dropping the message counts as success, so no retries follow and onGivingUp
					// is not called.
					owner._inputQueue.removeElementAt(0);
					return true;
					}
				}
			if (owner.isQuit())
				return false;
			//send the command, parse the reply
			byte [] msg = (byte [])owner._inputQueue.elementAt(0);
			// doConversation runs with the port open and its lock held.
			boolean attemptWorked = owner.doConversation(msg);
			// Give the device some time to think about it.
			Misc.sleep(1000);
			// Done with this port (unlock it).
			owner.endRS232Session();
			// The message is removed only on success; after a failure it stays at the head for the
			// next retry.
			if (attemptWorked)
				owner._inputQueue.removeElementAt(0);
			return attemptWorked;
			}
		/**
		* Waits and idles 'til the worker can begin work again.
		*/
		private void waitForWakeup()
			{
			try
				{
				// Waits without a timeout. The queue is checked again under the lock wakeup takes,
				// so a message queued since the caller's check is not slept through. The caller
				// re-checks the queue size, so a wakeup with an empty queue just waits again.
				synchronized(owner._wakeupSync) { if (owner._inputQueue.size() < 1) owner._wakeupSync.wait(); }
				}
			catch (Exception ex) { UserMsg.error(ex); }
			}
		}

	// **********************************************************************************
	// Class interface methods that must be implemented in derived classes.
	// **********************************************************************************

	/**
	* This method will allow us to format an incoming broadcast appropriately for the device.
	* @param params Parameters that contain the broadcast values.
	* @returns A byte [] of data to be sent.
	*/
	protected abstract byte [] doMsgFormat(Parameters params);
	/**
	* Send an outbound message.
	* @returns If we were successful in this endeavor or not,
	* this allows for conversational handling of the method.
	*/
	protected abstract boolean doConversation(byte [] data);
	/**
	* Worker thread handler initialization.  This method allows a derived class to
	* perform any setup or initialization tasks needed to process inbound messages.
	*/
	protected abstract void threadLoopStartup();
	/**
	* Notification that we couldn't open a RS232 session.
	* The default action is to try again later.  A derived class may return false to give up
	* and remove the command element from the queue.
	* @returns TRUE to try to open the session again later (FALSE means give up).
	*/
	protected boolean onSessionUnavailable() { return true; }
	/**
	* Event called when the Worker class has retried the allowable amount
	* of times for an element and has given up trying to get the command out.
	* The default action by this base class method is to display a line in the logfile.
	*/
	protected void onGivingUp(byte [] givenUpOnThis)
		{
		// The message has already been removed from the queue when this runs.
		UserMsg.log(getName()+": Retries exhausted, giving up on conversation.");
		}
	}
