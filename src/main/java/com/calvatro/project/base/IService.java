package com.calvatro.project.base;

import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.query.IPage;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.query.QueryArgs;

import java.io.Serializable;
import java.util.List;

/**
 * ID is the key type and E the stored entity keyed by it; methods named with PO return E, the
 * others return the list type L or a caller-chosen T.
 */
public interface IService<ID extends Serializable, E extends IBaseId<ID>, L, PQ extends IPage, Q> {
    /**
     * 分页查询(IPage)
     * @param queryParam IPage对象
     * @param <T> 返回类型
     * @return 分页查询结果
     */
    <T> PageVO<T> listPage(PQ queryParam);

    /**
     * 分页查询(AbstractQueryFilterParam)
     * @param queryParam AbstractQueryFilterParam对象
     * @return 分页查询结果
     */
    PageVO<L> listPage(AbstractQueryFilterParam<?> queryParam, int pageIndex, int pageSize);

    /**
     * 查询数据列表(IQuery)
     * @param queryParam IQuery对象
     * @param <T> 返回类型
     * @return 查询数据列表
     */
    <T> List<T> list(Q queryParam);

    /**
     * 查询数据列表(AbstractQueryFilterParam)
     * @param queryParam AbstractQueryFilterParam对象
     * @return 查询数据列表
     */
    List<L> list(AbstractQueryFilterParam<?> queryParam);

    /**
     * 查询数据列表(AbstractQueryFilterParam)
     * @param queryParam AbstractQueryFilterParam对象
     * @return 查询数据列表
     */
    List<E> listPO(AbstractQueryFilterParam<?> queryParam);

    /**
     * 根据主键查询数据信息
     * @param id 数据主键
     * @return 数据信息
     */
    L getById(ID id);

    /**
     * 根据主键查询数据信息
     * @param id 数据主键
     * @return 数据信息
     */
    E getPOById(ID id);

    /**
     * 查询一条数据信息
     * @param queryParam IQuery对象
     * @param <T> 返回类型
     * @return 数据信息
     */
    <T> T get(Q queryParam);

    /**
     * 查询一条数据信息
     * @param queryParam AbstractQueryFilterParam对象
     * @return 数据信息
     */
    L get(AbstractQueryFilterParam<?> queryParam);

    /**
     * 查询一条数据信息
     * @param queryParam AbstractQueryFilterParam对象
     * @return 数据信息
     */
    E getPO(AbstractQueryFilterParam<?> queryParam);

    /**
     * 判断数据是否存在
     * @param queryArgs 查询条件封装
     * @return 数据是否存在
     */
    boolean exists(QueryArgs queryArgs);

    /**
     * 判断数据是否存在
     * @param queryParam QueryParam对象
     * @return 数据是否存在
     */
    boolean exists(QueryParam queryParam);
}
