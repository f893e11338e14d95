/*
 * Tests ApiMappingFilter against mapping rules read from an in-memory H2 database in MySQL mode.
 * The context wires the MyBatis mappers, a memory cache for TestCacheType.API, the mapping service
 * and the filter, and start creates the schema and inserts the rows. Each api_mapping row maps a
 * from_uri to an optional target URI and method. Its api_param_mapping rows are request mappings
 * (type 0) or response mappings (type 1), each with a source and target kind, and their items map
 * paths between value types in sort_value order. The run helper sends a request through the filter
 * to a servlet that records what it receives. Rows with is_deleted 1 are not used.
 */
package com.calvatro.project.component.api.mapping;

import com.alibaba.fastjson.JSON;
import com.calvatro.project.component.api.mapping.mapper.ApiMappingMapper;
import com.calvatro.project.component.api.mapping.model.vo.ApiMapping;
import com.calvatro.project.component.api.mapping.model.vo.ApiParamValueType;
import com.calvatro.project.component.api.mapping.service.impl.ApiMappingServiceImpl;
import com.calvatro.project.component.cache.ProjectSpringCacheManager;
import com.calvatro.project.component.cache.TestCacheType;
import com.calvatro.project.component.cache.impl.MemoryCache;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import java.math.BigDecimal;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

public class ApiMappingFilterTest {

    @Configuration
    @MapperScan(basePackageClasses = ApiMappingMapper.class)
    static class Config {
        @Bean
        DataSource dataSource() {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open;
            // without it the inserted rows would vanish when the last connection closes.
            return new DriverManagerDataSource("jdbc:h2:mem:apiMappingFilterTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
        }

        @Bean
        SqlSessionFactoryBean sqlSessionFactory(DataSource ds) {
            SqlSessionFactoryBean f = new SqlSessionFactoryBean();
            f.setDataSource(ds);
            return f;
        }

        @Bean
        ProjectSpringCacheManager projectCacheManager() {
            // The manager holds only the API cache, so the service must use that type;
            // unknownCacheNameFails in the cache manager's test shows that an unknown name throws.
            return TestCacheType.manager(new MemoryCache(TestCacheType.API.name()));
        }

        @Bean
        ApiMappingServiceImpl apiMappingService() {
            ApiMappingServiceImpl s = new ApiMappingServiceImpl();
            // Points the service at API, the one cache the manager holds.
            s.setCacheType(TestCacheType.API);
            return s;
        }

        @Bean
        ApiMappingFilter apiMappingFilter() {
            return new ApiMappingFilter();
        }
    }

    private static AnnotationConfigApplicationContext ctx;
    private static ApiMappingFilter filter;
    /**
     * Together with body, this is overwritten by each run and describes only the last request the
     * servlet saw.
     */
    private static HttpServletRequest seen;
    private static String body;

    @BeforeClass
    public static void start() {
        ctx = new AnnotationConfigApplicationContext(Config.class);
        DataSource ds = ctx.getBean(DataSource.class);
        // The schema script must run before the inserts. batchUpdate then executes the three
        // statements in order, mappings before params before items.
        new ResourceDatabasePopulator(new ClassPathResource("sql/api_mapping.sql")).execute(ds);
        // Mapping 2 has no target URI or method, so its request keeps /j2p and POST. Mapping 5 is
        // deleted, so /gone passes through untouched. Mapping 6 has only a param-to-param response
        // mapping.
        new JdbcTemplate(ds).batchUpdate(
                "INSERT INTO api_mapping (id, from_uri, to_uri, to_method, is_deleted) VALUES"
                        + " (1, '/p2p', '/to/p2p', 'PUT', 0), (2, '/j2p', NULL, NULL, 0), (3, '/p2j', '/to/p2j', 'POST', 0),"
                        + " (4, '/j2j', '/to/j2j', NULL, 0), (5, '/gone', '/to/gone', NULL, 1), (6, '/plain', '/to/plain', NULL, 0)",
                "INSERT INTO api_param_mapping (id, api_mapping_id, type, from_type, to_type, is_deleted) VALUES"
                        + " (11, 1, 0, 'param', 'form', 0), (12, 1, 1, 'json', 'json', 1), (21, 2, 0, 'json', 'parameter', 0),"
                        + " (31, 3, 0, 'form', 'json', 0), (41, 4, 0, 'json', 'json', 0), (42, 4, 1, 'json', 'json', 0),"
                        + " (61, 6, 1, 'param', 'param', 0)",
                "INSERT INTO api_param_mapping_item (id, api_param_mapping_id, from_path, to_path, from_value_type,"
                        + " to_value_type, sort_value, is_deleted) VALUES"
                        + " (101, 11, 'name', 'user', 'str', 'str', 2, 0), (102, 11, 'login', 'user', 'str', 'str', 1, 0),"
                        + " (103, 11, 'x', 'y', 'str', 'str', 0, 1), (120, 12, 'a', 'b', 'str', 'str', 0, 0),"
                        + " (201, 21, 'user.name', 'name', 'str', 'str', 1, 0), (202, 21, 'age', 'years', 'int', 'int', 2, 0),"
                        + " (301, 31, 'age', 'age', 'str', 'Integer', 1, 0), (302, 31, 'price', 'cost', 'str', 'decimal', 2, 0),"
                        + " (401, 41, 'a', 'x', 'str', 'str', 1, 0), (402, 41, 'a.b', 'x.y', 'str', 'long', 2, 0),"
                        + " (403, 41, 'list', 'items', 'str', 'str', 3, 0), (404, 41, 'list.c', 'items.d', 'str', 'int', 4, 0),"
                        + " (421, 42, 'code', 'status', 'str', 'int', 1, 0), (422, 42, 'data.v', 'data.value', 'str', 'str', 2, 0),"
                        + " (601, 61, 'a', 'b', 'str', 'str', 1, 0)");
        // Taken from the context so that it has the mapping service wired in.
        filter = ctx.getBean(ApiMappingFilter.class);
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    /** Runs the filter; the servlet behind it records the request it sees and its body, and answers with out. */
    private static MockHttpServletResponse run(MockHttpServletRequest req, String out) throws Exception {
        MockHttpServletResponse res = new MockHttpServletResponse();
        filter.doFilter(req, res, new MockFilterChain(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest r, HttpServletResponse s) throws java.io.IOException {
                // The reference is kept so assertions can inspect, after doFilter returns, the
                // request the filter produced.
                seen = r;
                body = StreamUtils.copyToString(r.getInputStream(), UTF_8);
                s.setContentType("application/json;charset=UTF-8");
                // Written as JSON so that a response mapping, if one is present, can rewrite it
                // before the client reads it.
                s.getWriter().write(out);
            }
        }));
        return res;
    }

    private static MockHttpServletRequest req(String method, String uri, String json) {
        MockHttpServletRequest req = new MockHttpServletRequest(method, uri);
        // A null json gives a request with no body and no content type, as the param-sourced
        // mappings need.
        if (json != null) {
            req.setContentType("application/json;charset=UTF-8");
            req.setContent(json.getBytes(UTF_8));
        }
        return req;
    }

    @Test
    public void paramToParamUnderTargetUriUrlAndMethod() throws Exception {
        MockHttpServletRequest req = req("GET", "/p2p", null);
        req.setParameter("name", "Tom");
        req.setParameter("login", "tom1");
        // x's only item (103) is deleted, so x survives under its own name.
        req.setParameter("x", "5");
        MockHttpServletResponse res = run(req, "{\"a\":1}");
        assertEquals("/to/p2p", seen.getRequestURI());
        assertEquals("http://localhost/to/p2p", seen.getRequestURL().toString());
        assertEquals("PUT", seen.getMethod());
        assertEquals("/p2p", seen.getAttribute(ApiMappingFilter.ORIGINAL_REQUEST_URI));
        // items in sort_value order: "login" is the first source of "user"; the deleted item x->y is ignored
        assertEquals("tom1", seen.getParameter("user"));
        assertArrayEquals(new String[]{"tom1"}, seen.getParameterValues("user"));
        assertNull(seen.getParameter("y"));
        // The mapped sources name and login are replaced by their target user, while the unmapped
        // x is kept.
        assertEquals(new HashSet<>(Arrays.asList("user", "x")), seen.getParameterMap().keySet());
        assertEquals(seen.getParameterMap().keySet(), new HashSet<>(Collections.list(seen.getParameterNames())));
        // the deleted response mapping leaves the body alone
        assertEquals("{\"a\":1}", res.getContentAsString());
    }

    @Test
    public void jsonBodyToParams() throws Exception {
        run(req("POST", "/j2p", "{\"user\":{\"name\":\"Tom\"},\"age\":3}"), "{}");
        assertEquals("/j2p", seen.getRequestURI());
        assertEquals("http://localhost/j2p", seen.getRequestURL().toString());
        assertEquals("POST", seen.getMethod());
        assertEquals("Tom", seen.getParameter("name"));
        // The number 3 in the body becomes the string parameter "3".
        assertArrayEquals(new String[]{"3"}, seen.getParameterValues("years"));
        assertArrayEquals(new String[]{"3"}, seen.getParameterMap().get("years"));
        // Only the path user.name was read, so the top-level key user is kept as a parameter
        // holding its JSON text, while age is replaced by years.
        assertEquals("{\"name\":\"Tom\"}", seen.getParameterMap().get("user")[0]);
        assertEquals(new HashSet<>(Arrays.asList("user", "years")), new HashSet<>(Collections.list(seen.getParameterNames())));
    }

    @Test
    public void jsonBodyWithoutTheNestedObjectAndWithAnArray() throws Exception {
        // A missing nested object yields no name parameter, and an array yields one value per
        // element.
        run(req("POST", "/j2p", "{\"age\":[3,4]}"), "{}");
        assertNull(seen.getParameter("name"));
        assertArrayEquals(new String[]{"3", "4"}, seen.getParameterValues("years"));
        assertArrayEquals(new String[]{"3", "4"}, seen.getParameterMap().get("years"));
    }

    @Test
    public void paramsToJsonBodyWithItemTypes() throws Exception {
        MockHttpServletRequest req = req("GET", "/p2j", null);
        req.setParameter("age", "30");
        req.setParameter("price", "9.50");
        req.setParameter("other", "x");
        run(req, "{}");
        // The method comes from to_method, so the GET arrives as POST.
        assertEquals("POST", seen.getMethod());
        Map<String, Object> json = JSON.parseObject(body);
        // Item types convert the values: "30" as Integer becomes the number 30, and the decimal
        // alias gives a BigDecimal keeping the scale of "9.50". The unmapped other is copied,
        // giving 3 keys: age, cost and other.
        assertEquals(30, json.get("age"));
        assertEquals(new BigDecimal("9.50"), json.get("cost"));
        assertEquals("x", json.get("other"));
        assertEquals(3, json.size());
    }

    @Test
    public void jsonToJsonRequestAndResponse() throws Exception {
        // For the request, a.b "1" becomes x.y 1 as a long, and each list element's c becomes
        // items' d as an int. The unmapped key k is kept.
        MockHttpServletResponse res = run(req("POST", "/j2j", "{\"a\":{\"b\":\"1\"},\"list\":[{\"c\":\"2\"}],\"k\":true}"),
                "{\"code\":\"0\",\"data\":{\"v\":\"好\"},\"tags\":[\"red\",\"blue\"]}");
        assertEquals("/to/j2j", seen.getRequestURI());
        assertEquals(JSON.parseObject("{\"x\":{\"y\":1},\"items\":[{\"d\":2}],\"k\":true}"), JSON.parseObject(body));
        String out = res.getContentAsString(UTF_8);
        // For the response, code "0" becomes status 0, data.v moves to data.value, and the
        // unmapped tags is kept.
        assertEquals(JSON.parseObject("{\"status\":0,\"data\":{\"value\":\"好\"},\"tags\":[\"red\",\"blue\"]}"), JSON.parseObject(out));
        // The content length is reset to the rewritten body's byte count, in which 好 takes three
        // bytes in UTF-8.
        assertEquals(out.getBytes(UTF_8).length, res.getContentLength());

        // For a top-level array, each element is mapped on its own, in both the request and the
        // response.
        res = run(req("POST", "/j2j", "[{\"a\":{\"b\":\"7\"}}]"), "[{\"code\":\"1\"},{\"code\":\"2\"}]");
        assertEquals("[{\"x\":{\"y\":7}}]", body);
        assertEquals("[{\"status\":1},{\"status\":2}]", res.getContentAsString());
        assertEquals(res.getContentAsByteArray().length, res.getContentLength());
    }

    @Test
    public void unmappedUrisPassThroughAndOtherResponseModesKeepTheBody() throws Exception {
        // /none has no row and /gone's row is deleted; in both cases the chain receives the same
        // request and response objects.
        for (String uri : new String[]{"/none", "/gone"}) {
            MockHttpServletRequest req = req("POST", uri, "{\"a\":1}");
            MockHttpServletResponse res = new MockHttpServletResponse();
            MockFilterChain chain = new MockFilterChain();
            filter.doFilter(req, res, chain);
            assertSame(req, chain.getRequest());
            assertSame(res, chain.getResponse());
        }
        // /plain has only a param response mapping, so the JSON request body and the JSON response
        // both pass unchanged.
        MockHttpServletResponse res = run(req("POST", "/plain", "{\"a\":1}"), "{\"a\":2}");
        assertEquals("{\"a\":1}", body);
        assertEquals("{\"a\":2}", res.getContentAsString());
    }

    @Test
    public void serviceCachesFoundMappingsOnly() {
        ApiMappingServiceImpl service = ctx.getBean(ApiMappingServiceImpl.class);
        ApiMapping m = service.getApiMapping("/j2j");
        // Returning the same instance shows the second lookup was served from the cache.
        assertSame(m, service.getApiMapping("/j2j"));
        assertEquals(4, m.getIn().getItems().size());
        assertEquals(2, m.getOut().getItems().size());
        assertEquals("/to/p2p", service.getMappingUri("/p2p"));
        assertNull(service.getApiMapping("/gone"));
        assertNull(service.getMappingUri("/none"));
        ProjectSpringCacheManager cache = ctx.getBean(ProjectSpringCacheManager.class);
        // Cache keys are the method name, a hyphen, then the URI.
        assertSame(m, cache.get(TestCacheType.API, "getApiMapping-/j2j"));
        assertEquals("/to/p2p", cache.get(TestCacheType.API, "getMappingUri-/p2p"));
        // The lookup for the deleted /gone returned null and left no entry in the cache.
        assertNull(cache.get(TestCacheType.API, "getApiMapping-/gone"));
    }

    @Test
    public void valueTypesByNameOrAlias() {
        assertEquals(ApiParamValueType.BigDecimal, ApiParamValueType.from("decimal"));
        assertEquals(Long.class, ApiParamValueType.from("Long").getType());
        // Lookup is case-sensitive: "Long" resolves, but "INT" throws, and so does null.
        for (String bad : new String[]{"INT", null}) {
            try {
                ApiParamValueType.from(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
