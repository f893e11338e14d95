/*
 * Looks up a mapping for each request path and, when one exists, changes what downstream handlers
 * see: the URI, URL and method are redirected, and parameters or the JSON body are translated by
 * the mapping's "in" rules. When the mapping's "out" rules have items, the response is buffered
 * and its JSON body is rewritten after the chain returns. The request wrapper relies on
 * ContentCachingRequestWrapper to keep the raw body, so it can read the body for mapping and still
 * hand a stream to downstream code. The response rewrite runs only when the filter calls
 * copyBodyToResponse(true) after chain.doFilter.
 */
package com.calvatro.project.component.api.mapping;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.project.component.api.mapping.model.vo.ApiMapping;
import com.calvatro.project.component.api.mapping.model.vo.ApiParamMapping;
import com.calvatro.project.component.api.mapping.model.vo.ApiParamMappingItem;
import com.calvatro.project.component.api.mapping.model.vo.ApiParamValueType;
import com.calvatro.project.component.api.mapping.service.ApiMappingService;
import com.calvatro.project.component.api.mapping.util.JsonMapping;
import com.calvatro.project.component.api.mapping.util.JsonMappingItem;
import com.calvatro.project.util.WebUtils;
import com.calvatro.util.BeanUtils;
import com.calvatro.util.value.ValueUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

public class ApiMappingFilter implements Filter {

    /**
     * Attribute names under which the request wrapper stores the unmapped URI and URL each time it
     * returns a mapped value, so downstream code can still find the path the client used.
     */
    public static final String ORIGINAL_REQUEST_URI = "original_request_uri";
    public static final String ORIGINAL_REQUEST_URL = "original_request_url";

    private static final Logger logger = LoggerFactory.getLogger(ApiMappingFilter.class);

    /**
     * Resolves a request path to its ApiMapping; a null result lets the request and response pass
     * through unwrapped.
     */
    @Autowired
    private ApiMappingService apiMappingService;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        mappingRequestParams(request, response, chain);
    }

    private void mappingRequestParams(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = req;
        ServletResponse response = res;
        String path = WebUtils.getRequestURI(req);
        if (logger.isDebugEnabled()) {
            logger.debug("Processing uri : " + path);
        }
        // The path from WebUtils.getRequestURI is the lookup key for the mapping.
        ApiMapping vo = apiMappingService.getApiMapping(path);
        if (vo != null) {
            logger.info("Mapping path {} to {}", vo.getFromUri(), vo.getToUri());
            logger.info("Mapping request : " + vo.getIn());
            // The request is wrapped whenever a mapping exists, even with no "in" items, because
            // URI, URL and method redirection do not depend on those items.
            request = new ApiMappingRequestWrapper(req, vo);

            // The response is wrapped only when "out" has items, so unmapped responses stream
            // straight to the client without buffering.
            if (requireMapping(vo.getOut())) {
                logger.info("Mapping response : " + vo.getOut());
                response = new ApiMappingResponseWrapper(res, vo.getOut());
            }
        }
        chain.doFilter(request, response);
        // ContentCachingResponseWrapper holds the whole body, so the body reaches the client only
        // through this call; passing true is what triggers the JSON rewrite.
        if (response instanceof ApiMappingResponseWrapper) {
            ((ApiMappingResponseWrapper)response).copyBodyToResponse(true);

        }
    }

    /**
     * Returns true only for a non-null mapping with at least one item. Both the filter and the
     * request wrapper use it to decide whether to pass calls through unchanged.
     */
    private static boolean requireMapping(ApiParamMapping vo) {
        if (vo == null) {
            return false;
        }
        return !CollectionUtils.isEmpty(vo.getItems());
    }

    @Override
    public void destroy() {
    }

    private static class ApiMappingRequestWrapper extends ContentCachingRequestWrapper {

        /**
         * Holds the full mapping, used for URI, URL and method redirection, while vo holds only
         * its "in" rules.
         */
        private ApiMapping apiMapping;

        private ApiParamMapping vo;

        /**
         * Caches the stream built on the first getInputStream call, so the body is mapped once and
         * later calls return the same object.
         */
        private ServletInputStream inputStream;

        private BufferedReader reader;

        /**
         * Caches the decoded raw body. It stays null while the body is empty, so an empty body is
         * read again on every call.
         */
        private String requestBodyContent;

        public ApiMappingRequestWrapper(HttpServletRequest request, ApiMapping apiMapping) {
            super(request);
            this.apiMapping = apiMapping;
            this.vo = apiMapping.getIn();
            // Sets the servlet include request-URI attribute to the target URI, so code that reads
            // that attribute sees the mapped path.
            setAttribute("javax.servlet.include.request_uri", apiMapping.getToUri());
        }

        @Override
        public String getRequestURI() {
            // When a target URI exists, the original URI is recorded on every call before the
            // target is returned.
            if (apiMapping.getToUri() != null) {
                setAttribute(ORIGINAL_REQUEST_URI, super.getRequestURI());
                return apiMapping.getToUri();
            }
            return super.getRequestURI();
        }

        @Override
        public StringBuffer getRequestURL() {
            StringBuffer buff = super.getRequestURL();
            int idx = apiMapping.getToUri() != null ? buff.indexOf(apiMapping.getFromUri()) : -1;
            if (idx != -1) {
                setAttribute(ORIGINAL_REQUEST_URL, buff.toString());
                return buff.replace(idx, idx + apiMapping.getFromUri().length(), apiMapping.getToUri());
            }
            return buff;
        }

        @Override
        public String getMethod() {
            if (apiMapping.getToMethod() != null) {
                return apiMapping.getToMethod();
            }
            return super.getMethod();
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // With no "in" items, the raw caching stream is returned and no mapping happens.
            if (!requireMapping(vo)) {
                return super.getInputStream();
            }
            if (inputStream == null) {
                inputStream = super.getInputStream();

                if (!CollectionUtils.isEmpty(vo.getItems())) {
                    String toContent = null;
                    // A body that starts with "[" and ends with "]" is mapped element by element
                    // as an array; any other non-blank body is parsed as one object.
                    // getRequestBodyContent reads the raw stream to its end, so the replacement
                    // stream must supply the bytes.
                    if (vo.isJson2Json()) {
                        String content = getRequestBodyContent();
                        if (StringUtils.hasText(content)) {
                            List<JsonMappingItem> items = convertJsonMappingItems(vo.getItems());
                            if (content.startsWith("[") && content.endsWith("]")) {
                                JSONArray fromArray = JSON.parseArray(content);
                                JSONArray toArray = JsonMapping.mappingJsonArray(fromArray, items);
                                toContent = toArray.toJSONString();
                            } else {
                                JSONObject fromJson = JSON.parseObject(content);
                                JSONObject toJson = JsonMapping.mappingJsonObject(fromJson, items);
                                toContent = toJson.toJSONString();
                            }
                        }
                    }
                    // Builds a JSON object from the request parameters. A key with a rule is
                    // stored under its toPath with its value converted to the target type, and
                    // other keys are copied as they are. If two keys land on the same path, the
                    // later put wins. When json2json is also set, this result replaces its output.
                    if (vo.isParam2Json()) {
                        JSONObject json = new JSONObject();
                        Map<String, Object> map = WebUtils.getParameterMap(this);
                        for (String key : map.keySet()) {
                            Object obj = map.get(key);
                            ApiParamMappingItem item = vo.getItemOfFromPath(key);
                            if (item != null) {
                                json.put(item.getToPath(), convertValue(obj, item));
                            } else {
                                json.put(key, obj);
                            }
                        }
                        toContent = json.toJSONString();
                    }

                    if (toContent != null) {
                        // The bytes use the request's character encoding, the same one that
                        // getReader and getRequestBodyContent decode with.
                        final ByteArrayInputStream bais = new ByteArrayInputStream(toContent.getBytes(getCharacterEncoding()));
                        // the mapped stream replaces the field, so state calls go to the original stream
                        final ServletInputStream rawInputStream = inputStream;
                        inputStream = new ServletInputStream() {
                            public int read () throws IOException {
                                return bais.read();
                            }

                            // super.close() comes from InputStream; the mapped bytes live in bais,
                            // which is closed after it.
                            public void close() throws IOException {
                                super.close();
                                bais.close();
                            }

                            @Override
                            public boolean isFinished() {
                                return rawInputStream.isFinished();
                            }

                            @Override
                            public boolean isReady() {
                                return rawInputStream.isReady();
                            }

                            @Override
                            public void setReadListener(ReadListener listener) {
                                rawInputStream.setReadListener(listener);
                            }
                        };
                    }
                }
            }
            return inputStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            if (!requireMapping(vo)) {
                return super.getReader();
            }
            if (reader == null) {
                // The reader wraps this wrapper's getInputStream, so it reads the mapped body. It
                // is cached so repeated calls share one read position.
                reader = new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding()));
            }
            return reader;
        }

        @Override
        public String getParameter(String name) {
            if (!requireMapping(vo)) {
                return super.getParameter(name);
            }
            // The requested name is treated as a mapped key; getFromKey gives the key to look up
            // in the source, and unmapped names are used as they are.
            String fromKey = vo.getFromKey(name);
            if (fromKey == null) {
                fromKey = name;
            }
            if (vo.isParam2Param()) {
                return super.getParameter(fromKey);
            }
            if (vo.isJson2Param()) {
                // Each call parses the cached body again; a dotted key walks into nested objects.
                // An empty body, or a mode that is neither param2param nor json2param, falls back
                // to the original name.
                String content = getRequestBodyContent();
                if (StringUtils.hasText(content)) {
                    JSONObject json = JSON.parseObject(content);
                    Object value = getValueFromJson(json, fromKey);
                    return value != null ? value.toString() : null;
                }
            }

            return super.getParameter(name);
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            Map<String, String[]> parameterMap = super.getParameterMap();
            if (!requireMapping(vo)) {
                return parameterMap;
            }
            if (vo.isParam2Param() || vo.isJson2Param()) {
                // A new map is built, so the original parameter map is not changed. In param2param
                // mode keys are renamed with getToKey, and if two keys rename to the same target,
                // the last one iterated in the map wins. In json2param mode only top-level body
                // keys are listed and query parameters are left out; an empty body gives an empty
                // map.
                Map<String, String[]> rslt = Maps.newHashMap();
                if (vo.isParam2Param()) {
                    for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
                        rslt.put(ValueUtils.ifNull(vo.getToKey(entry.getKey()), entry.getKey()), entry.getValue());
                    }
                } else {
                    String content = getRequestBodyContent();
                    if (StringUtils.hasText(content)) {
                        JSONObject json = JSON.parseObject(content);
                        for (String key : json.keySet()) {
                            Object obj = json.get(key);
                            rslt.put(ValueUtils.ifNull(vo.getToKey(key), key), obj2StrArray(obj));
                        }
                    }
                }
                return rslt;
            } else {
                return parameterMap;
            }
        }

        @Override
        public String[] getParameterValues(String name) {
            if (!requireMapping(vo)) {
                return super.getParameterValues(name);
            }
            String fromKey = vo.getFromKey(name);
            if (fromKey == null) {
                fromKey = name;
            }
            if (vo.isParam2Param()) {
                return super.getParameterValues(fromKey);
            }

            if (vo.isJson2Param()) {
                String content = getRequestBodyContent();
                if (StringUtils.hasText(content)) {
                    JSONObject json = JSON.parseObject(content);
                    Object value = getValueFromJson(json, fromKey);
                    // A JSON array value gives one string per element; see obj2StrArray.
                    return obj2StrArray(value);
                }
            }
            return super.getParameterValues(name);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            Enumeration<String> enu = super.getParameterNames();
            if (!requireMapping(vo)) {
                return enu;
            }
            if (vo.isParam2Param() || vo.isJson2Param()) {
                // Names are copied into a list so the renamed view can be enumerated. In
                // json2param mode, renamed body keys come first, then original parameter names not
                // already listed; when the body is empty, the list stays empty and no names are
                // returned.
                final List<String> paramNames = Lists.newArrayList();
                if (vo.isParam2Param()) {
                    while (enu.hasMoreElements()) {
                        String name = enu.nextElement();
                        paramNames.add(ValueUtils.ifNull(vo.getToKey(name), name));
                    }
                } else {
                    String content = getRequestBodyContent();
                    if (StringUtils.hasText(content)) {
                        JSONObject json = JSON.parseObject(content);
                        for (String key : json.keySet()) {
                            paramNames.add(ValueUtils.ifNull(vo.getToKey(key), key));
                        }
                        while (enu.hasMoreElements()) {
                            String name = enu.nextElement();
                            if(!paramNames.contains(name)) {
                                paramNames.add(name);
                            }
                        }
                    }
                }
                return new Enumeration<String>() {
                    private int index;
                    @Override
                    public boolean hasMoreElements() {
                        return index < paramNames.size();
                    }

                    @Override
                    public String nextElement() {
                        return paramNames.get(index++);
                    }
                };
            }
            return enu;
        }

        /**
         * Uses the bytes the caching wrapper already holds when the body was read earlier;
         * otherwise it reads the raw stream from super, which skips this wrapper's mapped stream,
         * so the cache fills with the raw body. Read errors are ignored and leave the result null.
         */
        private String getRequestBodyContent() {
            if (requestBodyContent == null) {
                byte[] content = super.getContentAsByteArray();
                if (content == null || content.length == 0) {
                    try {
                        // drain the stream so the caching wrapper holds the whole body
                        BufferedReader br = new BufferedReader(new InputStreamReader(super.getInputStream(), getCharacterEncoding()));
                        // The lines are thrown away; only the caching side effect matters.
                        while (br.readLine() != null) {}
                        content = super.getContentAsByteArray();
                        br.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
                if (content != null && content.length > 0) {
                    // Decoded with the request encoding, the same encoding used to write the
                    // mapped stream.
                    requestBodyContent = new String(content, Charset.forName(getCharacterEncoding()));
                }
            }
            return requestBodyContent;
        }

        /**
         * For example, "a.b.c" returns json["a"]["b"]["c"]. Each dot steps one object level
         * deeper; a missing level gives null.
         */
        private Object getValueFromJson(JSONObject json, String key) {
            int idx = key.indexOf(".");
            if (idx != -1) {
                JSONObject obj = json.getJSONObject(key.substring(0, idx));
                return obj != null ? getValueFromJson(obj, key.substring(idx + 1)) : null;
            } else {
                return json.get(key);
            }
        }

        /**
         * Null gives null. An Object[] or a collection, such as a JSON array, gives one string per
         * element. Any other value gives a one-element array.
         */
        private String[] obj2StrArray(Object obj) {
            String[] value = null;
            // A collection is turned into an array first, so both cases share the per-element loop
            // below.
            if (obj instanceof Collection) {
                obj = ((Collection<?>) obj).toArray();
            }
            if (obj != null) {
                if (obj.getClass().isArray()) {
                    Object[] objs = (Object[])obj;
                    value = new String[objs.length];
                    for (int i = 0; i < objs.length; i ++) {
                        value[i] = ValueUtils.convert(objs[i], String.class);
                    }
                } else {
                    value = new String[]{ValueUtils.convert(obj, String.class)};
                }
            }
            return value;
        }

        /**
         * Converts a parameter value to the Java type named by the rule's toValueType; only the
         * param2json branch uses it.
         */
        private static Object convertValue(Object obj, ApiParamMappingItem item) {
            return ValueUtils.convert(obj, ApiParamValueType.from(item.getToValueType()).getType());
        }

    }

    /**
     * Turns each rule into a JsonMappingItem, with its from and to paths and with value-type names
     * resolved to Java types through ApiParamValueType. Request and response mapping share it, and
     * it runs again on every mapped body.
     */
    private static List<JsonMappingItem> convertJsonMappingItems(List<ApiParamMappingItem> items) {
        List<JsonMappingItem> rslt = Lists.newArrayListWithExpectedSize(items.size());
        for(ApiParamMappingItem item : items) {
            rslt.add(new JsonMappingItem(item.getFromPath(), item.getToPath(),
                    ApiParamValueType.from(item.getFromValueType()).getType(),
                    ApiParamValueType.from(item.getToValueType()).getType()));
        }
        return rslt;
    }

    /**
     * Buffers the whole response body so it can be rewritten by the "out" rules before anything
     * reaches the client.
     */
    private static class ApiMappingResponseWrapper extends ContentCachingResponseWrapper {

        private ApiParamMapping vo;

        public ApiMappingResponseWrapper(HttpServletResponse response, ApiParamMapping vo) {
            super(response);
            this.vo = vo;
        }

        @Override
        protected void copyBodyToResponse(boolean complete) throws IOException {
            HttpServletResponse rawResponse = (HttpServletResponse)getResponse();
            // Only json2json rules are applied to responses; any other mode logs an error and
            // copies the body unchanged on every call.
            if (!vo.isJson2Json()) {
                logger.error("Api parameter mapping only supports json to json on response");
                super.copyBodyToResponse(complete);
                return;
            }
            // The rewrite runs only on the final call and only while the raw response is
            // uncommitted. An empty buffered body writes nothing here.
            if (complete && !rawResponse.isCommitted()) {
                byte[] contentBytes = super.getContentAsByteArray();
                String toContent = null;
                if (contentBytes != null && contentBytes.length > 0) {
                    // Decodes with the response encoding, or UTF-8 when none is set; the rewritten
                    // body is encoded the same way.
                    String content = new String(contentBytes, getResponseCharacterEncoding());
                    List<JsonMappingItem> items = convertJsonMappingItems(vo.getItems());

                    if (content.startsWith("[") && content.endsWith("]")) {
                        JSONArray fromArray = JSON.parseArray(content);
                        JSONArray toArray = JsonMapping.mappingJsonArray(fromArray, items);
                        toContent = toArray.toJSONString();
                    } else if (JSON.isValidObject(content)) {
                        JSONObject fromJson = JSON.parseObject(content);
                        // The object is mapped from a deep copy of the parsed JSON, while the
                        // array branch maps the parsed array directly.
                        JSONObject toJson = JsonMapping.mappingJsonObject(BeanUtils.deepClone(fromJson), items);
                        toContent = toJson.toJSONString();
                    } else {
                        // A body that is no JSON object, such as an HTML error page, goes out
                        // as it is.
                        super.copyBodyToResponse(complete);
                    }
                }
                if (toContent != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(toContent.getBytes(getResponseCharacterEncoding()));
                    // The Content-Length is set from the rewritten bytes, because mapping can
                    // change the body's length.
                    rawResponse.setContentLength(baos.size());
                    baos.writeTo(rawResponse.getOutputStream());
                    baos.reset();
                }
            }

            if (complete) {
                super.flushBuffer();
            }
        }

        /**
         * Falls back to UTF-8 when the response has no character encoding set, so decoding and
         * encoding the body always have a charset.
         */
        private String getResponseCharacterEncoding() {
            String characterEncoding = super.getCharacterEncoding();
            if (characterEncoding == null) {
                return "UTF-8";
            }
            return characterEncoding;
        }

    }
}
