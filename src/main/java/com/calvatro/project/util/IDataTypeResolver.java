package com.calvatro.project.util;

/**
 * Filter的valType可以用{@link com.calvatro.db.mybatis.Filter.DataType}类的固定的值，
 * 也可以根据业务的需要自行定义。
 */
public interface IDataTypeResolver {

    /**
     * 由字符串定义的dataType获得相应的类型
     * @param dataType
     * @return
     */
    Class<?> resolve(String dataType);


}
