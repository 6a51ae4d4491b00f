/*
 * Runs stored command sequences on behalf of the OSGi automation framework. A ServiceTracker waits
 * for both a SequenceStore and an EventAdmin; once both are present, init registers this object as
 * a command provider and event handler, and losing either one tears the registration down. Each
 * sequence is held in memory as a Sequence object, and nested runs are keyed as parent id + '&' +
 * child id. Every state change locks the top-level Sequence and uses wait/notifyAll on it, so
 * pause, resume and interrupt can reach a run that is sleeping or paused. Commands are executed
 * one by one through runNextCommand and exec, either on the calling thread or on a pool or a new
 * thread, and each state change is posted as an event on STATE_TOPIC.
 */
package com.zalnoren.mbs.impl.automation.command.sequence;

import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.InterruptableCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;
import com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore;
import com.zalnoren.mbs.service.automation.util.EventCreator;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Also acts as the Runnable for asynchronous runs, where the thread name carries the sequence id,
 * and as the tracker customizer for its own dependencies.
 */
public class SequenceConmmandProviderImpl implements
		SequenceCommandProvider, Runnable, ServiceTrackerCustomizer {

	private SequenceStore store;
	
	private ServiceRegistration sequenceReg; 

	/**
	 * Holds the flags from the last addSequence call; exec reads them to decide whether a failed
	 * command stops the run.
	 */
	private int params = 0;
	
	private BundleContext bc;

	/**
	 * Maps a sequence id to its Sequence. Keys are root ids such as "A" and nested-run ids such as
	 * "A&B". Created in init and set to null in deinit.
	 */
	private Hashtable sequences;
	
    private ServiceTracker storeTracker;
    
    /**
     * Guards init and deinit, so registration happens once per arrival of both dependencies.
     */
    private boolean inited = false;
    
	private Log log;
	
	/**
	 * Optional, so asynchronous runs fall back to a new Thread when no ThreadPoolManager is
	 * registered.
	 */
	private ThreadPoolManager tpoolMan;
	
	private ServiceReference tpoolManRef;
	
	private EventAdmin eventAdmin;
	
	private EventCreator eventCreator;
	
	/**
	 * Read once from the system property at class load, and it turns on debug logging to the
	 * console in the constructor.
	 */
	public static boolean DEBUG = Boolean.getBoolean("automation.sequence.debug");
	
	private static final String TOPIC = "com/zalnoren/mbs/automation/command/sequence";
	
	private static final String STATE_TOPIC = "com/zalnoren/mbs/automation/command/sequence/state";
	
	/**
	 * LDAP "or" filter that matches services registered under either the EventAdmin or the
	 * SequenceStore class name, so a single tracker watches both dependencies.
	 */
	private static final String FILTER = "(|(objectClass=" + (SequenceConmmandProviderImpl.eventAdminClass == null ? (SequenceConmmandProviderImpl.eventAdminClass = SequenceConmmandProviderImpl.classForName("org.osgi.service.event.EventAdmin")) : SequenceConmmandProviderImpl.eventAdminClass).getName() + ")" + '(' +
	Constants.OBJECTCLASS + '=' + (SequenceConmmandProviderImpl.sequenceStoreClass == null ? (SequenceConmmandProviderImpl.sequenceStoreClass = SequenceConmmandProviderImpl.classForName("com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore")) : SequenceConmmandProviderImpl.sequenceStoreClass).getName() + ')' + ')';
	/**
	 * Lazily filled Class caches used throughout to obtain class names through classForName; a
	 * lookup failure surfaces as NoClassDefFoundError.
	 */
	static Class eventAdminClass;
	static Class sequenceStoreClass;
	static Class threadPoolManagerClass;
	static Class commandProviderClass;
	static Class sequenceCommandProviderClass;
	static Class eventHandlerClass;

	/**
	 * Opening the tracker may call addingService at once for services already registered, so this
	 * constructor may end with the provider fully initialized.
	 */
	public SequenceConmmandProviderImpl(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
		if (DEBUG) {
			log.setDebug(true);
			log.setPrintOnConsole(true);
		}
		try {
			// The pooled EventCreator is loaded by reflection; if it fails to load or instantiate
			// for any reason, the plain EventCreator is used instead.
			eventCreator = (EventCreator) Class.forName("com.zalnoren.mbs.service.automation.util.EventCreatorPooled").newInstance();
		}
		catch (Throwable t) {
			t.printStackTrace();
			eventCreator = new EventCreator();
		}
		try {
			storeTracker = new ServiceTracker(bc, 
					bc.createFilter(FILTER), this);
			storeTracker.open();
		} catch (InvalidSyntaxException e) {
			// never thrown
			e.printStackTrace();
		}
	}

	/**
	 * Deinit runs before the tracker is closed so that running sequences are interrupted while the
	 * store and EventAdmin are still referenced.
	 */
	public void release() {
		deinit();
		storeTracker.close();
		log = null;
		eventCreator = null;
	}

	/**
	 * Does nothing until both the store and EventAdmin have been tracked. The thread pool is
	 * looked up only once, here, so a pool registered later is not used until the next init.
	 */
	private void init() {
		if (!inited && store != null && eventAdmin != null) {
			sequences = new Hashtable();
			tpoolManRef = bc.getServiceReference((threadPoolManagerClass == null ? (threadPoolManagerClass = SequenceConmmandProviderImpl.classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName());
			if (tpoolManRef != null)
				tpoolMan = 
					(ThreadPoolManager) bc.getService(tpoolManRef);
			Dictionary props = new Hashtable(3);
			props.put("command_type", "sequence");
			// Subscribes to the command topic, to receive run/pause/resume/interrupt requests, and
			// to the store topic, to receive add/remove notifications; handleEvent tells the two
			// apart.
			props.put("event.topics", new String[] {TOPIC, "com/zalnoren/mbs/automation/sequence/store"});
			sequenceReg = bc.registerService(new String[] {(commandProviderClass == null ? (commandProviderClass = SequenceConmmandProviderImpl.classForName("com.zalnoren.mbs.service.automation.command.CommandProvider")) : commandProviderClass).getName(), (sequenceCommandProviderClass == null ? (sequenceCommandProviderClass = SequenceConmmandProviderImpl.classForName("com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider")) : sequenceCommandProviderClass).getName(), (eventHandlerClass == null ? (eventHandlerClass = SequenceConmmandProviderImpl.classForName("org.osgi.service.event.EventHandler")) : eventHandlerClass).getName()},
					this,
					props);
			inited = true;
		}
	}
	
	/**
	 * Interrupts every known sequence before clearing the map. Exceptions from single interrupts
	 * are printed and skipped so that the rest still get interrupted and the service is still
	 * unregistered.
	 */
	private void deinit() {
		if (inited) {
			Enumeration e = sequences.keys();
			while (e.hasMoreElements()) {
				String sId = (String) e.nextElement();
				try {
					interrupt(sId);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			sequences.clear();
			sequences = null;
			sequenceReg.unregister();
			inited = false;
			if (tpoolManRef != null)
				bc.ungetService(tpoolManRef);
		}
	}

	public String[] listCommandIDs() {
		return store.list();
	}

	public void runCommand(String sequenceId)
			throws Exception {
		runCommand(sequenceId, false);
	}
	
	/**
	 * Only states 0 and 2 may start. With synch true the commands run on the caller's thread while
	 * it holds the top sequence's lock; otherwise a worker named after the id calls run, which
	 * then waits for this lock to be released.
	 */
	public void runCommand(String sequenceId, boolean synch) throws Exception {
		Sequence si = getSequenceObj(sequenceId);
		
		Sequence topSi = getTopSequence(si);
		
		// Locking the top-level sequence serializes this start with pause, resume, interrupt and
		// any worker already running in the same sequence tree.
		synchronized(topSi) {
		
			// only NOT_STARTED (0) or INTERUPTED (2) sequences can be started
			if (si.getState() != 0 && si.getState() != 2)
				throw new IllegalStateException("The sequence '"
						+ sequenceId + "' is in state " + getStateName(si.getState()) + " and can't be started!");

			// An interrupted sequence is reset and set back to 0 directly, without posting a state
			// event, so that it starts from its first command again.
			if (si.getState() == 2) {
				si.reset();
				si.setState(0);
			}
			if (synch) {
				if (DEBUG)
					log.debug("[SEQUENCE][runSynch] seqId=" + si.getId(), null);
				runNextCommand(si);
			}
			else {
				if (DEBUG)
					log.debug("[SEQUENCE][run] seqId=" + si.getId(), null);
				if (tpoolMan != null)
					tpoolMan.execute(this, sequenceId);
				else {
					Thread t = new Thread(this, sequenceId);
					t.start();
				}
			}
		}
	}
	
	public void quickRun(String sequenceId) throws Exception {
		quickRun(sequenceId, false);
	}
	
	/**
	 * Same start rules as runCommand, but the sequence is marked quick-run, so exec skips every
	 * delay, and nested sequences it starts are also started as quick runs.
	 */
	public void quickRun(String sequenceId, boolean synch) throws Exception {
		Sequence si = getSequenceObj(sequenceId);
		
		Sequence topSi = getTopSequence(si);
		
		synchronized(topSi) {
		
			if (si.getState() != 0 && si.getState() != 2)
				throw new IllegalStateException("The sequence '"
						+ sequenceId + "' is in state " + getStateName(si.getState()) + " and can't be started!");
			
			if (si.getState() == 2) {
				si.reset();
				si.setState(0);
			}
			// Unlike runCommand, the RUNNING state is posted here, before the worker starts;
			// runNextCommand's later setState(si, 1) then posts nothing because the state is
			// unchanged.
			setState(si, 1);
			
			si.setQuickRun(true);
			
			if (synch) {
				if (DEBUG)
					log.debug("[SEQUENCE][quickRunSynch] seqId=" + si.getId(), null);
				runNextCommand(si);
			}
			else {
				if (DEBUG)
					log.debug("[SEQUENCE][quickRun] seqId=" + si.getId(), null);
				if (tpoolMan != null)
					tpoolMan.execute(this, sequenceId);
				else {
					Thread t = new Thread(this, sequenceId);
					t.start();
				}
			}
		}
	}

	/**
	 * Moves to the next command and executes it. exec calls back into this method after each
	 * command, so a whole sequence runs as one recursive chain on a single thread. The caller must
	 * hold the top sequence's monitor, because wait is called on it.
	 */
	private void runNextCommand(Sequence si) throws Exception {
		String sequenceId = si.getId();
		CommandInfo[] commands = getCommands(sequenceId);
		// The index is advanced before the pause check, so a run that resumes continues from the
		// command just selected.
		si.nextCommand();
		// wait while PAUSED
		while (si.getState() == 3) {
			getTopSequence(si).wait();
		}
		if (si.getState() == 2){
			System.out.println("[runNextCommand] INTERRUPTED");
			return;
		}
		int siCmdIdx = si.getCurCommnadIdx();
		// Index past the end means all commands are done. In that case, if the sequence is still
		// RUNNING it is reported as NOT_STARTED and reset, so it can be run again.
		if (siCmdIdx < commands.length) {
			setState(si, 1);
			try {
				if (si.getState() == 1)
					exec(si);
			} catch (Exception e) {
				log.error("[SEQUENCE][runNextCommand]  cmdInfo=" + si.getCommandInfo() + " is not executed ", e);
				interrupt(si.getId());
			}
		} else {
			if (si.getState() == 1) { // the last command is
										// executed
				setState(si, 0);
				String id = sequenceId;
				// Nested-run ids contain '&', for example "A&B"; these entries stay in the map
				// after finishing and are reused by exec on the next run.
				if (id.indexOf('&') != -1) { // a child sequence is finished
					si.reset();
					if (DEBUG){
						log.debug("[SEQUENCE][finish] seqId=" + si.getId(), null);
						log.debug("[SEQUENCE][remove subSeq] seqId=" + si.getId(), null);
					}
				} else { //this is a root sequence
					si.reset();
					if (DEBUG)
						log.debug("[SEQUENCE][finish] seqId=" + sequenceId, null);
				}
			}
		}
	}
	
	/**
	 * Only a Boolean argument starts a run, with its value used as the synch flag; any other value
	 * does nothing.
	 */
	public void runCommand(String sequenceId, Object params)
			throws Exception {
		if (params instanceof Boolean)
			runCommand(sequenceId, ((Boolean) params).booleanValue());
	}

	/**
	 * The store is updated before the in-memory map, so if the store throws, no Sequence object is
	 * created.
	 */
	public void addSequence(String sequenceId, int params)
			throws IllegalArgumentException {
		Object o = sequences.get(sequenceId);
		if (o != null)
			throw new IllegalArgumentException("The sequence '" + sequenceId
					+ "' alredy exist!");
		this.params = params;
		if (DEBUG)
			log.debug("[SEQUENCE][create sequence] seqId=" + sequenceId, null);
		store.addSequence(sequenceId, params);
		Sequence si = new Sequence(sequenceId);
		sequences.put(sequenceId, si);
	}

	public void addCommand(String sequenceId, String commandType,
			String commandId, long delay) {
		Sequence si = getSequenceObj(sequenceId);
		// Setting -1 clears the cached total that getExecutionTime stores, because the command
		// list is about to change.
		si.executionTime = -1;
		if (DEBUG)
			log
					.debug("[SEQUENCE][add command] seqId=" + sequenceId + ", cmdType="
							+ commandType + ", commandId=" + commandId, null);
		store.addCommand(sequenceId, commandType, commandId, delay);
		si.setCommands(getSequenceInfo(sequenceId).getCommands());
	}

	/**
	 * A nested-run id is resolved to its defining sequence by the part after the last '&': "A&B&C"
	 * looks up "C". Commands are loaded from the store on first use and cached in that Sequence.
	 */
	private CommandInfo[] getCommands(String seqId) {
		String sequenceId = seqId;
		int i;
		if ((i = sequenceId.lastIndexOf('&')) != -1) {
			sequenceId = sequenceId.substring(i+1).trim();
		}
		Sequence si = (Sequence) sequences.get(sequenceId);
		if (si == null)
			throw new IllegalStateException("Try to get commands of sequence " + seqId
					+ ", but the sequence " + sequenceId + " is not available!");
		CommandInfo[] commands = si.getCommands();
		if (commands == null) {
			commands = getSequenceInfo(sequenceId).getCommands();
			si.setCommands(commands);
		}
		return si.getCommands();
	}

	public int getParams(String sequenceId) {
		// TODO: implement this method !!!
		return 0;
	}

	public void insertCommand(String sequenceID, int index, String commandType,
			String commandID, long delay) {
		// TODO: implement this method !!!
	}

	public void removeCommand(String sequenceID, String commandType,
			String commandID) {
		// TODO: implement this method !!!
	}

	/**
	 * Supports removing the sequence with all its nested sequences from JVM.
	 * The argument can be the sequence Id or sequence Id ends with "*" which
	 * means to remove from JVM all sequences whose Id starts with the given prefix.
	 * @see com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider#remove(java.lang.String)
	 */
	public void remove(String sequenceId) {
		// With a trailing "*", for example "room*", every id starting with "room", including
		// nested-run ids, is removed; otherwise only the exact id and its children are removed.
		if (sequenceId.endsWith("*")) {
			String seqPrefix = sequenceId.substring(0, sequenceId.length() - 1);
			Enumeration e = sequences.keys();
			while (e.hasMoreElements()) {
				String seqId = (String) e.nextElement();
				if (seqId.startsWith(seqPrefix)) {
					removeSequence(seqId);
				}
			}
		} else {
			removeSequence(sequenceId);
		}
	}

	/**
	 * Children, that is, ids starting with sequenceId + '&', are removed first and recursively, so
	 * "A&B&C" goes before "A&B", which goes before "A".
	 */
	private void removeSequence(String sequenceId) {
		Sequence si = (Sequence) sequences.get(sequenceId);
		
		String prefix = sequenceId + '&';
		Enumeration e = sequences.keys();
		while (e.hasMoreElements()) {
			String seq = (String) e.nextElement();
			if (seq.startsWith(prefix)) {
				removeSequence(seq);
			}
		}
		
		// A RUNNING or PAUSED sequence is interrupted before it is dropped, so its worker leaves
		// its wait and stops.
		if (si != null) {
			int state = si.getState();
			// RUNNING or PAUSED
			if (state == 1 || state == 3) {
				try {
					interrupt(sequenceId);
				} catch (Exception ex) {
					log.error("Can not interrupt sequenceId="+sequenceId, ex);
				}
			}
			
			sequences.remove(sequenceId);
		}
		// The store removal runs even when the id was not in the map.
		store.remove(sequenceId);
		if (DEBUG)
			log.debug("[SEQUENCE][remove] seqId=" + sequenceId, null);
	}

	/**
	 * Returns -1 for an id with no Sequence object, because the lookup's IllegalArgumentException
	 * is swallowed.
	 */
	public int getState(String sequenceId) {
		Sequence si = null;
		try {
			si = getSequenceObj(sequenceId);
		} catch (RuntimeException e) {};
		if (si == null) {// the sequence is not active
			return -1;
		}
		
		Sequence topSi = getTopSequence(si);
		
		int state;
		synchronized(topSi) {
			state = si != null ? si.getState() : -1;
		}
		
		return state;
	}

	/**
	 * Sums the time left for the current command and all later ones, under the top sequence's
	 * lock. Example: current delay 5000 ms, started 2000 ms ago while RUNNING, gives 3000 plus the
	 * current command's execution time, plus delay + execution time for each remaining command.
	 */
	public long getRemainingTime(String sequenceId) {
		Sequence sequence = getSequenceObj(sequenceId);
		
		Sequence topSequence = getTopSequence(sequence);
		
		synchronized (topSequence) {
			long remainingTime = 0;
	
			// -1 means no command has been selected yet; the loop below then counts from index 0.
			int idx = sequence.getCurCommnadIdx();
	
			if (idx != -1) {
				CommandInfo commandInfo = sequence.getCommandInfo();
				// exec sets the start time when a delay begins and -1 once the delay has passed
				// and the command is being executed, so this branch covers a command still in its
				// delay.
				if (sequence.getStartTime() != -1) {
					long timeTopass = 0;
	
					// When not RUNNING, for example PAUSED, the full delay is counted instead of
					// the time left.
					if (sequence.getState() == 1
							&& sequence.getStartTime() > 0) {
						timeTopass = sequence.getDelay()
								- (System.currentTimeMillis() - sequence
										.getStartTime());
						if (timeTopass < 0) {
							timeTopass = 0;
						}
					} else {
						timeTopass += sequence.getDelay();
					}
					remainingTime = remainingTime
							+ timeTopass
							+ getExecutionTime(commandInfo.getType(), commandInfo
									.getId());
				} else {
					// the current command may be a nested sequence
					if (commandInfo != null) {
						// The command is already executing. For a nested sequence whose run entry
						// exists, its own remaining time is added recursively; other executing
						// commands add nothing.
						String cmdType = commandInfo.getType();
						if ("sequence"
								.equalsIgnoreCase(cmdType)) {
							if (sequences.get(sequenceId + '&' +
									commandInfo.getId()) != null) {
								remainingTime += getRemainingTime(sequenceId + '&' +
										commandInfo.getId());
							}
						}
					}
				}
			}
			// For a nested-run id this returns the child sequence's commands, through the
			// last-segment lookup in getCommands.
			CommandInfo[] commands = getCommands(sequenceId);
	
			while (++idx < commands.length) {
				CommandInfo command = commands[idx];
				remainingTime = remainingTime + command.getDelay()
						+ getExecutionTime(command.getType(), command.getId());
			}
	
			return remainingTime;
		}
	}

	/**
	 * Store events carry comma-separated "add" and "remove" id lists. All other events carry a
	 * command id whose suffix selects the action.
	 */
	public void handleEvent(Event event) {
		if (event.getTopic().equals("com/zalnoren/mbs/automation/sequence/store")) {
			String addSeq = (String) event.getProperty("add");
			String delSeq = (String) event.getProperty("remove");
			if (DEBUG)
				log.debug("[SequenceProvider][SequenceStore is changed]" 
						+ " TOPIC=" + event.getTopic()
						+ "\n\tadd=" + addSeq
						+ "\n\tremove=" + delSeq, null);
			// Removals are processed before additions, so an id listed in both is re-created
			// fresh; additions use flags 0.
			if (delSeq != null) {
				StringTokenizer st = new StringTokenizer(delSeq, ",");
				while (st.hasMoreTokens()) {
					String sequenceId = st.nextToken().trim();
					remove(sequenceId);
				}
			}
			if (addSeq != null) {
				StringTokenizer st = new StringTokenizer(addSeq, ",");
				while (st.hasMoreTokens()) {
					String sequenceId = st.nextToken().trim();
					addSequence(sequenceId, 0);
				}
			}
		}
		else {
			// The suffix and one separator character before it are stripped. For example,
			// "A.pause" has length 7, and 7 - (5 + 1) = 1 gives "A". An id without a known suffix
			// is run as is.
			String sequenceId = (String) event
					.getProperty("command_id");
			if (DEBUG)
				log.debug("[SEQUENCE][receive event] event=" + event ,null);
			try {
				int cmdIdLenght = sequenceId.length();
				// "quickrun" must be tested before "run", because every id ending in "quickrun"
				// also ends in "run".
				if (sequenceId.endsWith("quickrun")) {
					quickRun(sequenceId.substring(0, cmdIdLenght
							- ("quickrun".length() + 1)));
				} else if (sequenceId.endsWith("run")) {
					runCommand(sequenceId.substring(0, cmdIdLenght
							- ("run".length() + 1)));
				} else if (sequenceId
						.endsWith("interrupt")) {
					interrupt(sequenceId.substring(0, cmdIdLenght
							- ("interrupt".length() + 1)));
				} else if (sequenceId
						.endsWith("pause")) {
					pause(sequenceId.substring(0, cmdIdLenght
							- ("pause".length() + 1)));
				} else if (sequenceId
						.endsWith("resume")) {
					resume(sequenceId.substring(0, cmdIdLenght
							- ("resume".length() + 1)));
				} else {
					runCommand(sequenceId);
				}
			} catch (Exception e) {
				log.error("The command " + sequenceId + " can not be executed!" ,e);
			}
		}
	}

	/**
	 * Interrupting any id stops its whole tree: a nested id such as "A&B" is redirected to its
	 * root "A", whose interruptTop then walks down to the active child.
	 */
	public void interrupt(String sequenceId) throws Exception {
		Sequence si = getSequenceObj(sequenceId);
		
		Sequence topSi = getTopSequence(si);
		
		synchronized (topSi) {
			String topSeq = sequenceId;
			int i;
			// The nested call locks the same top sequence again, which Java allows because
			// monitors are re-entrant.
			if ((i = sequenceId.indexOf('&')) != -1) {
				topSeq = sequenceId.substring(0,i);
				interrupt(topSeq);
			}
			else {
				si = getSequenceObj(topSeq);
				interruptTop(si);
			}
			
			topSi.notifyAll();
		}
	}
	
	/**
	 * Goes depth-first through the active nested runs (id + '&' + current command id), so the
	 * deepest child is marked INTERUPTED first, and each level posts a state event.
	 */
	private void interruptTop(Sequence si) throws Exception {
		CommandInfo ci = si.getCommandInfo();
		if (ci != null){
			String command = ci.getId();
			String subCommand = si.getId() + '&' + command;
			Sequence subSeq = (Sequence) sequences.get(subCommand);
			if (subSeq != null) {
				interruptTop(subSeq);
			}
		}
		setState(si, 2);		
		si.interrupt();
	}

	/**
	 * Only a RUNNING sequence can be paused. After marking it PAUSED, the pause is passed on to
	 * the provider handling the current command if that provider is interruptable and reports the
	 * command as running (state 1).
	 */
	public void pause(String sequenceId) throws Exception {
		Sequence si = getSequenceObj(sequenceId);
		
		Sequence topSi = getTopSequence(si);
		
		synchronized(topSi) {
		
			switch (si.getState()) {
				case 0:
				case 2:
				case 3:
					throw new IllegalStateException("The sequence '"
							+ sequenceId + "' is in state " + 
							getStateName(si.getState()) + " and can't be paused!");
				case 1:
					si.pause();
					setState(si, 3);
					if (DEBUG)
						log.debug("[SEQUENCE][pause] seqId=" + sequenceId, null);
					// Sequence providers know the nested run under the id parent + '&' + child, so
					// that is the id given to them; other providers get the bare command id.
					CommandInfo ci = si.getCommandInfo();
					ServiceReference[] refs = bc.getServiceReferences((commandProviderClass == null ? (commandProviderClass = SequenceConmmandProviderImpl.classForName("com.zalnoren.mbs.service.automation.command.CommandProvider")) : commandProviderClass).getName(),
							"(command_type=" + ci.getType() + ')');
					for (int i = 0; i < refs.length; i++) {
						Object o = bc.getService(refs[i]);
						if (o instanceof InterruptableCommandProvider){
							InterruptableCommandProvider icp = (InterruptableCommandProvider) o;
							try {
								String command = ci.getId();
								if (icp instanceof SequenceCommandProvider)
									command = sequenceId + '&' + command;
								int state = icp.getState(command);
								if (state == 1){
									icp.pause(command);
								}
							} catch (Exception e) {
								log.error("Can't pause command " + ci, e);
							}
						}
						bc.ungetService(refs[i]);
					}
					break;
			}
		}
	}

	/**
	 * Only a PAUSED sequence can be resumed; the resume is passed to the current command's
	 * provider when it reports state 3, with the same id rules as pause.
	 */
	public void resume(String sequenceId) throws Exception {
		Sequence si = getSequenceObj(sequenceId);
		
		Sequence topSi = getTopSequence(si);
		
		synchronized(topSi) {
		
			switch (si.getState()) {
				case 0:
				case 1:
				case 2:
					throw new IllegalStateException("The sequence '"
							+ sequenceId + "' is in state " +
							getStateName(si.getState()) + " and can't be paused!");
				case 3:
						si.resume();
						setState(si, 1);
						if (DEBUG)
							log.debug("[SEQUENCE][resume] seqId=" + sequenceId, null);
						
						CommandInfo ci = si.getCommandInfo();
						ServiceReference[] refs = bc.getServiceReferences((commandProviderClass == null ? (commandProviderClass = SequenceConmmandProviderImpl.classForName("com.zalnoren.mbs.service.automation.command.CommandProvider")) : commandProviderClass).getName(),
								"(command_type=" + ci.getType() + ')');
						for (int i = 0; i < refs.length; i++) {
							Object obj = bc.getService(refs[i]);
							if (obj instanceof InterruptableCommandProvider){
								InterruptableCommandProvider icp = (InterruptableCommandProvider) obj;
								try {
									String command = ci.getId();
									if (icp instanceof SequenceCommandProvider)
										command = sequenceId + '&' + command;
									int state = icp.getState(command);
									if (state == 3){
										icp.resume(command);
									}
								} catch (Exception e) {
									log.error("Can't resume command " + ci, e);
								}
							}
							bc.ungetService(refs[i]);
						}
						
						break;
			}
			
			// Wakes both the PAUSED wait in runNextCommand and the timed wait in sleep, each of
			// which then checks the state again.
			topSi.notifyAll();
		}
	}

	/**
	 * Waits out the command's delay, unless this is a quick run, then dispatches the command to
	 * every CommandProvider registered for its type, and finally continues with the next command.
	 * A failure is rethrown unless flag bit 0 is set.
	 */
	private void exec(Sequence si) throws Exception {
		CommandInfo ci = si.getCommandInfo();
		si.setStartTime(System.currentTimeMillis());
		long delay = si.getDelay();
		// sleep releases the top sequence's monitor while it waits, so pause or interrupt can
		// change the state during the delay; the check below then skips the command.
		if (!si.isQuickRun() && delay > 0) {
			if (DEBUG)
				log.debug("[SEQUENCE][sleep] seqId=" + si.getId() + ", delay=" + delay, null);
			sleep(si);
		}

		if (si.getState() != 1) {
			if (DEBUG) {
				log
						.debug(
								"[SEQUENCE][execute]  cmdInfo=" + ci + " is not executed because seqId=" + si.getId() + " is not in RUNNING state", null);
			}
			return;
		}

		try {

			ServiceReference[] refs = bc.getServiceReferences((commandProviderClass == null ? (commandProviderClass = SequenceConmmandProviderImpl.classForName("com.zalnoren.mbs.service.automation.command.CommandProvider")) : commandProviderClass).getName(),
					"(command_type=" + ci.getType()
							+ ')');
			if (refs == null) {
				throw new Exception("The command provider of type: "
						+ ci.getType() + " doesn't exist!");
			}
			// -1 marks the delay as over, which getRemainingTime reads as "command executing".
			si.setStartTime(-1);
			for (int i = 0; i < refs.length; i++) {
				CommandProvider cp = (CommandProvider) bc.getService(refs[i]);

				if (si.getState() == 1) {
					if (cp instanceof SequenceCommandProvider) {
						String sequenceId = si.getId();
						// Refuses to start a sequence that is already part of this run's id chain.
						// For example, run "A&B" with command "A" matches startsWith("A&"), and
						// command "B" matches endsWith("&B"); either would recurse forever.
						String cmdId = ci.getId();
						// check to avoid for COMMAND that equals its sequenceId and/or
						// its parents
						if (sequenceId.startsWith(cmdId + '&')
								|| sequenceId.endsWith('&' + cmdId)
								|| sequenceId.equals(cmdId)
								|| sequenceId.indexOf('&' + cmdId + '&') != -1) {
							throw new IllegalStateException("The sequence "
									+ sequenceId + " try to start the sequence " + 
									cmdId + " again. This will crate an ifinite loop.");
						}
						// The nested run is created once with the child's commands from the store
						// and then reused, so its state and index are kept in the map across runs.
						String subSeqId = sequenceId + '&' + cmdId;
						Object o = sequences.get(subSeqId);
						if (o == null) {
							o = new Sequence(subSeqId);
							Sequence subSeqObj = (Sequence) o;
							subSeqObj.setCommands(getSequenceInfo(cmdId).getCommands());
							sequences.put(subSeqId, o);
						}
						if (DEBUG)
							log.debug("[SEQUENCE][create subSeqRef] seqId=" + subSeqId, null);
	
						if (si.getState() == 1) {
							if (DEBUG)
								log.debug("[SEQUENCE][execute] seqId=" + si.getId()
										+ ", cmdInfo=" + ci, null);
	
							if (si.isQuickRun())
								quickRun(subSeqId, true);
							else
								runCommand(subSeqId, Boolean.TRUE);
						} else {
							if (DEBUG)
								log.debug("[SEQUENCE][execute]  cmdInfo=" + ci + " is not executed because seqId=" + si.getId() + " is not in RUNNING state", null);
						}
					} else {
						if (DEBUG)
							log.debug("[SEQUENCE][execute] seqId=" + si.getId()
									+ ", cmdInfo=" + ci, null);
						// Plain providers receive the top sequence as a monitor in the parameter
						// array, so they can coordinate with this tree's lock.
						Object monitor = getTopSequence(si);
						cp.runCommand(ci.getId(), new Object[] {monitor});
					}
				}
				else {
					if (DEBUG) {
						log.debug("[SEQUENCE][execute]  cmdInfo=" + ci + " is not executed because seqId=" + si.getId() + " is not in RUNNING state", null);
					}
				}
				bc.ungetService(refs[i]);
			}
			// PAUSED is included so that runNextCommand can advance the index and then wait for
			// resume; an interrupted sequence stops here.
			if (si.getState() == 1 || si.getState() == 3) {
				runNextCommand(si);
			}
		} catch (Exception e) {
			log.error("The command " + si.getCommandInfo() + " is not executed!" , e);
			// bit 0 of params: continue with the next command on failure
			if ((params & 1) == 0) {
				throw e;
			}
			si.setStartTime(-1);
			if (si.getState() == 1)
				runNextCommand(si);
		}
	}

	/**
	 * Waits for the current delay on the top sequence's monitor, so the lock is released during
	 * the delay. Pause, a changed delay or the isResumed flag restart the wait with the latest
	 * delay; an interrupt ends it.
	 */
	public void sleep(Sequence si) {
		Sequence topSi = getTopSequence(si);
		
		synchronized(topSi) {
		
			try {
				// delay2 holds the value read again after each wait; if it changed, the next wait
				// uses the new value.
				long delay2, delay = delay2 = si.getDelay();
				while (true) {
					if (delay != delay2)
						delay = delay2;
					if (delay >= 1 && si.getState() != 2) {
						si.isResumed = false;
						topSi.wait(delay);
						delay2 = si.getDelay();
						if (si.getState() == 3 || delay != delay2 || si.isResumed)
							continue;
					}
					// Marks the delay as used up unless the sequence was interrupted.
					if (si.getState() != 2)
						si.setSleepDelay(-1);
					break;
				}
			} catch (InterruptedException e) {
				// The thread's interrupt flag is restored, and the sequence is marked INTERUPTED
				// so that exec does not run the command.
				Thread.currentThread().interrupt();
				setState(si, 2);
			}
		}
	}

	

	/**
	 * Maps the numeric states used throughout; any other value, including -1 from getState, gives
	 * "NOT_SPECIFIED".
	 */
	public String getStateName(int state) {
		String result;
		switch (state) {
		case 0:
			result = "NOT_STARTED";
			break;
		case 3:
			result = "PAUSED";
			break;
		case 2:
			result = "INTERUPTED";
			break;
		case 1:
			result = "RUNNING";
			break;
		default:
			result = "NOT_SPECIFIED";
		}
		return result;
	}

	/**
	 * Called by the tracker for each matching service; init runs each time but acts only after
	 * both dependencies are present.
	 */
	public Object addingService(ServiceReference ref) {
		Object o = bc.getService(ref);
		if (o instanceof SequenceStore)
			store = (SequenceStore) o;
		else
			if (o instanceof EventAdmin)
				eventAdmin = (EventAdmin) o;
		init();
		return o;
	}

	public void modifiedService(ServiceReference ref, Object service) {
		// not interested
	}

	/**
	 * Losing either dependency deinitializes the whole provider, interrupting running sequences,
	 * before the service is released.
	 */
	public void removedService(ServiceReference ref, Object serv) {
		if (serv instanceof SequenceStore)
			store = null;
		else 
			if (serv instanceof EventAdmin)
				eventAdmin = null;
		deinit();
		bc.ungetService(ref);
	}

	/**
	 * Throws for unknown ids, so callers never get null; getState depends on this by catching the
	 * exception.
	 */
	private Sequence getSequenceObj(String sequenceId) {
		Sequence si = (Sequence) sequences.get(sequenceId);
		if (si == null)
			throw new IllegalArgumentException("The sequence '"
					+ sequenceId + "' does not exist!");
		return si;
	}

	/**
	 * Returns null for ids not known in memory, even when the store has them.
	 */
	public SequenceInfo getSequenceInfo(String sequenceId) {
		if (sequences.get(sequenceId) == null) {
			return null;
		}
		return store.getSequenceInfo(sequenceId);
	}

	
	/**
	 * Total time of a sequence, each command's delay plus its provider's execution time, cached in
	 * the Sequence until addCommand resets it to -1.
	 */
	public long getExecutionTime(String commandId) {
		Sequence si = getSequenceObj(commandId);
		
		Sequence topSi = getTopSequence(si);
		
		synchronized(topSi) {
		
			// The nested lookups below may recurse back into this method for sequence commands,
			// under the same lock.
			if (si.executionTime != -1)
				return si.executionTime;
			long time = 0;
			CommandInfo[] commands = getSequenceInfo(commandId).getCommands();
			for (int i = 0; i < commands.length; i++) {
				CommandInfo command = commands[i];
				time += command.getDelay() + getExecutionTime(command.getType(), command.getId());
			}
			si.executionTime = time;
			return time;
		}
		
	}
	
	/**
	 * Asks only the first provider registered for the type, and counts 0 when no provider exists
	 * for it.
	 */
	private long getExecutionTime(String cmdType, String cmdId) {
		ServiceReference[] refs = null;
		try {
			refs = bc.getServiceReferences((commandProviderClass == null ? (commandProviderClass = SequenceConmmandProviderImpl.classForName("com.zalnoren.mbs.service.automation.command.CommandProvider")) : commandProviderClass).getName(),
					"(command_type=" + cmdType + ')');
		} catch (InvalidSyntaxException e) {
			// should not happen
			e.printStackTrace();
		}
		long result = 0;
		if (refs != null && refs.length > 0) {
			CommandProvider cp = (CommandProvider) bc.getService(refs[0]);
			result = cp.getExecutionTime(cmdId);
			bc.ungetService(refs[0]);
		}
		return result;
	}
	
	/**
	 * Posts an event only when the state actually changes, so repeated calls with the same state
	 * are silent. EventAdmin must be present, which init guarantees.
	 */
	private void setState(Sequence si, int state) {
		if (si.getState() != state) {
			si.setState(state);
			Dictionary prop = eventCreator.newProperties();
			prop.put("command_id", si.getId());
			prop.put("state", new Integer(si.getState()));
			Event e =
				eventCreator.newEvent(STATE_TOPIC, prop);
			if (DEBUG) {
				log.debug("[SEQUENCE][changeState] " + e.getProperty("command_id") + " : " + getStateName(((Integer) e.getProperty("state")).intValue()), null);
			}
			eventAdmin.postEvent(e);
		}
	}
	
	/**
	 * The top sequence is the entry for the id before the first '&': "A&B&C" gives "A", and a root
	 * id gives the sequence itself.
	 */
	private Sequence getTopSequence(Sequence si) {
		String id = si.getId();
		int i;
		if ((i = id.indexOf('&')) != -1) {
			return (Sequence) sequences.get(id.substring(0, i));
		}
		else
			return si;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// The worker thread is named after the sequence id by runCommand or quickRun.
		String siName = Thread.currentThread().getName();
		int i;
		// Anything from "(Bundle" on is removed, with trimming, so a name such as "A (Bundle …)"
		// resolves to "A".
		siName = (i = siName.indexOf("(Bundle")) != -1 ? siName.substring(0, i).trim() : siName;
		Sequence si = getSequenceObj(siName);
		if (si != null) {
			Sequence topSi = getTopSequence(si);
			synchronized(topSi) {
				try {
					runNextCommand(si);
				}
				catch (Exception e) {
					String str = "Can not run the sequence:" + siName +
							". The exeption is occured: " +
							e.getMessage();
					log.error(str, e);
				}
			}
		}
	}
	
	/**
	 * Turns a missing class into NoClassDefFoundError, so the static Class caches can be filled
	 * inside expressions that cannot throw checked exceptions.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
