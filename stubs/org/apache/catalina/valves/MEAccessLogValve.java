// Stand-in for the application's base access-log valve, which is not available here.
package org.apache.catalina.valves;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class MEAccessLogValve extends ExtendedAccessLogValve {

    private static final Log log = LogFactory.getLog(MEAccessLogValve.class);

    protected void logData(String message) {
        log.error(message);
    }
}
