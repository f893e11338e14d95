/*
 * Adds paging to QueryArgs, read through IPage as getPage and getLimit. The setters store any int
 * exactly as given.
 */
package com.calvatro.project.query;

import com.calvatro.db.query.IPage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * QueryArgs with paging: page is 1-based, defaults are page 1 and 10 rows.
 */
@ApiModel("分页查询入参")
public class PageQueryArgs extends QueryArgs implements IPage {

    /**
     * Field initialisers supply the defaults, so a binder that leaves a field unset keeps page 1
     * and limit 10.
     */
    @ApiModelProperty("页码(从1开始)")
    private int page = 1;

    @ApiModelProperty("每页条数")
    private int limit = 10;

    @Override
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
