/*
 * Maps a data type name to its class through Filter.DataType, reading a null name as "string".
 */
package com.calvatro.project.util;

import com.calvatro.db.mybatis.Filter;

public class DefaultDataTypeResolver implements IDataTypeResolver {

    @Override
    public Class<?> resolve(String dataType) {
        if (dataType == null) {
            dataType = "string";
        }
        return Filter.DataType.fromString(dataType).getTypeClass();
    }
}
