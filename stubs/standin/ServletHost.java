// Stand-in for the ERP's servlet container: embedded Jetty serving ProcessPaymentServlet at
// /ProcessPaymentServlet on localhost, port from the setting erp.http.port, behind a sign-in stand-in that
// puts the user of the settings into the session as USER_INFO.
package standin;

import ibase.bankIntegration.unsHsbc.servlet.ProcessPaymentServlet;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class ServletHost {
	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(System.getProperty("erp.http.port", "8080")));
		System.out.println("Serving http://localhost:" + port(server) + "/ProcessPaymentServlet");
		server.join();
	}

	public static Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(SignInFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(ProcessPaymentServlet.class, "/ProcessPaymentServlet");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static class SignInFilter implements Filter {
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			HttpSession session = ((HttpServletRequest) request).getSession();
			try {
				if (session.getAttribute("USER_INFO") == null) {
					session.setAttribute("USER_INFO", SignedInUser.bean());
				}
			} catch (Exception e) {
				throw new ServletException(e);
			}
			chain.doFilter(request, response);
		}
	}
}
