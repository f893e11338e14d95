/*
 * Resolves a request URI to its target URI or to its full mapping definition.
 */
package com.calvatro.project.component.api.mapping.service;

import com.calvatro.project.component.api.mapping.model.vo.ApiMapping;

public interface ApiMappingService {
    String getMappingUri(String uri);
    ApiMapping getApiMapping(String uri);
}
