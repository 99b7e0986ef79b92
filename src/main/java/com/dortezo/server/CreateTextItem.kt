/*
 * Stores incoming text as an inbox item through the backend, tagged with the session's source.
 */
package com.dortezo.server

import com.dortezo.model.InboxItem
import com.dortezo.security.SessionManager

internal suspend fun LocalServer.createTextItem(
    text: String,
    session: SessionManager.Session,
): InboxItem = backend.receiveText(text, source(session))
