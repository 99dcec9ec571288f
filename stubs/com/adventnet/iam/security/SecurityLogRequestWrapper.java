// Stand-in for the security layer's request wrapper, which is not available here.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityLogRequestWrapper extends HttpServletRequestWrapper {

    public SecurityLogRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
