/*
 * Callbacks for a share session: the app connecting with its parameters, and the session ending.
 */
package org.sydaRio.core;

import java.util.Map;

public interface AppListener {
    void onClose(boolean show);

    void onOpen(Map<String, String> param);
}
