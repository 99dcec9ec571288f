// Stand-in for the application's sign-in: a userID parameter signs that user in on the session.
package org.apache.catalina.valves;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class SignInValve extends ValveBase {

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        String userId = request.getParameter("userID");
        if (userId != null) {
            request.getSession(true).setAttribute("userID", Long.valueOf(userId));
        }
        getNext().invoke(request, response);
    }
}
