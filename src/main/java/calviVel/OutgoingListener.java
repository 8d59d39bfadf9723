package calviVel;

import java.util.EventListener;

/**
 * Listener for receiving notification of connection closed event.
 */
public interface OutgoingListener extends EventListener {

    /**
     * Called when connection is closed. Will only be called for the outgoing
     * peer connections.
     */
    void connectionClosed();
    
    /**
     * This call back is invoked when Keep-Alive message sent to remote 
     * client.
     */
    void keepAliveSent();
}
