/*
 * Collects batch-update options through chained setters and turns them into a BatchUpdateParam for
 * a given list in build. Each setter replaces the stored value and returns the builder. Build only
 * reads the stored options, so one builder can produce params for several lists.
 */
package com.calvatro.project.base;

import com.calvatro.db.mybatis.BatchUpdateParam;

import java.util.List;
import java.util.function.Consumer;

public class BatchUpdateParamBuilder {
    private boolean skipNullFields;
    private String[] excludeFields;
    private String[] updateFields;
    private String[] eqFields;
    private Consumer<BatchUpdateParam> paramCallback;

    public BatchUpdateParamBuilder skipNullFields(boolean skipNullFields) {
        this.skipNullFields = skipNullFields;
        return this;
    }

    public BatchUpdateParamBuilder excludeFields(String... excludeFields) {
        this.excludeFields = excludeFields;
        return this;
    }

    public BatchUpdateParamBuilder updateFields(String... updateFields) {
        this.updateFields = updateFields;
        return this;
    }

    public BatchUpdateParamBuilder eqFields(String... eqFields) {
        this.eqFields = eqFields;
        return this;
    }

    public BatchUpdateParamBuilder callback(Consumer<BatchUpdateParam> paramCallback) {
        this.paramCallback = paramCallback;
        return this;
    }

    public <E> BatchUpdateParam build(List<E> updateList) {
        BatchUpdateParam param = new BatchUpdateParam(updateList, skipNullFields);
        // Options never set stay null and are skipped. A varargs call with no arguments stores an
        // empty array, and that array is still passed on.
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
        // The callback runs last, so it sees the param after every other option has been applied
        // and can adjust it.
        if (paramCallback != null) {
            paramCallback.accept(param);
        }
        return param;
    }
}
