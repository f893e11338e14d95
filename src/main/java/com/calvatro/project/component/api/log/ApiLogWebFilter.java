/*
 * Servlet filter that chooses, per request, whether to record an API log, using ant-style include
 * and exclude patterns. init fills the pattern sets from init parameters, and doFilter matches the
 * request URI against them. A chosen request goes to log, which creates an IApiLog of the class
 * registered for that type and fills in request details. It then runs the chain on content-caching
 * wrappers so the bodies can be read afterwards. Last it adds status, timing, charset and bodies,
 * copies the buffered body to the real response and passes the entry to LogManager.
 */
package com.calvatro.project.component.api.log;

import com.google.common.collect.Sets;
import com.calvatro.project.component.log.LogAppenderRegistry;
import com.calvatro.project.component.log.LogManager;
import com.calvatro.project.component.log.appender.LogAppender;
import com.calvatro.project.util.WebUtils;
import com.calvatro.util.net.IPUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * API日志记录过滤器
 */
@Deprecated
public class ApiLogWebFilter implements Filter {

    private final static Logger logger = LoggerFactory.getLogger(ApiLogWebFilter.class);

    /**
     * ant path match
     */
    private PathMatcher pathMatcher = new AntPathMatcher();

    /**
     * 记录日志URL  ant路径格式，多个uri用逗号分隔
     */
    private Set<String> includeUris = Sets.newHashSet();

    /**
     * 排除URI   ant路径格式，多个uri用逗号分隔
     */
    private Set<String> excludeUris = Sets.newHashSet();

    @Deprecated
    private LogAppender<IApiLog> apiLogAppender;

    public LogAppender<IApiLog> getApiLogAppender() {
        return apiLogAppender;
    }

    public void setApiLogAppender(LogAppender<IApiLog> apiLogAppender) {
        this.apiLogAppender = apiLogAppender;
    }

    /**
     * A missing parameter leaves its set unchanged. Patterns are only ever added, never cleared.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        String includeUrisParam = filterConfig.getInitParameter("includeUris");
        initIncludeUrisParam(includeUrisParam);

        String excludeUrisParam = filterConfig.getInitParameter("excludeUris");
        initExcludeUrisParam(excludeUrisParam);
    }

    public void initIncludeUrisParam(String includeUrisParam) {
        if (StringUtils.hasText(includeUrisParam)) {
            for (String uri : includeUrisParam.split("[\\s\\,]")) {
                includeUris.add(uri.trim());
            }
        }
    }

    /**
     * Splits exclude patterns by the same rules as the include parameter.
     */
    public void initExcludeUrisParam(String excludeUrisParam) {
        if (StringUtils.hasText(excludeUrisParam)) {
            for (String uri : excludeUrisParam.split("[\\s\\,]")) {
                excludeUris.add(uri.trim());
            }
        }
    }


    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = ((HttpServletRequest) request);
        HttpServletResponse res = ((HttpServletResponse) response);

        boolean matches = false;
        String requestUri = WebUtils.getRequestURI(req);
        for (String uri : includeUris) {
            if (pathMatcher.match(uri, requestUri)) {
                matches = true;
                break;
            }
        }
        if (!matches && includeUris.isEmpty()) {
            matches = true;
        }

        for (String uri : excludeUris) {
            if (pathMatcher.match(uri, requestUri)) {
                matches = false;
                break;
            }
        }

        if (matches) {
            log(req, res, chain);
        } else {
            chain.doFilter(req, res);
        }
    }

    private void log(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        // What the chain throws goes on to the caller; a logging failure after it still lets the
        // cached body out.
        boolean inChain = false;
        // Stays null until the wrappers exist, so the finally block copies nothing if setup fails
        // earlier.
        ContentCachingResponseWrapper resWrapper = null;
        try {
            // 如果没有配置
            Class<? extends IApiLog> logClass = LogAppenderRegistry.getLogClassByType(IApiLog.class);
            // With no log class registered, the request passes through unwrapped and unlogged.
            // inChain is set first so that chain exceptions are rethrown.
            if (logClass == null) {
                inChain = true;
                chain.doFilter(req, res);
                return;
            }

            IApiLog log = logClass.newInstance();

            // 记录请求URL
            String qs = req.getQueryString();
            log.setRequestUrl(req.getRequestURL().toString() + (qs != null ? "?" + qs : ""));
            log.setRequestMethod(req.getMethod());
            log.setRequestContentType(req.getContentType());
            log.setRequestContentLength(req.getContentLength());
            log.setRequestIp(IPUtils.getRealIP(req));

            // The wrapper caches bytes only as downstream code reads them, so the logged request
            // body holds just what the chain consumed.
            ContentCachingRequestWrapper reqWrapper = new ContentTwiceReadHttpServletRequestWrapper(req);
            // Response output is buffered here and reaches the client only through
            // copyBodyToResponse.
            resWrapper = new ContentCachingResponseWrapper(res);

            long start = System.currentTimeMillis();
            log.setRequestTime(new Date(start));

            // Lets code further down the chain fetch and enrich this same log object under the
            // class name. It is removed once the chain returns.
            req.setAttribute(logClass.getName(), log);

            inChain = true;
            chain.doFilter(reqWrapper, resWrapper);
            inChain = false;

            req.removeAttribute(logClass.getName());

            long end = System.currentTimeMillis();

            // This charset is used only to decode the request body and to fill requestCharset.
            Charset charset = getContentCharset(reqWrapper);

            // 如果不是流请求，读取请求内容
            if (!isContentTypeStream(req.getContentType())) {
                String requestBody = new String(reqWrapper.getContentAsByteArray(), charset.name());
                log.setRequestBody(requestBody);
            }

            // 记录返回值
            log.setResponseCode(String.valueOf(res.getStatus()));
            log.setRequestCharset(charset.name());
            log.setResponseTime(new Date(end));
            // Elapsed time in seconds, e.g. 1500 ms gives 1.5.
            log.setSpentTime((float) (end - start) / 1000.0f);

            if (!isContentTypeStream(resWrapper.getContentType())) {
                // The response body is decoded with the response's own encoding, not the request
                // charset.
                String responseBody = new String(resWrapper.getContentAsByteArray(), resWrapper.getCharacterEncoding());
                log.setResponseBody(responseBody);
            }

            // The body is copied before the entry is appended, so a failure in LogManager.append
            // does not hold back the response body.
            if (!resWrapper.isCommitted()) {
                resWrapper.copyBodyToResponse();
            }

            // 记录日志
            LogManager.append(log);
        } catch (IOException | ServletException | RuntimeException e) {
            // Chain failures go to the caller unchanged. Failures in building or appending the log
            // are only logged, so logging cannot fail the request.
            if (inChain) {
                throw e;
            }
            logger.error("记录日志时发生异常", e);
        } catch (Exception e) {
            // Also catches the checked reflection exceptions from newInstance.
            logger.error("记录日志时发生异常", e);
        } finally {
            // Covers a logging failure after the chain returned: the buffered body is still copied
            // to the client.
            if (!inChain && resWrapper != null && !resWrapper.isCommitted()) {
                resWrapper.copyBodyToResponse();
            }
        }
    }

    /**
     * Defaults to utf-8; a charset parameter in Content-Type replaces it, e.g. "application/json;
     * charset=GBK" gives GBK, and an explicit request encoding wins over both. Quotes around the
     * name are dropped, and a name that is no known charset gives utf-8.
     */
    private Charset getContentCharset(HttpServletRequest request) {
        String contentType = request.getContentType();
        // 默认字符集
        String charset = "utf-8";
        if (contentType != null && contentType.contains(";")) {
            // Only the first parameter after ';' is checked, so "text/plain; format=x;
            // charset=GBK" stays utf-8.
            String param = contentType.split("[;]", -1)[1].trim();
            // 只取 charset= 后面的值
            if (param.toLowerCase().startsWith("charset=")) {
                charset = param.substring("charset=".length()).trim();
            }
        }

        if (request.getCharacterEncoding() != null) {
            charset = request.getCharacterEncoding();
        }

        try {
            return Charset.forName(charset.replace("\"", ""));
        } catch (IllegalArgumentException e) {
            // 未知字符集按默认 utf-8 读取
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Case-sensitive substring test; null counts as not a stream.
     */
    private boolean isContentTypeStream(String contentType) {
        if (contentType == null)
            return false;
        if (contentType.contains("stream")) {
            return true;
        }
        return false;
    }

    /**
     * The filter holds nothing that needs releasing.
     */
    public void destroy() {
    }

    /**
     * Adds no behaviour to ContentCachingRequestWrapper. The two-argument constructor caps the
     * cached bytes at contentCacheLimit.
     */
    private static class ContentTwiceReadHttpServletRequestWrapper extends ContentCachingRequestWrapper {

        public ContentTwiceReadHttpServletRequestWrapper(HttpServletRequest request, int contentCacheLimit) {
            super(request, contentCacheLimit);
        }

        public ContentTwiceReadHttpServletRequestWrapper(HttpServletRequest request) {
            super(request);
        }
    }
}
