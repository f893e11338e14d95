package com.calvatro.project.util;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers (not Spring's org.springframework.web.util.WebUtils).
 */
public abstract class WebUtils {

    /**
     * The request URI without the context path, e.g. "/app/user/list" in context "/app" gives
     * "/user/list".
     */
    public static String getRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (contextPath != null && contextPath.length() > 0 && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        return uri;
    }

    /**
     * The request parameters: a single value as String, several values as String[].
     */
    public static Map<String, Object> getParameterMap(ServletRequest request) {
        return org.springframework.web.util.WebUtils.getParametersStartingWith(request, "");
    }
}
