package calviVel;

import java.util.EventListener;
import java.util.LinkedHashMap;

/**
 * Listener interface for receiving notification of availability of new peers
 * list from the Tracker
 */

public interface PeerUpdateListener extends EventListener {

	/**
	 * Called when new list of peers are available from the Tracker
	 * @param peerList List of updated peers
	 */
	void updatePeerList(LinkedHashMap peerList);
	
	/**
	 * Called when the request for peer list failed
	 * @param errorOpCode Status code associated with error.
	 * @param errorMsg Description of error.
	 */
	void updateFailed(int errorOpCode, String errorMsg);
}
