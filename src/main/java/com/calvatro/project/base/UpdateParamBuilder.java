/*
 * Collects update settings through chained setters and turns them into an UpdateParam for one
 * entity in build. Each setting stays null until set, and build applies only the ones that were
 * set, in a fixed order: update fields, then excluded fields, then each eq field one by one, and
 * last the callback. Because the callback runs last, it sees the param with everything the builder
 * already applied.
 */
package com.calvatro.project.base;

import com.calvatro.db.mybatis.UpdateParam;

import java.util.function.Consumer;

public class UpdateParamBuilder {
    private boolean skipNullFields;
    private String[] excludeFields;
    private String[] updateFields;
    private String[] eqFields;
    private Consumer<UpdateParam> paramCallback;

    public UpdateParamBuilder skipNullFields(boolean skipNullFields) {
        this.skipNullFields = skipNullFields;
        return this;
    }

    public UpdateParamBuilder excludeFields(String... excludeFields) {
        this.excludeFields = excludeFields;
        return this;
    }

    public UpdateParamBuilder updateFields(String... updateFields) {
        this.updateFields = updateFields;
        return this;
    }

    public UpdateParamBuilder eqFields(String... eqFields) {
        this.eqFields = eqFields;
        return this;
    }

    public UpdateParamBuilder callback(Consumer<UpdateParam> paramCallback) {
        this.paramCallback = paramCallback;
        return this;
    }

    /**
     * skipNullFields is false unless set. Build only reads the builder's fields, so one configured
     * builder can produce params for several entities.
     */
    public <E> UpdateParam build(E e) {
        UpdateParam param = new UpdateParam(e, skipNullFields);

        if (updateFields != null) {
            param.withUpdateFields(updateFields);
        }

        if (excludeFields != null) {
            param.excludeFields(excludeFields);
        }

        if (eqFields != null) {
            for (String eqField : eqFields) {
                param.eqField(eqField);
            }
        }

        if (paramCallback != null) {
            paramCallback.accept(param);
        }

        return param;
    }
}
