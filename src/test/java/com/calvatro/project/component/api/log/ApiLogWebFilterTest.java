/*
 * Tests ApiLogWebFilter together with LogManager. A Spring context holding LogManager and the
 * Appender bean is started once, and the static filter is initialised with include and exclude URI
 * patterns. Requests then go through a MockFilterChain to an echoing servlet. Every batch of logs
 * the manager hands to Appender is added to the shared LOGS queue, which tests poll with a
 * five-second timeout rather than reading at once. Log keeps each setter's value in a map under a
 * short key, so assertions can read fields back by key. The last test closes the shared context
 * and builds a new one.
 */
package com.calvatro.project.component.api.log;

import com.calvatro.project.component.log.ILog;
import com.calvatro.project.component.log.LogManager;
import com.calvatro.project.component.log.appender.AbstractLogAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.*;
import org.springframework.util.StreamUtils;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class ApiLogWebFilterTest {

    /**
     * Shared by every test, so an entry no test polls stays queued for the next poll.
     */
    static final BlockingQueue<Log> LOGS = new LinkedBlockingQueue<>();
    private static AnnotationConfigApplicationContext ctx;
    private static final ApiLogWebFilter filter = new ApiLogWebFilter();

    public static class Log implements IApiLog {
        /**
         * Keys are url, method, length, type, charset, ip, reqTime, code, resTime, reqBody,
         * resBody and spent. A setter the filter never calls leaves its key absent, so get returns
         * null for it.
         */
        final Map<String, Object> f = new HashMap<>();
        public void setRequestUrl(String v) { f.put("url", v); }
        public void setRequestMethod(String v) { f.put("method", v); }
        public void setRequestContentLength(int v) { f.put("length", v); }
        public void setRequestContentType(String v) { f.put("type", v); }
        public void setRequestCharset(String v) { f.put("charset", v); }
        public void setRequestIp(String v) { f.put("ip", v); }
        public void setRequestTime(Date v) { f.put("reqTime", v); }
        public void setResponseCode(String v) { f.put("code", v); }
        public void setResponseTime(Date v) { f.put("resTime", v); }
        public void setRequestBody(String v) { f.put("reqBody", v); }
        public void setResponseBody(String v) { f.put("resBody", v); }
        public void setSpentTime(double v) { f.put("spent", v); }
    }

    public static class Appender extends AbstractLogAppender<Log> {
        @Override
        public void append(List<Log> logs) {
            // Copies each batch that LogManager hands over into LOGS, where the test thread is
            // waiting in poll.
            LOGS.addAll(logs);
        }
    }

    /** Echoes the body back under the request's content type. */
    static class Echo extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Reads the full stream. The echo must then equal the body sent, which shows the
            // filter leaves the whole request body readable downstream.
            byte[] body = StreamUtils.copyToByteArray(req.getInputStream());
            // Uses 201 rather than the default 200, so a logged code of "201" shows the value is
            // taken from the real response.
            res.setStatus(201);
            res.setContentType(req.getContentType());
            res.getOutputStream().write(("echo:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Logs are written only while this context runs; queuedLogsWrittenOnStop closes it and
        // builds a replacement.
        ctx = new AnnotationConfigApplicationContext(LogManager.class, Appender.class);
        MockFilterConfig cfg = new MockFilterConfig();
        cfg.addInitParameter("includeUris", "/api/**,/open/*");
        cfg.addInitParameter("excludeUris", "/api/skip/**");
        filter.init(cfg);
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    private static MockHttpServletResponse call(MockHttpServletRequest req, MockFilterChain chain) throws Exception {
        return call(filter, req, chain);
    }

    /**
     * This overload takes the filter as an argument so a differently initialised instance can be
     * run through the same steps.
     */
    private static MockHttpServletResponse call(ApiLogWebFilter filter, MockHttpServletRequest req, MockFilterChain chain) throws Exception {
        MockHttpServletResponse res = new MockHttpServletResponse();
        filter.doFilter(req, res, chain);
        return res;
    }

    private static MockHttpServletRequest post(String uri, String type, String body) {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/app" + uri);
        req.setContextPath("/app");
        req.setContentType(type);
        req.setContent(body.getBytes(StandardCharsets.UTF_8));
        return req;
    }

    @Test
    public void logsSelectedRequestAndClientGetsWholeBody() throws Exception {
        MockHttpServletRequest req = post("/api/user", "application/json;charset=UTF-8", "{\"name\":\"张三\"}");
        req.setQueryString("a=1");
        req.addHeader("X-Forwarded-For", "127.0.0.3, 127.0.0.1");
        MockHttpServletResponse res = call(req, new MockFilterChain(new Echo()));
        assertEquals("echo:{\"name\":\"张三\"}", res.getContentAsString(StandardCharsets.UTF_8));
        assertEquals(201, res.getStatus());

        // poll returns null on timeout, and reading .f then throws NullPointerException, which
        // fails the test.
        Map<String, Object> f = LOGS.poll(5, TimeUnit.SECONDS).f;
        assertEquals("http://localhost/app/api/user?a=1", f.get("url"));
        assertEquals("POST", f.get("method"));
        assertEquals("application/json;charset=UTF-8", f.get("type"));
        // This is the byte length of the UTF-8 body, where each of the two Chinese characters
        // counts three bytes.
        assertEquals(req.getContentLength(), f.get("length"));
        assertEquals("127.0.0.3", f.get("ip"));
        assertEquals("UTF-8", f.get("charset"));
        assertEquals("201", f.get("code"));
        assertEquals("{\"name\":\"张三\"}", f.get("reqBody"));
        assertEquals("echo:{\"name\":\"张三\"}", f.get("resBody"));
        Date reqTime = (Date) f.get("reqTime"), resTime = (Date) f.get("resTime");
        assertFalse(resTime.before(reqTime));
        // Spent time is in seconds: 25 ms between the request and response times gives 0.025.
        assertEquals((resTime.getTime() - reqTime.getTime()) / 1000.0, (Double) f.get("spent"), 0.001);
    }

    /**
     * The servlet's exception must pass through the filter unchanged, as the expected type shows.
     */
    @Test(expected = IllegalStateException.class)
    public void downstreamFailureReachesTheCaller() throws Exception {
        call(post("/api/fail", "application/json", "{}"), new MockFilterChain(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                throw new IllegalStateException();
            }
        }));
    }

    @Test
    public void unselectedRequestsPassUntouchedEmptyIncludeLogsAllStreamBodiesNotLogged() throws Exception {
        // /api/skip/x is included and then excluded, and /other matches no include. Both reach the
        // chain holding the very same request and response objects, so nothing is wrapped.
        for (String uri : new String[]{"/api/skip/x", "/other"}) {
            MockHttpServletRequest req = post(uri, "application/json", "{}");
            MockFilterChain chain = new MockFilterChain(new Echo());
            MockHttpServletResponse res = call(req, chain);
            assertSame(req, chain.getRequest());
            assertSame(res, chain.getResponse());
        }
        // no includeUris: every request is logged
        ApiLogWebFilter all = new ApiLogWebFilter();
        // With no init parameters the include list is empty and every URI is logged.
        all.init(new MockFilterConfig());
        MockHttpServletResponse res = call(all, post("/other/file", "application/octet-stream", "raw"), new MockFilterChain(new Echo()));
        assertEquals("echo:raw", res.getContentAsString());

        Map<String, Object> f = LOGS.poll(5, TimeUnit.SECONDS).f;
        assertEquals("http://localhost/app/other/file", f.get("url"));
        // An octet-stream body is not recorded in either direction, yet the log entry itself is
        // still written.
        assertNull(f.get("reqBody"));
        assertNull(f.get("resBody"));
        assertEquals("201", f.get("code"));
    }

    /** Entries of classes with no appender are skipped; the rest of their batch is written. */
    @Test
    public void logsWithoutAppenderHoldBackNoOthers() throws Exception {
        // Thirty entries, each of a type with no appender, are queued ahead of the one Log.
        for (int i = 0; i < 30; i++) {
            // each proxy's class is a class of its own, with no appender
            LogManager.append((ILog) Proxy.newProxyInstance(new ClassLoader(ILog.class.getClassLoader()) {
            }, new Class<?>[]{ILog.class}, (p, m, a) -> null));
        }
        Log log = new Log();
        LogManager.append(log);
        // The Log still arrives, so the entries that were skipped did not block the rest of the
        // batch.
        assertSame(log, LOGS.poll(5, TimeUnit.SECONDS));
    }

    /** Entries still queued when the LogManager stops are written; a new LogManager runs again. */
    @Test
    public void queuedLogsWrittenOnStop() throws Exception {
        Log log = new Log();
        LogManager.append(log);
        // Closing the context stops the manager, which must still write the entry already queued.
        ctx.close();
        try {
            assertSame(log, LOGS.poll(5, TimeUnit.SECONDS));
        } finally {
            // Placed in finally so that whichever test runs next gets a running context even if
            // the poll fails.
            ctx = new AnnotationConfigApplicationContext(LogManager.class, Appender.class);
        }
    }
}
