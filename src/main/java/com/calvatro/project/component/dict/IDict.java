package com.calvatro.project.component.dict;

import java.util.Map;

/**
 * Source of one dictionary: its full key-to-value map and the type under which it is registered.
 */
public interface IDict<T extends DictKey, V> {

	public Map<T, V> getDictMap();

	public IDictType getDictType();
}
