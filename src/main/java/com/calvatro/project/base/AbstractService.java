/*
 * Generic read service that turns query argument objects into entity query parameters and runs
 * them through a MyBatis select mapper, returning either result views of type L or persistence
 * entities of type E. Each public read runs a before hook, then a do step that applies subclass
 * default filters and sorts for its query mode, then an after hook; all hooks are empty here so
 * subclasses can override them. The entity and result classes are resolved by reflection from the
 * subclass's generic type arguments in the constructor.
 */
package com.calvatro.project.base;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.calvatro.db.mybatis.AbstractFilterParam;
import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.BaseSelectMapper;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.query.IPage;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.query.QueryArgs;
import com.calvatro.util.reflect.ReflectUtils;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractService<
        ID extends Serializable,
        E extends IBaseId<ID> & IEntity,
        L extends IEntity,
        PQ extends IPage,
        Q,
        Mapper extends BaseSelectMapper<E>
        > implements IService<ID, E, L, PQ, Q> {
    /**
     * Query modes are passed to filterDefault and to sortDefault so overrides can tell which
     * operation is running; exists uses only filterDefault, since a count needs no order.
     */
    public static final int QUERY_MODE_GET         = 0;
    public static final int QUERY_MODE_LIST        = 1;
    public static final int QUERY_MODE_PAGE        = 2;
    public static final int QUERY_MODE_EXIST       = 4;

    protected Logger logger    = LoggerFactory.getLogger(getClass());
    protected abstract Mapper getMapper();
    protected Class<? extends E> entityClass;
    protected Class<? extends L> resultClass;

    /**
     * Both classes are resolved during construction, so overrides of the index getters run before
     * subclass fields are assigned and must not depend on them.
     */
    public AbstractService() {
        initEntityClass();
        initResultClass();
    }

    protected void initEntityClass() {
        this.entityClass = ReflectUtils.getSuperClassGenericType(getClass(), getEntityClassGenericTypeIndex());
    }

    protected void initResultClass() {
        this.resultClass = ReflectUtils.getSuperClassGenericType(getClass(), getResultClassGenericTypeIndex());
    }

    /**
     * Index 1 selects the second type argument, E; for AbstractService<Long, User, UserVO, ...> it
     * yields User.
     */
    protected int getEntityClassGenericTypeIndex() {
        return 1;
    }

    /**
     * Index 2 selects L, UserVO in the same example.
     */
    protected int getResultClassGenericTypeIndex() {
        return 2;
    }

    @Override
    public <T> PageVO<T> listPage(PQ args) {
        AbstractQueryFilterParam<?> param = toQueryFilterParam(args);
        // With no columns chosen by the args, every column is selected so the query still returns
        // full rows.
        if (!param.hasAnySelectFields()) {
            param.selectAll();
        }
        // The cast to PageVO<T> is unchecked; the rows are really of the result class set in
        // toQueryFilterParam.
        return (PageVO<T>) listPage(param, args.getPage(), args.getLimit());
    }

    @Override
    public PageVO<L> listPage(AbstractQueryFilterParam<?> param, int page, int limit) {
        beforeListPage(param);

        PageVO<L> vo = doListPage(param, page, limit);

        afterListPage(vo);

        return vo;
    }

    @Override
    public <T> List<T> list(Q args) {
        AbstractQueryFilterParam<?> param = toQueryFilterParam(args);
        if (!param.hasAnySelectFields()) {
            param.selectAll();
        }
        return (List<T>) list(param);
    }

    @Override
    public List<L> list(AbstractQueryFilterParam<?> param) {
        beforeList(param);

        // An EntityQueryParam passed in is reused as is, so its own result class wins over the
        // class given here.
        EntityQueryParam eqp = toEntityQueryParam(param, resultClass);

        List<L> list = (List<L>) doList(eqp);

        afterList(list);

        return list;
    }

    @Override
    public List<E> listPO(AbstractQueryFilterParam<?> param) {
        beforeList(param);

        EntityQueryParam eqp = toEntityQueryParam(param, entityClass);

        // Rows are typed E only when the param was built here from entityClass; a reused
        // EntityQueryParam keeps whatever result class it already had.
        List<E> list = (List<E>) doList(eqp);

        afterList(list);

        return list;
    }

    @Override
    public L getById(ID id) {
        // Matches on the column named "id", maps to L, and goes through get, so the get hooks and
        // GET-mode default filter apply.
        EntityQueryParam eq = new EntityQueryParam(entityClass).withResultClass(resultClass).selectAll().eq("id", id);
        return get(eq);
    }

    @Override
    public <T> T get(Q args) {
        AbstractQueryFilterParam<?> param = toQueryFilterParam(args);
        if (!param.hasAnySelectFields()) {
            param.selectAll();
        }
        return (T) get(param);
    }

    @Override
    public L get(AbstractQueryFilterParam<?> param) {
        beforeGet(param);

        EntityQueryParam eqp = toEntityQueryParam(param, resultClass);

        L l = (L) doGet(eqp);

        afterGet(l);

        return l;
    }

    @Override
    public E getPOById(ID id) {
        EntityQueryParam eq = new EntityQueryParam(entityClass).selectAll().eq("id", id);
        return getPO(eq);
    }

    @Override
    public E getPO(AbstractQueryFilterParam<?> param) {
        EntityQueryParam eqp = toEntityQueryParam(param, entityClass);

        // Unlike get, the hook runs after conversion and so receives the EntityQueryParam.
        beforeGet(eqp);

        E e = (E) doGet(eqp);

        afterGet(e);

        return e;
    }

    @Override
    public boolean exists(QueryParam param) {
        filterDefault(param, QUERY_MODE_EXIST);

        // Any matching row makes this true; subclass default filters narrow the count first.
        return getMapper().count(param).intValue() > 0;
    }

    @Override
    public boolean exists(QueryArgs args) {
        // A plain QueryParam is built here, with no entity or result class attached.
        QueryParam param = args.getBuilder().buildQueryParam();
        return exists(param);
    }

    protected void beforeListPage(AbstractQueryFilterParam<?> param) {

    }

    protected PageVO<L> doListPage(AbstractQueryFilterParam<?> param, int page, int limit) {
        filterDefault(param, QUERY_MODE_PAGE);

        sortDefault(param, QUERY_MODE_PAGE);

        // PageHelper pages the next query on this thread, so listForEntity must be the first query
        // after this call.
        PageHelper.startPage(page, limit);
        EntityQueryParam eqp = toEntityQueryParam(param, resultClass);
        List<L> list = getMapper().listForEntity(eqp);
        // Under PageHelper the mapper returns a Page, which carries the total row count and page
        // count.
        Page<L> data = (Page<L>) list;
        // close() clears the thread-bound paging state so later queries on this thread are not
        // paged.
        data.close();
        return new PageVO<>(data.getTotal(), data.getPages(), data.getResult());
    }

    protected void afterListPage(PageVO<? extends IEntity> vo) {

    }

    protected void beforeList(AbstractQueryFilterParam<?> param) {

    }

    protected List<? extends IEntity> doList(EntityQueryParam eqp) {
        filterDefault(eqp, QUERY_MODE_LIST);

        sortDefault(eqp, QUERY_MODE_LIST);

        return getMapper().listForEntity(eqp);
    }

    protected void afterList(List<? extends IEntity> list) {

    }

    protected void beforeGet(AbstractFilterParam<?> param) {

    }

    /**
     * Single-row reads get a GET-mode default filter but no default sort.
     */
    protected IEntity doGet(EntityQueryParam eq) {
        filterDefault(eq, QUERY_MODE_GET);

        return getMapper().getForEntity(eq);
    }

    protected void afterGet(IEntity e) {
    }

    protected AbstractQueryFilterParam<?> toQueryFilterParam(Q args) {
        // Q must be a QueryArgs; any other type fails here with a ClassCastException.
        return ((QueryArgs) args).getBuilder().buildEntityQueryParam(entityClass).withResultClass(resultClass);
    }

    protected AbstractQueryFilterParam<?> toQueryFilterParam(PQ args) {
        return ((PageQueryArgs) args).getBuilder().buildEntityQueryParam(entityClass).withResultClass(resultClass);
    }

    /**
     * 添加默认查询条件
     */
    protected void filterDefault(AbstractFilterParam<?> param, int queryMode) {

    }

    /**
     * 添加默认排序
     */
    protected void sortDefault(AbstractQueryFilterParam<?> param, int queryMode) {

    }

    private EntityQueryParam toEntityQueryParam(AbstractQueryFilterParam<?> param, Class<?> clazz) {
        EntityQueryParam eqp = null;
        if (param instanceof EntityQueryParam) {
            eqp = (EntityQueryParam) param;
        } else {
            // The filter conditions are copied into a new param bound to the entity class, with
            // clazz as its result class.
            eqp = new EntityQueryParam(entityClass).withResultClass(clazz).fromFilterParam(param);
        }
        return eqp;
    }
}
