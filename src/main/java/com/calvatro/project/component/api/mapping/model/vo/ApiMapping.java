package com.calvatro.project.component.api.mapping.model.vo;

import com.calvatro.db.annotation.Transient;

/**
 * Maps requests on fromUri to toUri (and toMethod when set), with optional parameter mappings.
 */
public class ApiMapping {
    private Long id;
    private String fromUri;
    private String toUri;
    /**
     * Null keeps the original request method.
     */
    private String toMethod;
    /**
     * Not stored columns; the service fills the inbound and outbound mappings after loading the row.
     */
    @Transient
    private ApiParamMapping in;
    @Transient
    private ApiParamMapping out;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFromUri() {
        return fromUri;
    }

    public void setFromUri(String fromUri) {
        this.fromUri = fromUri;
    }

    public String getToUri() {
        return toUri;
    }

    public void setToUri(String toUri) {
        this.toUri = toUri;
    }

    public String getToMethod() {
        return toMethod;
    }

    public void setToMethod(String toMethod) {
        this.toMethod = toMethod;
    }

    public ApiParamMapping getIn() {
        return in;
    }

    public void setIn(ApiParamMapping in) {
        this.in = in;
    }

    public ApiParamMapping getOut() {
        return out;
    }

    public void setOut(ApiParamMapping out) {
        this.out = out;
    }
}
