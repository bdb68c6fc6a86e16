package org.welvelix.upload;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.welvelix.container.PortalContainer;

/**
 * Does the host's part: takes UploadService from the container configured by upload-service.xml and
 * serves <code>POST /upload?uploadId=ID</code> on localhost, port -Dport (8080 when unset).
 */
public class UploadServer {

  public static void main(String[] args) throws Exception {
    PortalContainer container = new PortalContainer("conf/services/upload-service.xml");
    UploadService uploadService = (UploadService) container.getComponentInstanceOfType(UploadService.class);
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(Integer.getInteger("port", 8080));
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
          response.getWriter().println(uploadService.createUploadResource(request.getParameter("uploadId"), request));
        } catch (FileUploadException e) {
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          response.getWriter().println(e.getMessage());
        }
      }
    }), "/upload");
    server.setHandler(context);
    server.start();
    server.join();
  }
}
