/*
 * Extends an access log valve so header fields mask sensitive headers, the remoteUser field holds
 * the logged-in user's ID, and each written line is also sent to enabled syslog forwarders. Header
 * values come from a security wrapper stored as a request attribute when one exists. Otherwise a
 * request with a user principal logs a placeholder, and the rest read headers from the request
 * itself. log writes the line locally first, then passes it to each matching forwarder
 * configuration.
 */
package org.apache.catalina.valves;

import com.adventnet.iam.security.SecurityLogRequestWrapper;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.ads.fw.onpremise.logging.logforwarder.SyslogForwardFileConfigHandler;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * @see  SDAccessLogValve#getServletRequestElement(String)
 */

public class SDAccessLogValve extends  MEAccessLogValve{

    /**
     * To hide request headers.
     */
    private static final Set<String> EXCLUDE_HEADERS;

    static {
        // Case-insensitive ordering makes "Cookie" and "AUTHORIZATION" match these lowercase
        // entries, since header names arrive in any case.
        EXCLUDE_HEADERS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        EXCLUDE_HEADERS.add("cookie");
        EXCLUDE_HEADERS.add("integration_key");
        EXCLUDE_HEADERS.add("auth_ticket");
        EXCLUDE_HEADERS.add("authorization");
    }

    /**
     * Replaces the parent header element so that the parameter "all" dumps every header, with the
     * names in EXCLUDE_HEADERS masked.
     */
    protected static class SDRequestHeaderElement extends RequestHeaderElement {

        private final String header;

        public SDRequestHeaderElement(String header) {
            super(header);
            this.header = header;
        }

        @Override
        public void addElement(CharArrayWriter buf, Date date, Request request, Response response, long time) {
            // The wrapper attribute takes priority over both the user principal check and the raw
            // request.
            if(request.getAttribute("com.adventnet.iam.security.SecurityLogRequestWrapper") != null) {
                final StringJoiner headers = new StringJoiner(", ", "{", "}");
                // A request with no headers prints "-" instead of an empty "{}".
                headers.setEmptyValue("-");
                SecurityLogRequestWrapper requestWrapper = (SecurityLogRequestWrapper) request.getAttribute("com.adventnet.iam.security.SecurityLogRequestWrapper");
                if (header.equals("all")) {
                    final Enumeration<String> headerNames = requestWrapper.getHeaderNames();
                    while (headerNames.hasMoreElements()) {
                        final String headerName = headerNames.nextElement();
                        if (EXCLUDE_HEADERS.contains(headerName)) {
                            // Only the value is hidden; the name stays visible, e.g. "Cookie :
                            // *****".
                            headers.add(headerName + " : *****");
                        } else {
                            headers.add(headerName + " : " + wrap(requestWrapper.getHeader(headerName)));
                        }
                    }
                    buf.append(headers.toString());
                } else {
                    buf.append(wrap(requestWrapper.getHeader(header)));
                }
            }else if (request.getUserPrincipal() != null) {
                buf.append(wrap("-"));
            }else {
                final StringJoiner headers = new StringJoiner(", ", "{", "}");
                headers.setEmptyValue("-");
				if (header.equals ("all")) {
					final Enumeration<String> headerNames = request.getHeaderNames ();
					while (headerNames.hasMoreElements ()) {
						final String headerName = headerNames.nextElement ();
						if (EXCLUDE_HEADERS.contains (headerName)) {
							headers.add (headerName + " : *****");
						} else {
							headers.add (headerName + " : " + wrap (request.getHeader (headerName)));
						}
					}
					buf.append (headers.toString ());
				} else {
					buf.append (wrap (request.getHeader(header)));
				}
            }
        }

    }

    /**
     * Add new supported pattern for header
     */
    @Override
    protected AccessLogElement getClientToServerElement(PatternTokenizer tokenizer) throws IOException {

        // Patterns carrying a sub-token are left to the parent valve; only the plain parameter
        // form becomes an SDRequestHeaderElement.
        if (tokenizer.hasSubToken()) {
            return super.getClientToServerElement(tokenizer);
        } else if (tokenizer.hasParameter()) {
            String parameter = tokenizer.getParameter();
            // A null parameter means the closing bracket was not found, so an error is logged and
            // no element is produced.
            if (parameter == null) {
                logData(sm.getString("extendedAccessLogValve.noClosing"));
                return null;
            }
            return new SDRequestHeaderElement(parameter );
        }
        // Reached when the token has neither a sub-token nor a parameter.
        logData(sm.getString("extendedAccessLogValve.decodeError", tokenizer.getRemains()));
        return null;
    }

    @Override
    protected AccessLogElement getServletRequestElement(String parameter) {
        // Only "remoteUser" is replaced; every other parameter keeps the parent's behaviour.
        if ("remoteUser".equals(parameter)) {
            return new AccessLogElement() {
                @Override
                public void addElement(CharArrayWriter buf, Date date,
                                       Request request, Response response, long time) {
                    // Any failure while looking up the user is logged by its message, and nothing
                    // is appended to the field for that request.
                    try {
                        Long userId =	ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        buf.append(wrap(userId));
                    } catch (Exception e) {
                        logData(e.getMessage());
                    }
                }
            };
        }
        return super.getServletRequestElement(parameter);
    }

    @Override
	public void log(CharArrayWriter message) {
        // The line is written locally before forwarding, so a forwarding failure cannot stop the
        // local write.
        super.log(message);
        SyslogForwardFileConfigHandler instance = SyslogForwardFileConfigHandler.getInstance();
        ArrayList<?> arr = instance.getForwarderMap();
        if(arr != null) {
            Iterator<?> it = arr.iterator();
            while(it.hasNext()) {
                HashMap map = (HashMap) it.next();
                // Flags are compared as the string "true", and both flags must be set for access
                // logs to be forwarded.
                if(map.get("IS_ENABLED").equals("true") && map.get("ACCESS_LOGS").equals("true")) {
                    // A new map is built for each forwarder, holding the whole formatted line
                    // under "MESSAGE".
                    HashMap<String,String> msgMap = new HashMap<String,String>();
                    msgMap.put("MESSAGE", message.toString());
                    instance.initiateForwarding((String) map.get("FORWARDER_NAME"), msgMap, map);
                }
            }
        }
	}
}
