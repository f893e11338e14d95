/*
 * Runs a paged query end to end. Rows go into DbConfig's item table through JdbcTemplate, and
 * PageQueryArgs is read from JSON. ItemService.listPage then applies the name prefix, the date
 * range, the IN list, a descending sort and page 2 of size 1. The inserted rows are deleted before
 * the context closes.
 */
package com.calvatro.project.query;

import static org.junit.Assert.assertEquals;

import com.calvatro.db.query.PageVO;
import com.calvatro.project.base.DbConfig;
import com.calvatro.project.base.ItemPO;
import com.calvatro.project.base.ItemService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class PageQueryArgsServiceTest {

    @Test
    public void jsonPageRunsThroughService() throws Exception {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(DbConfig.class)) {
            JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
            for (int i = 1; i <= 6; i++) {
                // Row i gets name q4-i (or x6 for i = 6), qty i and a create_time at noon on
                // 2024-01-0i.
                jdbc.update("INSERT INTO item (name, qty, create_time) VALUES (?, ?, ?)", (i < 6 ? "q4-" : "x") + i, i,
                        "2024-01-0" + i + " 12:00:00");
            }
            // Each rule drops one row: 1 by start, 3 by IN, 5 by end (4 stays by day widening), 6 by LIKE.
            PageQueryArgs args = new ObjectMapper().readValue("{\"filters\":{\"name\":\"q4-\",\"startCreateTime\":\"2024-01-02\","
                    + "\"endCreateTime\":\"2024-01-04\",\"qty\":[1,2,4,5,6]},\"sorts\":[{\"field\":\"qty\",\"asc\":false}],"
                    + "\"page\":2,\"limit\":1}", PageQueryArgs.class);
            // Only q4-2 and q4-4 match. Sorted by qty descending they read q4-4, q4-2, so page 2
            // with limit 1 holds q4-2 and the total is 2.
            PageVO<ItemPO> page = ctx.getBean(ItemService.class).listPage(args);
            assertEquals(2, page.getTotal());
            assertEquals("[q4-2]", page.getList().stream().map(ItemPO::getName).collect(Collectors.toList()).toString());
            jdbc.update("DELETE FROM item WHERE name LIKE 'q4-%' OR name = 'x6'");
        }
    }
}
