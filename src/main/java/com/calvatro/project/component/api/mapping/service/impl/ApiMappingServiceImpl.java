/*
 * Looks up API mappings by their source URI, ignoring rows whose isDeleted flag is not 0, and
 * keeps results in ProjectCacheManager under the configured cacheType. getApiMapping builds an
 * ApiMapping and attaches its inbound (type 0) and outbound (type 1) ApiParamMapping, each filled
 * with items in sortValue order. getMappingUri reads only the target URI column. cacheType has to
 * be set through its setter before init runs, otherwise init fails. Only found results are cached,
 * so a URI with no mapping queries the database again on every call.
 */
package com.calvatro.project.component.api.mapping.service.impl;

import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.project.component.api.mapping.mapper.ApiMappingMapper;
import com.calvatro.project.component.api.mapping.mapper.ApiParamMappingItemMapper;
import com.calvatro.project.component.api.mapping.mapper.ApiParamMappingMapper;
import com.calvatro.project.component.api.mapping.model.vo.ApiMapping;
import com.calvatro.project.component.api.mapping.model.vo.ApiParamMapping;
import com.calvatro.project.component.api.mapping.model.vo.ApiParamMappingItem;
import com.calvatro.project.component.api.mapping.service.ApiMappingService;
import com.calvatro.project.component.cache.ICacheType;
import com.calvatro.project.component.cache.ProjectCacheManager;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.util.Assert;

public class ApiMappingServiceImpl implements ApiMappingService {
    @Resource
    private ApiMappingMapper apiMappingMapper;
    @Resource
    private ApiParamMappingMapper apiParamMappingMapper;
    @Resource
    private ApiParamMappingItemMapper apiParamMappingItemMapper;
    @Resource
    private ProjectCacheManager projectCacheManager;
    /**
     * Not injected by annotation; it is required by init and is passed to every cache get and put.
     */
    private ICacheType cacheType;

    @PostConstruct
    public void init() {
        // Spring's Assert.notNull throws IllegalArgumentException, so the bean fails at startup
        // instead of on the first lookup.
        Assert.notNull(cacheType, "Property cacheType is required");
        Assert.notNull(projectCacheManager, "Property projectCacheManager is required");
    }

    @Override
    public ApiMapping getApiMapping(String uri) {
        // The prefix keeps the two lookups for one URI apart within the same cache type; uri "/a"
        // gives "getApiMapping-/a" here and "getMappingUri-/a" in getMappingUri.
        String cacheKey = "getApiMapping-" + uri;
        ApiMapping apiMapping = projectCacheManager.get(cacheType, cacheKey);
        if (apiMapping != null) return apiMapping;

        apiMapping = apiMappingMapper.getForEntity(
            new EntityQueryParam(ApiMapping.class)
                .eq("fromUri", uri)
                .eq("isDeleted" , 0));
        if (apiMapping != null) {
            // Type 0 rows supply the inbound side and type 1 rows the outbound side; either may be
            // absent and stays null.
            ApiParamMapping in = getApiParamMapping(apiMapping.getId(), 0);
            apiMapping.setIn(in);
            if (in != null) {
                List<ApiParamMappingItem> items = listApiParamMappingItems(in.getId());
                in.setItems(items);
            }

            ApiParamMapping out = getApiParamMapping(apiMapping.getId(), 1);
            apiMapping.setOut(out);
            if (out != null) {
                List<ApiParamMappingItem> items = listApiParamMappingItems(out.getId());
                out.setItems(items);
            }

            // The put happens only after both sides and their items are attached, so a cache hit
            // returns a fully assembled mapping.
            projectCacheManager.put(cacheType, cacheKey, apiMapping);
        }
        return apiMapping;
    }

    @Override
    public String getMappingUri(String uri) {
        String cacheKey = "getMappingUri-" + uri;
        String toUri = projectCacheManager.get(cacheType, cacheKey);
        if (toUri != null) return toUri;

        toUri = apiMappingMapper.getForString(
            new QueryParam(new String[]{"toUri"})
                .eq("fromUri", uri)
                .eq("isDeleted", 0));
        // A null result is not put into the cache, so a null from the cache means "not cached"
        // rather than "no mapping".
        if (toUri != null) {
            projectCacheManager.put(cacheType, cacheKey, toUri);
        }
        return toUri;
    }

    /**
     * Expects at most one live row per mapping id and direction type, and returns null when none
     * exists.
     */
    private ApiParamMapping getApiParamMapping(Long apiMappingId, int type) {
        return apiParamMappingMapper.getForEntity(
            new EntityQueryParam(ApiParamMapping.class)
                .eq("apiMappingId", apiMappingId)
                .eq("type", type)
                .eq("isDeleted", 0));

    }

    /**
     * The ascending sortValue order sets the list order that the first-match lookups in
     * ApiParamMapping rely on.
     */
    private List<ApiParamMappingItem> listApiParamMappingItems(Long apiParamMappingId) {
        return apiParamMappingItemMapper.listForEntity(
            new EntityQueryParam(ApiParamMappingItem.class)
                .eq("apiParamMappingId", apiParamMappingId)
                .eq("isDeleted", 0)
                .asc("sortValue"));
    }


    public ProjectCacheManager getProjectCacheManager() {
        return projectCacheManager;
    }

    public void setProjectCacheManager(ProjectCacheManager projectCacheManager) {
        this.projectCacheManager = projectCacheManager;
    }

    public ICacheType getCacheType() {
        return cacheType;
    }

    public void setCacheType(ICacheType cacheType) {
        this.cacheType = cacheType;
    }
}
