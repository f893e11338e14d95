/*
 * Converts entities between IEntity classes by copying bean properties into a new instance and
 * carrying over the ext value for IEntityExt sources.
 */
package com.calvatro.project.base;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.util.BeanUtils;
import com.calvatro.util.exception.ExceptionUtils;

import java.util.List;

public interface IEntity {
    default <T extends IEntity> T convertTo(Class<T> targetClass) {
        try {
            // Only an exact class match returns this same object; a subclass target still gets a
            // copy.
            if (targetClass.equals(getClass())) {
                return (T) this;
            }
            Class<T> tc = targetClass;
            if (this instanceof IEntityExt) {
                // Swaps the target for the class that IEntityExt.extend returns, so the new
                // instance can be cast to IEntityExt for setExt.
                tc = IEntityExt.extend(tc);
            }
            T t = tc.newInstance();
            BeanUtils.copyProperties(this, t);
            if (this instanceof IEntityExt) {
                ((IEntityExt) t).setExt(((IEntityExt) this).getExt());
            }
            return t;
        } catch (Exception err) {
            // Failures from instantiation or copying are rethrown unchecked.
            throw ExceptionUtils.wrap2Runtime(err);
        }
    }

    public static <T extends IEntity> List<T> convertToList(List<? extends IEntity> list, Class<T> targetClass) {
        List<T> rslt = Lists.newArrayListWithExpectedSize(list.size());
        for (IEntity e : list) {
            rslt.add(e.convertTo(targetClass));
        }
        return rslt;
    }
}
