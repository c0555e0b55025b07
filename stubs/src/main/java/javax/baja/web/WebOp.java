/*
 * Stand-in for the Niagara host: one web request being served: the servlet request and response, the
 * authenticated user, and the path after the servlet's name. It is the Context of the request.
 */
package javax.baja.web;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebOp
  implements Context
{
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final BUser user;
  private final String pathInfo;

  public WebOp(HttpServletRequest request, HttpServletResponse response, BUser user, String pathInfo)
  {
    this.request = request;
    this.response = response;
    this.user = user;
    this.pathInfo = pathInfo == null ? "" : pathInfo;
  }

  public HttpServletRequest getRequest() { return request; }

  public HttpServletResponse getResponse() { return response; }

  /** The path after /servletName ("/v2/agg" for /ev/v2/agg; "" for /ev). */
  public String getPathInfo() { return pathInfo; }

  @Override
  public BUser getUser() { return user; }

  @Override
  public BFacets getFacets() { return BFacets.NULL; }

  @Override
  public String toString() { return request.getMethod() + " " + request.getRequestURI(); }
}
