/*
 * Returns the signed-in user's ID, stored on the session as a Long under userID, through one
 * shared instance.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public Long getLoggedInUserID(HttpServletRequest request) throws Exception {
        // getSession(false) never creates a session, so a request without one, or without userID,
        // throws.
        HttpSession session = request.getSession(false);
        Long userId = session == null ? null : (Long) session.getAttribute("userID");
        if (userId == null) {
            throw new Exception("No user is signed in on this request");
        }
        return userId;
    }
}
