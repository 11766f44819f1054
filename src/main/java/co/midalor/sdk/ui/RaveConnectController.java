package co.midalor.sdk.ui;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAuthenticationManager;

/**
 * Used to control a Rave Connect button.
 * 
 */

public class RaveConnectController {

	/**
	 * TAG is kept for logging even though nothing in this class writes to the log yet.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "RaveConnectController";

	/**
	 * This enum represents the different states of the connect controller.
	 * 
	 */
	public enum ConnectState {
		CONNECT_STATE_DISABLED, CONNECT_STATE_CONNECTED, CONNECT_STATE_CONNECTING, CONNECT_STATE_DISCONNECTED, CONNECT_STATE_DISCONNECTING
	}

	/**
	 * This is a listener that is passed to setObserver.<br>
	 * Each time the connect state changes, the <b><i>onConnectStateChanged</i></b> callback is called.
	 * @see #setObserver(RaveConnectStateObserver)
	 * 
	 */
	public interface RaveConnectStateObserver {

		void onConnectStateChanged(ConnectState state);

	}

	/**
	 * Set when no connect plugin exists for the plugin key name; connect and disconnect attempts are then ignored.
	 */
	protected boolean disabled = false;
	
	/**
	 * The string name used by the connect controller every time something is called from the MidaLor SDK.
	 */
	protected String pluginKeyName;
	
	/**
	 * When true, setting a new non-null observer also starts an async readiness check after the
	 * cached state is reported.
	 */
	protected boolean autoUpdate;
	
	/**
	 * The observer that is notified of every connect state change.
	 */
	protected RaveConnectStateObserver connectObserver;
	
	/**
	 * Optional. Called after the observer with the same exception, but only when an async connect
	 * or disconnect finishes, not on the immediate paths.
	 */
	protected RaveCompletionListener callback;

	/**
	 * Default Constructor, by default the autoupdate bool is true.
	 */
	public RaveConnectController() {
		autoUpdate = true;
	}

	/**
	 * Constructor that calls for a plugin key, auto update is auto started to true. 
	 * @param pluginKeyName
	 * The plugin key name that is desired to be worked with by the MidaLor SDK.
	 */
	public RaveConnectController(final String pluginKeyName) {
		autoUpdate = true;
		this.pluginKeyName = pluginKeyName;
	}

	/**
	 * Constructor that calls for a plugin key and whether the connect state is updated automatically. 
	 * @param pluginKeyName
	 * The plugin key name that is desired to be worked with by the MidaLor SDK.
	 * @param autoUpdate
	 * Whether the connect state is refreshed when a new observer is set.
	 */
	public RaveConnectController(final String pluginKeyName, final boolean autoUpdate) {
		this.pluginKeyName = pluginKeyName;
		this.autoUpdate = autoUpdate;
	}

	/**
	 * Sets the observer and immediately reports the last known connect state to it.
	 * 
	 * @param observer
	 */
	public void setObserver(final RaveConnectStateObserver observer) {
		// Kept so that setting the same observer again reports the cached state without starting
		// another refresh.
		RaveConnectStateObserver oldObserver = connectObserver;
		connectObserver = observer;

		// Check the readiness here rather than the logged in state, since it is possible for
		// the player to be logged in but still have a disconnected service.
		// Also checks if the plugin key name (which is equivalent of the social media type) is even existant,
		// we set the connectobserver state as disabled if we don't find it.
		if (MidaLor.authenticationManager.getConnectPlugin(pluginKeyName) == null) {
			// Set here and cleared below once setObserver finds a plugin for the key, for example
			// after setPluginKeyName.
			if (connectObserver != null)
				connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISABLED);
			disabled = true;
			return;
		} 
		// If it exists we check its readiness
		else if (MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName)) {
			// checks to see if the readiness bool is on, and if yes it connects, if not it sets the state to disconnected.
			if (connectObserver != null)
				connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
		} else if (connectObserver != null) {
			connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
		}
		disabled = false;

		// The disabled path has already returned, so a refresh only runs for an existing plugin.
		if (autoUpdate && observer != null && observer != oldObserver) {
			updateConnectState();
		}
	}

	/**
	 * goes into the readiness of the connection, if it is not connected, it 
	 * will attempt to authenticate with the plugin, otherwise it just sets the state to connected. 
	 */
	public void attemptConnect() {
		// Only setObserver sets disabled, so before the first setObserver call this check never
		// blocks.
		if (disabled)
			return;
		//checks the last known readiness of the connection
		if (!MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName)) {
			//starts the connecting session
			connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTING);
			
			// CONNECTING is reported before the async call so the observer sees it ahead of the
			// final CONNECTED or DISCONNECTED.
			authenticate(new RaveCompletionListener() {

				public void onComplete(RaveException exception) {
					//if exception leaves null set the connect state to connected.
					if (connectObserver == null) {
						// The observer was detached while the attempt ran.
					} else if (exception == null) {
						connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
					}
					//otherwise it means there was an error, and set the state to disconnected.
					else {
						connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
					}
					
					// Runs after the observer update, so the button state is already final when
					// the caller is told.
					if (callback != null) {
						callback.onComplete(exception);
					}
				}

			});
		}
		//if its already connected, just set the connection to connected
		else {
			// No callback is fired on this path; only the observer hears CONNECTED.
			connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
		}
	}

	/**
	 * Attempts to disconnect from the plugin.
	 */
	public void attemptDisconnect() {
		if (disabled)
			return;
		//if we are connected, we can disconnect, otherwise we are already disconnected
		if (MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName)) {
			//we are attempting to disconnect.
			connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTING);

			MidaLor.authenticationManager.disconnectFrom(pluginKeyName, new RaveCompletionListener() {

				public void onComplete(RaveException exception) {
					//if there is an exception, the disconnect failed and we are still connected.
					if (connectObserver == null) {
						// The observer was detached while the attempt ran.
					} else if (exception != null) {
						// Readiness was true before the attempt, so a failed disconnect reverts to
						// CONNECTED.
						connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
					} 
					//otherwise we are disconnected.
					else {
						connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
					}

					if (callback != null) {
						callback.onComplete(exception);
					}
				}

			});
		} else {
			connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
		}
	}

	/**
	 * Checks the readiness of the plugin and reports a new connect state if it changed.
	 * Does not attempt to connect or disconnect.
	 */
	public void updateConnectState() {
		// Snapshot taken before the async check; the result is compared against it, not against
		// the last state sent to the observer.
		final boolean oldReadinessState = MidaLor.isPluginReady(pluginKeyName);

		MidaLor.checkReadinessOf(pluginKeyName, new RaveAuthenticationManager.RaveReadinessListener() {

			public void onComplete(boolean newReadinessState, RaveException exception) {
				// Only update connect state, if there is no error.
				// if there is an error the connect state is unknown.
				if (exception != null) {
					// On error the observer is not called, so it keeps the last state it was
					// given.
					return;
				}

				//if old readiness differs to the new one from the check, show the proper 
				//connection state, otherwise don't do anything.
				if (oldReadinessState != newReadinessState && connectObserver != null) {
					// Only a change is reported, because the cached state was already sent, for
					// example by setObserver.
					if (newReadinessState) {
						connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_CONNECTED);
					} else {
						connectObserver.onConnectStateChanged(ConnectState.CONNECT_STATE_DISCONNECTED);
					}
				}
			}
		});
	}

	/**
	 * Sets the short name that represents the plugin provider.
	 * 
	 * @param pluginKeyName
	 */
	public void setPluginKeyName(String pluginKeyName) {
		// Does not re-check the plugin or notify the observer; call setObserver again to refresh
		// the state for the new key.
		this.pluginKeyName = pluginKeyName;
	}

	public void setCallback(RaveCompletionListener callback) {
		this.callback = callback;
	}

	/**
	 * Logs in with the provided pluginKey if the user is a guest or personalized, otherwise connects it.
	 * 
	 * @param listener
	 */
	public void authenticate(RaveCompletionListener listener) {
		// connectTo is used only when the user is neither a guest nor personalized; otherwise
		// loginWith.
		if (!MidaLor.isLoggedInAsGuest() && !MidaLor.isPersonalized()) {
			MidaLor.connectTo(pluginKeyName, listener);
		} else {
			MidaLor.loginWith(pluginKeyName, listener);
		}
	}

}
