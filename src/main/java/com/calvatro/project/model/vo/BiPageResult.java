/*
 * Paged list result with one extra value beside the page. ok accepts either a plain list or a
 * PageVO, and from a PageVO it also passes the total and page count on to the result.
 */
package com.calvatro.project.model.vo;

import com.calvatro.db.query.PageVO;
import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.message.ICodeMessage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "分页列表数据请求结果(可多返回一个额外数据)")
public class BiPageResult<T, X> extends PageResult<T> {

    @ApiModelProperty("返回额外数据")
    private X extraData;

    public static <T, X> BiPageResult<T, X> ok(List<T> data, X extraData) {
        return new BiPageResult<>(data, extraData);
    }

    public static <T, X> BiPageResult<T, X> ok(PageVO<T> data, X extraData) {
        // Only the page's list goes to the constructor; total and totalPages are set afterwards
        // through withTotal and withTotalPages, calls the List overload of ok never makes.
        BiPageResult<T, X> rslt = new BiPageResult<>(data.getList(), extraData);
        rslt.withTotal(data.getTotal());
        rslt.withTotalPages(data.getTotalPages());
        return rslt;
    }

    public static <T, X> BiPageResult<T, X> error(List<T> data, X extraData) {
        // error uses code "500" but keeps the list and extra data.
        return new BiPageResult<>(CodeEnum.ERROR, data, extraData);
    }

    public BiPageResult(List<T> data, X x) {
        super(data);
        this.extraData = x;
    }

    public BiPageResult(ICodeMessage codeMsg, List<T> data, X x) {
        super(codeMsg, data);
        this.extraData = x;
    }

    public BiPageResult(String code, String message, List<T> data, X x) {
        super(code, message, data);
        this.extraData = x;
    }

    public X getExtraData() {
        return extraData;
    }

    public void setExtraData(X extraData) {
        this.extraData = extraData;
    }

}
