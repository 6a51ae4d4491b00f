package org.welnetra.services.cu.generator;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Generic implementation of control unit
 * that implements functions of lock
 * token and lock token with priority functions.
 *
 * @see DefaultControlUnit
 */
public class TokenControlUnit
	extends DefaultControlUnit
	implements TimerListener
{
	/**
	 * The period of the token. If the token is not unlocked in this period,
	 * the token is automatically unlocked.
	 */
	public static final long TOKEN_EXPIRATION_VALUE = 60000;

	/**
	 * Event id given to the timer and matched in timer(), so other timer events are ignored.
	 */
	private static final int		TOKEN_EXPIRED_EVENT	    = 111;

	/**
	 * Shared by all token units and set from the bundle activator. It is null while no Timer
	 * service is bound, and locks then never expire.
	 */
	private static Timer timer = null;

	private static long tokenExpiration = TOKEN_EXPIRATION_VALUE;

	/**
	 * Lowest priority, used when no token is held.
	 */
	public static final Integer	MIN_PRIORITY		= new Integer(Integer.MIN_VALUE);

	/**
	 * Identity of property used to store current token identity
	 */
	public static final String		SVAR_TOKEN_ID		= "tokenId";

	/**
	 * Identity of property used to store current token priority that of
	 * current record.
	 */
	public static final String		SVAR_TOKEN_PRIORITY	= "tokenPriority";

	/**
	 * Identity of action to check token access
	 */
	public static final String		ACTION_CHECK		= "check";

	/**
	 * Identity of action to lock the token
	 */
	public static final String		ACTION_LOCK			= "lock";

	/**
	 * Identity of action to remove token record
	 */
	public static final String		ACTION_UNLOCK		= "unlock";

	/**
	 * C.U.support property Value of current Token
	 */

	protected String		tokenId				= "";

	/**
	 * C.U.support property Priority of current Token
	 */
	protected Integer tokenPriority = TokenControlUnit.MIN_PRIORITY;

	/**
	 * Expiration timeout
	 */
	private long timeout;

	/**
	 * Constructor of control unit.
	 *
	 * @param	model control unit model
	 * @param	impl optional controller with action methods
	 */
	public TokenControlUnit(ControlUnitModel model, Object impl) {
		// The superclass constructor has run and the tokenId initializer has applied by now, so
		// the model publishes "" and MIN_PRIORITY.
		super(model, impl);

		// Outspread default values of SVars
		model.updateSV(SVAR_TOKEN_ID, tokenId);
		model.updateSV(SVAR_TOKEN_PRIORITY, MIN_PRIORITY);
	}

	/**
	 * Token control unit overrides the behaviour of
	 * this method to provide built-in functions.
	 *
	 * If given action do not match with buil-in ones, it
	 * is passed to delegate.
	 *
	 * @param	actionId the id of action that should be performed
	 * @throws Exception when the invocation fails
	 */
	public Object invokeAction(String actionId, Object args) throws Exception {
		// Built-in actions take precedence over controller methods with the same names. args must
		// be Object[] {String id, Integer priority}. Any other shape fails with a runtime
		// exception.
		if (ACTION_CHECK.equals(actionId)) {
			Object[] params = (Object[])args;
			return check((String)params[0], ((Integer)params[1]).intValue()) ? Boolean.TRUE : Boolean.FALSE;
		} if (ACTION_LOCK.equals(actionId)) {
			Object[] params = (Object[])args;
			lock((String)params[0], (Integer)params[1]);
			return null;
		} if (ACTION_UNLOCK.equals(actionId)) {
			Object[] params = (Object[])args;
			unlock((String)params[0], (Integer)params[1]);
			return null;
		};

		// pass all other calls to delegate
		return super.invokeAction(actionId, args);
	}

	/**
	 * Access is granted when the token is free (null or empty id), when the caller is the holder,
	 * or when its priority is strictly higher. For example, with the token held at 5, another id
	 * at 5 is refused and at 6 is granted.
	 */
	public synchronized boolean check(String lockId, int lockPriority) {
		return tokenId == null || tokenId.length() == 0 || tokenId.equals(lockId) ||
			   lockPriority > tokenPriority.intValue();
	}

	public synchronized void lock(String tokenId, Integer tokenPriority) {
		if (check(tokenId, tokenPriority.intValue())) {
			this.tokenId = tokenId;
			this.tokenPriority = tokenPriority;
			super.model.updateSV(SVAR_TOKEN_ID, tokenId);
			super.model.updateSV(SVAR_TOKEN_PRIORITY, tokenPriority);
			if (timer != null && tokenExpiration > 0) {
				// lock successful - add a timer for unlock
				// 20 ms delta for safety
				timeout = System.currentTimeMillis() + tokenExpiration - 20;
				timer.addNotifyListener(this, Thread.NORM_PRIORITY, Timer.NO_REPEAT, tokenExpiration, TOKEN_EXPIRED_EVENT);
			}
		} else {
			throw new IllegalArgumentException("Low priority");
		}
	}

	public synchronized void unlock(String tokenId, Integer tokenPriority) {
		if (check(tokenId, tokenPriority.intValue())) {
			unlock(false);
			if (timer != null) {
				timer.removeListener(this, TOKEN_EXPIRED_EVENT);
			}
			timeout = 0;
		} else {
			throw new IllegalArgumentException("Low priority");
		}
	}

	private synchronized void unlock(boolean checkTimeout) {
		// With checkTimeout, the token is cleared only once the current deadline has passed. A
		// re-lock moves the deadline forward, so an earlier timer event cannot release the newer
		// lock.
		if (!checkTimeout || timeout <= System.currentTimeMillis()) {
			tokenId = "";
			tokenPriority = MIN_PRIORITY;
			super.model.updateSV(SVAR_TOKEN_ID, tokenId);
			super.model.updateSV(SVAR_TOKEN_PRIORITY, MIN_PRIORITY);
		}
	}

	public static void setTimer(Timer timer) {
		TokenControlUnit.timer = timer;
	}

	/**
	 * A negative value falls back to the default. 0 is kept and turns expiry off for locks taken
	 * afterwards.
	 */
	public static void setTokenExpiration(long millis) {
		tokenExpiration = millis;
		if (tokenExpiration < 0) {
			tokenExpiration = TOKEN_EXPIRATION_VALUE;
		}
	}

	public void timer(int event) {
		if (event == TOKEN_EXPIRED_EVENT) {
			unlock(true);
		}
	}
}
