/*
 * Translates the filters and sorts of a QueryArgs into calls on a QueryArgsVisitor, so the builder
 * never assembles a query itself. Chained with, remove and clear methods configure the builder,
 * and each returns the builder cast to its own type parameter. visitorFilters and visitorSorts
 * then drive the visitor. visitorFilters selects the keys to use and applies each explicit
 * QueryFilterConfig that matches one of them, through addToQuery, createFilters and createFilter.
 * It then infers a filter for every remaining key from the shape of its value and the ending of
 * its name. renameMap maps argument keys to the field names the visitor receives.
 */
package com.calvatro.project.query;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.calvatro.db.mybatis.Filter;
import com.calvatro.db.mybatis.Sort;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.date.DateFormat;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.value.ValueUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Query查询，配置filter逻辑
 * 将 QueryArgs 转换成 Query
 */
public class AbstractQueryBuilder<T extends AbstractQueryBuilder> implements Cloneable {
	/**
	 * Upper bound on the number of values in one IN or NOT IN filter; createFilter fails through
	 * Spring's Assert, which throws IllegalArgumentException, so 2001 values raise an error
	 * instead of producing a query.
	 */
	public static final int MAX_IN_SIZE = 2000;
	/**
	 * 参数key以这些为前缀的为日期开始
	 */
	private final static String[] DATE_GTE_BEGIN_KEYS = new String[] { "start", "begin" };
	/**
	 * 参数key以这些为前缀的为日期结束
	 */
	private final static String[] DATE_LTE_BEGIN_KEYS = new String[] { "end" };
	/**
	 * 参数key以这些结尾的参数值为日期
	 */
	private final static String[] DATE_END_KEYS = new String[] { "time", "Time", "date", "Date" };
	/**
	 * 参数key以这些结尾的参数值使用 like 查询
	 */
	private final static String[] LIKE_KEYS = new String[] { "name", "Name" };
	/**
	 * 默认为："Prefix"：表达式为 key like 'value%'
	 * 其他可选的模式为："Suffix" （key like '%value'），"All" （key like '%value%'）
	 */
	private static LikeMode LIKE_MODE = LikeMode.Prefix;

	/**
	 * 修改 LIKE 模式
	 *
	 * @param likeMode
	 */
	public static void setLikeMode(LikeMode likeMode) {
		// Only builders constructed after this call see the new mode, because each instance copies
		// LIKE_MODE into its likeMode field when it is created.
		LIKE_MODE = likeMode;
	}

	/**
	 * 是否忽略sort
	 */
	protected boolean skipSorts;
	/**
	 * 是否忽略select
	 */
	protected boolean skipSelectFields;
	/**
	 * 配置Filter
	 */
	protected List<QueryFilterConfig> filterConfigs = Lists.newArrayList();
	/**
	 * includeKeys
	 */
	protected List<String> includeKeys;
	/**
	 * ignoreKeys
	 */
	protected Set<String> ignoreKeys = Sets.newHashSet();
	/**
	 * 日期时间的key
	 */
	protected String[] dateEndKeys = DATE_END_KEYS;
	/**
	 * LIKE的key
	 */
	protected String[] likeEndKeys = LIKE_KEYS;
	/**
	 * 参数
	 */
	protected QueryArgs args;
	/**
	 * 空的过滤值是否转为 null
	 */
	protected boolean emptyFilterToNull;
	/**
	 * 跳过空字符串
	 */
	protected boolean skipEmptyString = true;
	/**
	 * like的模式
	 */
	private LikeMode likeMode = LIKE_MODE;
	/**
	 * 重命名
	 */
	private Map<String, String> renameMap = Maps.newHashMapWithExpectedSize(2);

	/**
	 * 构建从QueryArgs
	 *
	 * @param args
	 * @param includeKeys
	 */
	public AbstractQueryBuilder(QueryArgs args, String... includeKeys) {
		this.args = args;
		// With no include keys, includeKeys stays null and visitorFilters considers every filter
		// key; copying into an ArrayList lets removeIncludeKeys remove entries, which a plain
		// Arrays.asList list could not.
		if (includeKeys != null && includeKeys.length > 0) {
			this.includeKeys = new ArrayList<>(Arrays.asList(includeKeys));
		}
	}

	/**
	 * 是否跳过空字符串 : `key=""`
	 *
	 * @param skipEmptyString
	 * @return
	 */
	public T withSkipEmptyString(boolean skipEmptyString) {
		this.skipEmptyString = skipEmptyString;
		// The unchecked cast to T lets calls chain on a subclass type; every configuration method
		// mutates and returns this same instance rather than a copy.
		return (T) this;
	}

	/**
	 * { filter（key） = [key, operator, value] }
	 *
	 * @param key
	 * @param operator
	 * @return
	 */
	public T withFilterConfig(String key, Filter.Operator operator) {
		Assert.notNull(key, "Parameter key is required");
		this.filterConfigs.add(QueryFilterConfig.create(key, operator));
		return (T) this;
	}

	/**
	 * { filter（key）= [key, "=", value] }
	 *
	 * @param key
	 * @param dataType 数据类型
	 * @return
	 */
	public T withFilterConfig(String key, Filter.DataType dataType) {
		Assert.notNull(key, "Parameter key is required");
		this.filterConfigs.add(QueryFilterConfig.create(key, Filter.Operator.EQ, dataType));
		return (T) this;
	}

	/**
	 * { filter（key）= [key, operator, value] }
	 *
	 * @param key         参数名称
	 * @param operator    操作符号
	 * @param dataType    数据类型
	 * @return
	 */
	public T withFilterConfig(String key, Filter.Operator operator, Filter.DataType dataType) {
		Assert.notNull(key, "Parameter key is required");
		this.filterConfigs.add(QueryFilterConfig.create(key, operator, dataType));
		return (T) this;
	}

	/**
	 * 为参数 key 添加过滤配置，配置及其组合条件未指定参数名称时使用 key
	 * <pre>
	 * filter（filterName）= [key, operator, value]
	 * </pre>
	 *
	 * @param key
	 * @param config
	 * @return
	 */
	public T withFilterConfig(String key, QueryFilterConfig config) {
		Assert.notNull(key, "Parameter key is required");
		Assert.notNull(config, "Parameter config is required");
		// A config, or any of its direct combinations, that has no argument name inherits key;
		// deeper nested combinations are not filled in, and createFilter rejects a leaf whose name
		// is still null.
		if (config.argName == null) {
			config.argName = key;
		}
		if (config.combinations != null) {
			for (QueryFilterConfig sub : config.combinations) {
				if (sub.argName == null) {
					sub.argName = key;
				}
			}
		}
		this.filterConfigs.add(config);
		return (T) this;
	}

	/**
	 * 添加过滤配置
	 *
	 * @return
	 */
	public T withFilterConfig(QueryFilterConfig config) {
		Assert.notNull(config, "Parameter config is required");
		this.filterConfigs.add(config);
		return (T) this;
	}

	/**
	 * 移除参数名称为 key 的所有过滤配置
	 *
	 * @param key
	 * @return
	 */
	public T removeFilterConfig(String key) {
		Assert.notNull(key, "Parameter key is required");
		// Matches only the top-level argName, so configs that reach key only through their
		// combinations stay in the list.
		this.filterConfigs.removeIf(item -> key.equals(item.argName));
		return (T) this;
	}

	/**
	 * 使用 like 表达式模糊搜索的字符，使用 LikeMode.Prefix 模式
	 * <p>
	 * 参考：{@code #LIKE_KEYS}
	 *
	 * @param likePrefixEndKeys
	 * @return
	 */
	public T withLikePrefixEndKeys(String... likePrefixEndKeys) {
		this.likeEndKeys = likePrefixEndKeys;
		// Unlike withLikeEndKeys, this also resets the mode to Prefix; a null array matches
		// nothing, because endsWithAny returns false for it.
		this.likeMode = LikeMode.Prefix;
		return (T) this;
	}

	/**
	 * 使用 like 表达式模糊搜索的字符，当指定 likeMode 时，需要自行调用 withLikeMode 给定模式
	 * 参考：{@code #LIKE_KEYS}
	 *
	 * @param likeEndKeys
	 * @return
	 */
	public T withLikeEndKeys(String... likeEndKeys) {
		this.likeEndKeys = likeEndKeys;
		return (T) this;
	}

	/**
	 * like的相关搜索方式
	 *
	 * @param likeMode
	 * @return
	 */
	public T withLikeMode(LikeMode likeMode) {
		this.likeMode = likeMode;
		return (T) this;
	}

	/**
	 * 模糊查询，使用LikeMode.All模式
	 * {@code
	 * key like '%val%'
	 * }
	 *
	 * @param likeKeys
	 * @return
	 */
	public T withLikeKeys(String... likeKeys) {
		for (String key : likeKeys) {
			// Explicit configs take precedence over the inferred rules, since visitorFilters marks
			// their keys as matched; a key listed here is filtered with LIKE even when its name
			// has no like suffix.
			filterConfigs.add(QueryFilterConfig.like(key, LikeMode.All));
		}
		return (T) this;
	}

	/**
	 * 模糊查询，使用LikeMode.Prefix模式
	 * {@code
	 * key like 'val%'
	 * }
	 *
	 * @param likeKeys
	 * @return
	 */
	public T withLikePrefixKeys(String... likeKeys) {
		for (String key : likeKeys) {
			filterConfigs.add(QueryFilterConfig.like(key, LikeMode.Prefix));
		}
		return (T) this;
	}

	/**
	 * 模糊查询，使用LikeMode.Suffix模式
	 * {@code
	 * key like '%val'
	 * }
	 *
	 * @param likeKeys
	 * @return
	 */
	public T withLikeSuffixKeys(String... likeKeys) {
		for (String key : likeKeys) {
			filterConfigs.add(QueryFilterConfig.like(key, LikeMode.Suffix));
		}
		return (T) this;
	}

	/**
	 * 需要将这些参数转换成数组
	 * <p>
	 * "1,2" => ["1", "2"]
	 *
	 * @param keys
	 * @return
	 */
	public T with2Array(String... keys) {
		// The default pattern splits on either an ASCII comma or a full-width comma.
		return with2Array("[,，]", keys);
	}

	/**
	 * 需要将这些参数转换成数组
	 * <p>
	 * "1,2" => ["1", "2"]
	 *
	 * @param keys
	 * @return
	 */
	public T with2Array(String split, String... keys) {
		// Splits at once and writes the String[] back into the map from args.getFilters(), so this
		// must run after args is filled and before visitorFilters; status="1,2" becomes ["1","2"]
		// and is then inferred as an IN filter.
		Map<String, Object> filters = args.getFilters();
		if (filters.size() > 0) {
			for (String key : keys) {
				Object value = filters.get(key);
				if (value != null) {
					filters.put(key, value.toString().split(split));
				}
			}
		}
		return (T) this;
	}

	/**
	 * 以这些结尾的key按日期处理
	 *
	 * @param dateEndKeys
	 * @return
	 */
	public T withDateEndKeys(String... dateEndKeys) {
		this.dateEndKeys = dateEndKeys;
		return (T) this;
	}

	/**
	 * 跳过sort
	 *
	 * @return
	 */
	public T withSkipSorts() {
		this.skipSorts = true;
		return (T) this;
	}

	/**
	 * 跳过select
	 *
	 * @return
	 */
	public T withSkipSelectFields() {
		skipSelectFields = true;
		return (T) this;
	}

	/**
	 * 空转null
	 *
	 * @return
	 */
	public T withEmptyFilterToNull() {
		this.emptyFilterToNull = true;
		return (T) this;
	}

	/**
	 * 需要引入的 key 值
	 *
	 * @param keys
	 * @return
	 */
	public T withIncludeKeys(String... keys) {
		// Unlike the constructor, a call with no keys yields an empty list rather than null, and
		// visitorFilters then treats no argument key as filterable except the visitor's extra
		// keys.
		this.includeKeys = new ArrayList<>(Arrays.asList(keys));
		return (T) this;
	}

	/**
	 * 需要移除的 key 值
	 *
	 * @param keys
	 * @return
	 */
	public T removeIncludeKeys(String... keys) {
		// 未设置include key时没有可移除的
		if (this.includeKeys != null) {
			for (String key : keys) {
				this.includeKeys.remove(key);
			}
		}
		return (T) this;
	}

	/**
	 * 清除include key 值
	 *
	 * @return
	 */
	public T clearIncludeKeys() {
		if (this.includeKeys != null) {
			// Clearing leaves an empty list, not null, so afterwards no key is filterable; it does
			// not bring back the consider-every-key behaviour.
			this.includeKeys.clear();
		}
		return (T) this;
	}

	/**
	 * 重命名key值
	 *
	 * @param key
	 * @param changeTo
	 * @return
	 */
	public T rename(String key, String changeTo) {
		this.renameMap.put(key, changeTo);
		return (T) this;
	}

	/**
	 * 从重命名移除
	 *
	 * @param key
	 * @return
	 */
	public T removeRename(String key) {
		this.renameMap.remove(key);
		return (T) this;
	}

	/**
	 * 清除重命名
	 *
	 * @return
	 */
	public T clearRename() {
		this.renameMap.clear();
		return (T) this;
	}

	/**
	 * 忽略的key
	 *
	 * @param key
	 * @return
	 */
	public T ignore(String... key) {
		// Ignored keys take effect only when neither includeKeys nor the visitor's extra include
		// keys are set.
		for (String k : key) {
			ignoreKeys.add(k);
		}
		return (T) this;
	}

	/**
	 * 从key从ignore里移除
	 *
	 * @param key
	 * @return
	 */
	public T removeIgnore(String... key) {
		for (String k : key) {
			ignoreKeys.remove(k);
		}
		return (T) this;
	}

	/**
	 * 清理ignore
	 *
	 * @return
	 */
	public T clearIgnoreKeys() {
		this.ignoreKeys.clear();
		return (T) this;
	}

	/**
	 * 获取重命名过的key，没有则返回key
	 *
	 * @param key
	 * @return
	 */
	protected String getName(String key) {
		// The same rename lookup serves sorts, inferred filters and the stripped date range keys;
		// a key with no entry is returned unchanged.
		return ValueUtils.ifNull(renameMap.get(key), key);
	}

	/**
	 * key 是否以数组中任一字符串结尾
	 *
	 * @param key
	 * @param array
	 * @return
	 */
	protected boolean endsWithAny(String key, String[] array) {
		if (array == null) {
			return false;
		}
		for (String s : array) {
			// The suffix test is case-sensitive, which is why the default arrays list both
			// spellings; updateTime matches "Time".
			if (key.endsWith(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取日期开始范围的key：去掉 start/begin 前缀后首字母小写
	 * <p>
	 * startTime => time
	 *
	 * @param key
	 * @return
	 */
	protected String getDateGteKey(String key) {
		for (String s : DATE_GTE_BEGIN_KEYS) {
			// The prefix test is case-sensitive and the first match wins: startTime yields Time,
			// uncapitalized to time, and beginCreateDate yields createDate. A null result makes
			// visitorFilters try the end prefix next.
			if (key.startsWith(s)) {
				return StringUtils.uncapitalize(key.substring(s.length()));
			}
		}
		return null;
	}

	/**
	 * 获取日期结束范围的key：去掉 end 前缀后首字母小写
	 * <p>
	 * endTime => time
	 *
	 * @param key
	 * @return
	 */
	protected String getDateLteKey(String key) {
		for (String s : DATE_LTE_BEGIN_KEYS) {
			if (key.startsWith(s)) {
				return StringUtils.uncapitalize(key.substring(s.length()));
			}
		}
		return null;
	}

	/**
	 * 获取日期开始范围
	 * <p>
	 * 若是日期为空，返回null；否则返回日期的YYYY-MM-dd 00:00:00.0（带时间的日期原样返回）
	 *
	 * @param value
	 * @return
	 */
	protected Date getDateGteValue(Date value) {
		if (value == null) {
			return null;
		} else {
			return getDayBegin(value);
		}
	}

	/**
	 * 获取日期结束范围
	 * <p>
	 * 若是日期为空，返回null；否则返回日期的YYYY-MM-dd 23:59:59.999（带时间的日期原样返回）
	 *
	 * @param value
	 * @return
	 */
	protected Date getDateLteValue(Date value) {
		if (value == null) {
			return null;
		} else {
			return getDayEnd(value);
		}
	}

	/**
	 * 将日期设置为：YYYY-MM-dd 00:00:00.0
	 *
	 * @param date
	 * @return
	 */
	protected Date getDayBegin(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// A value at exactly midnight counts as date-only and its milliseconds are cleared, so
		// 00:00:00.500 becomes 00:00:00.000 of the same day.
		if (hasTime(cal)) {
			return date;
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 00);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}
	}

	/**
	 * 将日期设置为：YYYY-MM-dd 23:59:59.999
	 *
	 * @param date
	 * @return
	 */
	protected Date getDayEnd(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (hasTime(cal)) {
			return date;
		} else {
			// Widening to the last millisecond lets an inclusive lte cover the whole day: a
			// date-only value for day D becomes D 23:59:59.999.
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			return cal.getTime();
		}
	}

	/**
	 * 是否有时间信息
	 *
	 * @param cal
	 * @return
	 */
	protected boolean hasTime(Calendar cal) {
		// Milliseconds are not checked, so 00:00:00.250 still counts as having no time of day.
		return cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0;
	}

	@Override
	public T clone() {
		try {
			// super.clone copies fields shallowly; the four collections are then replaced so that
			// adding or removing entries on the copy leaves the original untouched, while args,
			// the key arrays and the QueryFilterConfig objects stay shared.
			AbstractQueryBuilder copy = (AbstractQueryBuilder) super.clone();
			if (includeKeys != null) {
				copy.includeKeys = new ArrayList<>(includeKeys);
			}
			copy.ignoreKeys = new HashSet<>(ignoreKeys);
			copy.renameMap = new HashMap<>(renameMap);
			copy.filterConfigs = new ArrayList<>(filterConfigs);
			return (T) copy;
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	/**
	 * 访问者访问Sort结果
	 *
	 * @param visitor
	 */
	protected void visitorSorts(QueryArgsVisitor visitor) {
		List<Sort> sorts = args.getSorts();
		if (sorts != null) {
			for (Sort sort : sorts) {
				// Sort fields pass through the same rename map as filters, and the visitor
				// receives them in the order of args.getSorts().
				String name = getName(sort.getField());
				if (sort.isAsc()) {
					visitor.asc(name);
				} else {
					visitor.desc(name);
				}
			}
		}
	}

	/**
	 * 访问者访问filter结果
	 *
	 * @param visitor
	 */
	protected void visitorFilters(QueryArgsVisitor visitor) {
		Map<String, Object> filters = args.getFilters();
		// An empty filter map produces no visitor calls at all, not even for NULL-operator
		// configs.
		if (filters.size() > 0) {
			Set<String> keys = filters.keySet();
			// If includeKeys is set, the keys used are includeKeys plus the visitor's extra keys.
			// Otherwise the extra keys alone are used when the visitor supplies them, and failing
			// that every filter key minus ignoreKeys. Included keys missing from the filters read
			// as null, and only a NULL-operator config turns such a key into a filter.
			if (includeKeys != null) {
				keys = new HashSet<>(includeKeys);
				if (visitor.getExtraIncludeKeys() != null) {
					keys.addAll(visitor.getExtraIncludeKeys());
				}
			} else {
				if (visitor.getExtraIncludeKeys() != null) {
					keys = new HashSet<>(visitor.getExtraIncludeKeys());
				} else if (!ignoreKeys.isEmpty()) {
					keys = filters.keySet().stream().filter(key -> !ignoreKeys.contains(key)).collect(Collectors.toSet());
				}
			}

			Set<String> filterableKeys = keys;
			Set<String> matchedKeys = Sets.newHashSet();
			// Configs apply in insertion order whenever any of their names is among the selected
			// keys, so two configs on the same key both apply; matchedKeys collects their leaf
			// argument names so the inferred rules below skip those keys.
			filterConfigs.stream().filter(f -> filterableKeys.stream().anyMatch(k -> f.match(k))).forEach(cfg -> {
				matchedKeys.addAll(cfg.getKeys());
				addToQuery(cfg, visitor, filters);
			});

			filterableKeys.stream().filter(k -> !matchedKeys.contains(k)).forEach(key -> {
				String name = getName(key);
				Object value = filters.get(key);
				// A null value, or an empty string while skipEmptyString is true, gives an
				// unconfigured key no filter.
				if (value == null || (skipEmptyString && Objects.equal(value, ""))) {
					// 跳过空值
				} else {
					QueryFilterConfig filterConfig = null;
					if (value.getClass().isArray()) {
						// A date-named key with exactly two values becomes a BT range, and any
						// other array or collection becomes IN; ids=[1,2,3] gives IN, while
						// createTime with two values gives BT.
						if (endsWithAny(key, dateEndKeys) && Array.getLength(value) == 2) {
							filterConfig = QueryFilterConfig.create(key, Filter.Operator.BT).withFilterName(name);
						} else {
							filterConfig = QueryFilterConfig.create(key, Filter.Operator.IN).withFilterName(name);
						}
					} else if (Collection.class.isAssignableFrom(value.getClass())) {
						if (endsWithAny(key, dateEndKeys) && ((Collection) value).size() == 2) {
							filterConfig = QueryFilterConfig.create(key, Filter.Operator.BT).withFilterName(name);
						} else {
							filterConfig = QueryFilterConfig.create(key, Filter.Operator.IN).withFilterName(name);
						}
					} else if (endsWithAny(key, likeEndKeys)) {
						// Like-named values use this builder's likeMode, which is Prefix unless
						// changed.
						filterConfig = QueryFilterConfig.like(key, likeMode).withFilterName(name);
					} else if (endsWithAny(key, dateEndKeys)) {
						// For a scalar date-named key, a start or begin prefix gives gte on the
						// stripped, renamed key, an end prefix gives lte, and any other date key
						// gives eq; startTime calls gte on "time", so a rename must target time,
						// not startTime.
						String dateGteKey = getDateGteKey(key);
						if (dateGteKey != null) {
							DateFormat dateFormat = value instanceof String ? DateFormat.match((String) value) : null;
							// A string whose recognized DateFormat has a time of day is parsed and
							// used as it is; otherwise the value is read as a Date through args
							// and moved to the start of its day.
							if (dateFormat != null && dateFormat.isHasTime()) {
								visitor.gte(getName(dateGteKey), dateFormat.parse(value.toString()));
							} else {
								visitor.gte(getName(dateGteKey), getDateGteValue(args.get(key, Date.class)));
							}
							// This return leaves only the lambda for this key, so the remaining
							// keys are still processed.
							return;
						}
						String dateLteKey = getDateLteKey(key);
						if (dateLteKey != null) {
							if (value instanceof String) {
								DateFormat dateFormat = DateFormat.match((String) value);
								if (dateFormat != null && dateFormat.isHasTime()) {
									visitor.lte(getName(dateLteKey), dateFormat.parse(value.toString()));
									return;
								}
							}
							// Non-string values, and strings without a time part, fall through to
							// the end-of-day widening.
							visitor.lte(getName(dateLteKey), getDateLteValue(args.get(key, Date.class)));
							return;
						}
						visitor.eq(name, args.get(key, Date.class));
						return;
					} else {
						visitor.eq(name, filters.get(key));
						return;
					}

					// Only the array, collection and like cases reach this point; each is built as
					// a config and goes through createFilter like an explicit one, so the IN size
					// limit is checked there too.
					if (filterConfig != null) {
						addToQuery(filterConfig, visitor, filters);

					}
				}
			});
		}
	}

	private void addToQuery(QueryFilterConfig config, QueryArgsVisitor visitor, Map<String, Object> argFilters) {
		// A missing or non-combinator operator yields a single filter; createFilter returns null
		// for an absent value, and then nothing is added.
		if (config.operator == null || !config.operator.isCombinator()) {
			Filter filter = createFilter(config, visitor, config.argName, argFilters);
			if (filter != null) {
				visitor.addFilter(filter);
			}
		} else {
			// createFilters flattens nested combinations, so or(a, and(b, c)) becomes one OR
			// bracket over a, b and c; leaves without values are dropped, and an emptied bracket
			// is not emitted.
			Filter[] filters = createFilters(config, visitor, argFilters).stream().filter(f -> f != null).toArray(Filter[]::new);
			if (filters.length == 0) {
				return;
			}
			// Any combinator other than OR, AND included, is bracketed with AND.
			if (config.operator == Filter.Operator.OR) {
				visitor.orBracket(filters);
			} else {
				visitor.andBracket(filters);
			}
		}
	}

	private List<Filter> createFilters(QueryFilterConfig config, QueryArgsVisitor visitor, Map<String, Object> argFilters) {
		if (config.operator == null || !config.operator.isCombinator()) {
			return Lists.newArrayList(createFilter(config, visitor, config.argName, argFilters));
		} else {
			List<Filter> filters = Lists.newArrayList();
			for (QueryFilterConfig cfg : config.combinations) {
				filters.addAll(createFilters(cfg, visitor, argFilters));
			}
			return filters;
		}
	}

	private Filter createFilter(QueryFilterConfig config, QueryArgsVisitor visitor, String argName, Map<String, Object> argFilters) {
		Assert.isTrue(config.argName != null || argName != null, "argName is required");
		// The config's own argName takes precedence over the parameter; callers in this class pass
		// config.argName, so both name the same key.
		Object value = argFilters.get(ValueUtils.ifNull(config.argName, argName));
		// For any other operator, a missing value, or an empty string while skipEmptyString is
		// true, returns null here, and the caller drops it.
		if (config.operator != Filter.Operator.NULL && (value == null || (skipEmptyString && Objects.equal(value, "")))) {
			// null操作的，可接受空值
			return null;
		}
		String filterName = config.getFilterName(renameMap);
		// IN and NOT IN read only arrays and collections: a scalar value, an empty array or an
		// empty collection leaves filter null, so ids=[] adds no condition at all rather than an
		// empty IN.
		if (config.operator == Filter.Operator.IN || config.operator == Filter.Operator.NOTIN) {
			Filter filter = null;
			if (value.getClass().isArray()) {
				Object[] array = ObjectUtils.toObjectArray(value);
				if (array.length > 0 ) {
					Assert.isTrue(array.length <= MAX_IN_SIZE, "Array length must be less than or equal to " + MAX_IN_SIZE);
					filter = config.operator == Filter.Operator.IN ? Filter.in(filterName, array) : Filter.notIn(filterName, array);
				}
			}
			if (Collection.class.isAssignableFrom(value.getClass())) {
				Collection<?> coll = (Collection) value;
				if (coll.size() > 0) {
					Assert.isTrue(coll.size() <= MAX_IN_SIZE, "Collection size must be less than or equal to " + MAX_IN_SIZE);
					filter = config.operator == Filter.Operator.IN ? Filter.in(filterName, coll) : Filter.notIn(filterName, coll);
				}
			}

			return filter;
		} else {
			// Every other operator, LIKE included, gets a single Filter carrying the value shaped
			// by convertValue.
			return new Filter(filterName, config.operator, convertValue(value, config.likeMode, config.dataType, config.operator));
		}
	}

	private Object convertValue(Object value, LikeMode likeMode, Filter.DataType dataType, Filter.Operator operator) {
		if (value == null) {
			return null;
		} else {
			// NULL and NOT NULL compare against no value, so a present argument is discarded.
			if (operator == Filter.Operator.NULL || operator == Filter.Operator.NOTNULL) {
				return null;
			}
			// A like mode takes precedence over dataType, so a like config gets a pattern built
			// from the value's toString even when a dataType is set.
			if (likeMode != null) {
				if (LikeMode.All == likeMode) {
					return QueryHelper.likeLR(value.toString());
				}
				if (LikeMode.Prefix == likeMode) {
					return QueryHelper.likeR(value.toString());
				}
				if (LikeMode.Suffix == likeMode) {
					return QueryHelper.likeL(value.toString());
				}
			}
			// Without a like mode, dataType converts the raw value to its type class through
			// ValueUtils; with neither, the value passes through unchanged.
			if (dataType != null) {
				return ValueUtils.convert(value, dataType.getTypeClass());
			}
			return value;
		}
	}

	public static enum LikeMode {
		All,
		Prefix,
		Suffix;
	}

	/**
	 * 过滤条件配置
	 */
	public static class QueryFilterConfig implements Cloneable {
		/**
		 * 参数名称
		 */
		protected String argName;
		/**
		 * 过滤条件名称
		 */
		protected String filterName;
		/**
		 * 操作符号
		 */
		protected Filter.Operator operator;
		/**
		 * 支持的数据类型
		 */
		protected Filter.DataType dataType;
		/**
		 * like的相关方式
		 */
		protected LikeMode likeMode;
		/**
		 * 上面包含多个条件时，需要将这些条件使用括号括起来。
		 * <pre>
		 * ("min_score where min_score >= a.score" AND "max_score where max_score <= a.score")
		 * </pre>
		 */
		protected QueryFilterConfig[] combinations;

		public static QueryFilterConfig create(Filter.Operator operator) {
			return create(null, operator, null);
		}

		public static QueryFilterConfig create(String argName, Filter.Operator operator) {
			return create(argName, operator, null);
		}

		public static QueryFilterConfig create(String argName, String filterName, Filter.Operator operator) {
			return create(argName, operator, null).withFilterName(filterName);
		}

		public static QueryFilterConfig create(Filter.Operator operator, Filter.DataType dataType) {
			return create(null, operator, dataType);
		}

		public static QueryFilterConfig like(LikeMode likeMode) {
			return like(null, likeMode);
		}

		public static QueryFilterConfig like(String argName, LikeMode likeMode) {
			QueryFilterConfig cfg = create(argName, Filter.Operator.LIKE, null);
			cfg.likeMode = likeMode;
			return cfg;
		}

		public static QueryFilterConfig notLike(LikeMode likeMode) {
			return notLike(null, likeMode);
		}

		public static QueryFilterConfig notLike(String argName, LikeMode likeMode) {
			QueryFilterConfig cfg = create(argName, Filter.Operator.NOTLIKE, null);
			cfg.likeMode = likeMode;
			return cfg;
		}

		/**
		 * The other factories delegate here; LIKE and NOT LIKE default to LikeMode.All, which like
		 * and notLike then overwrite with the mode they are given.
		 */
		public static QueryFilterConfig create(String argName, Filter.Operator operator, Filter.DataType dataType) {
			QueryFilterConfig cfg = new QueryFilterConfig();
			cfg.argName = argName;
			cfg.operator = operator;
			cfg.dataType = dataType;
			if ((operator == Filter.Operator.LIKE || operator == Filter.Operator.NOTLIKE) && cfg.likeMode == null) {
				cfg.likeMode = LikeMode.All;
			}
			return cfg;
		}

		/**
		 * Combinator configs start with no argName; withFilterConfig(key, config) fills it in, and
		 * addToQuery expands the combinations instead of reading a value for this config.
		 */
		public static QueryFilterConfig or(QueryFilterConfig... cfgs) {
			QueryFilterConfig cfg = new QueryFilterConfig();
			cfg.operator = Filter.Operator.OR;
			cfg.combinations = cfgs;
			return cfg;
		}

		public static QueryFilterConfig and(QueryFilterConfig... cfgs) {
			QueryFilterConfig cfg = new QueryFilterConfig();
			cfg.operator = Filter.Operator.AND;
			cfg.combinations = cfgs;
			return cfg;
		}

		private QueryFilterConfig() {
		}

		public QueryFilterConfig withFilterName(String filterName) {
			this.filterName = filterName;
			return this;
		}

		/**
		 * An explicit filterName comes first; otherwise argName is looked up in the rename map, so
		 * argName userName renamed to user_name gives user_name, and an unrenamed name is used as
		 * it is.
		 */
		public String getFilterName(Map<String, String> renameMap) {
			if (filterName != null) return filterName;
			return renameMap.getOrDefault(argName, argName);
		}

		/**
		 * True when key equals this argName or, recursively, the argName of a combination at any
		 * depth.
		 */
		public boolean match(String key) {
			if (key.equals(argName)) {
				return true;
			}

			if (combinations != null) {
				return Arrays.stream(combinations).anyMatch(cfg -> cfg.match(key));
			}

			return false;
		}

		/**
		 * Collects leaf argument names only; a combination adds its children's keys but never its
		 * own argName, so and(a, or(b, c)) yields {a, b, c}.
		 */
		public Set<String> getKeys() {
			Set<String> set = Sets.newHashSet();
			if (combinations != null) {
				set.addAll(Arrays.stream(combinations).collect(HashSet::new, (s, t) -> s.addAll(t.getKeys()), (f1, f2) -> {
				}));
			} else {
				set.add(argName);
			}
			return set;
		}

		@Override
		protected QueryFilterConfig clone() {
			try {
				// The copy is shallow, so the combinations array is shared with the original.
				QueryFilterConfig clone = (QueryFilterConfig) super.clone();
				return clone;
			} catch (CloneNotSupportedException e) {
				throw ExceptionUtils.wrap2Runtime(e);
			}
		}
	}

	/**
	 * Receives the translated query: visitorSorts calls asc and desc, and visitorFilters calls eq,
	 * gte, lte, addFilter and the two bracket methods.
	 */
	interface QueryArgsVisitor {
		/**
		 * 升序字段
		 *
		 * @param name
		 */
		void asc(String name);

		/**
		 * 降序字段
		 *
		 * @param name
		 */
		void desc(String name);

		/**
		 * 等于的过滤条件
		 *
		 * @param key
		 * @param value
		 */
		void eq(String key, Object value);

		/**
		 * 大于等于的过滤条件
		 *
		 * @param key
		 * @param value
		 */
		void gte(String key, Object value);

		/**
		 * 小于等于的过滤条件
		 *
		 * @param key
		 * @param value
		 */
		void lte(String key, Object value);

		/**
		 * 模糊查询
		 *
		 * @param key
		 * @param value
		 */
		void likePrefix(String key, Object value);

		/**
		 * 将参数组合为 OR, 不可级联
		 *
		 * @param filters
		 */
		void orBracket(Filter[] filters);

		/**
		 * 将参数组合为 AND, 不可级联
		 *
		 * @param filters
		 */
		void andBracket(Filter[] filters);

		/**
		 * 新增过滤条件
		 *
		 * @param filter
		 */
		void addFilter(Filter filter);

		/**
		 * 额外新增的字段
		 *
		 * @return
		 */
		default List<String> getExtraIncludeKeys() {
			// A non-null list changes the key selection in visitorFilters: it is added to
			// includeKeys when those are set, and otherwise it replaces the full key set and
			// bypasses ignoreKeys.
			return null;
		}
	}
}
