package com.calvatro.project.base;

import static org.junit.Assert.*;

import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.Filter;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.project.base.ItemPO.Item;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class BaseServiceTest {
    static AnnotationConfigApplicationContext ctx;
    static ItemService service;
    static ItemMapper mapper;
    static DbConfig.Events events;

    @BeforeClass
    public static void start() {
        ctx = new AnnotationConfigApplicationContext(DbConfig.class);
        service = ctx.getBean(ItemService.class);
        mapper = ctx.getBean(ItemMapper.class);
        events = ctx.getBean(DbConfig.Events.class);
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    @Before
    public void clear() {
        new JdbcTemplate(ctx.getBean(javax.sql.DataSource.class)).execute("DELETE FROM item");
        ctx.getBean(com.calvatro.util.spring.SpringApplicationContext.class).setApplicationContext(ctx);
        events.list.clear();
    }

    static Item item(String name, Integer qty) {
        Item i = new Item();
        i.setName(name);
        i.setQty(qty);
        return i;
    }

    @Test
    public void mapperStatements() {
        for (int i = 1; i <= 5; i++) {
            ItemPO po = item("n" + i, i);
            po.setCreateTime(new Date(1000L * i));
            assertEquals(1, mapper.add(new com.calvatro.db.mybatis.InsertParam(po)));
            assertNotNull(po.getId());
        }
        assertEquals(5L, (long) mapper.count(new QueryParam()));
        assertEquals(2L, (long) mapper.count(new QueryParam().gte("qty", 4)));
        List<ItemPO> list = mapper.list(new QueryParam().desc("qty"));
        assertEquals("n5", list.get(0).getName());
        assertEquals(new Date(5000), list.get(0).getCreateTime());
        EntityQueryParam q = new EntityQueryParam(ItemPO.class, "t").withResultClass(Item.class).selects("name", "t.qty")
                .orBracket(new Filter[] {new Filter("qty", Filter.Operator.LT, 2), new Filter("name", Filter.Operator.EQ, "n4")})
                .addFilter(new Filter("name", Filter.Operator.NOTLIKE, "x%")).asc("qty");
        List<Item> items = mapper.listForEntity(q);
        assertEquals(2, items.size());
        assertEquals(Item.class, items.get(0).getClass());
        assertEquals("n1", items.get(0).getName());
        assertNull(items.get(0).getId());
        Item got = mapper.getForEntity(new EntityQueryParam(ItemPO.class).withResultClass(Item.class).eq("name", "n3"));
        assertEquals(Integer.valueOf(3), got.getQty());
        assertEquals("n2", mapper.getForString(new QueryParam("name").eq("qty", 2)));
        List<Map<String, Object>> maps = mapper.listForMap(new QueryParam("createTime", "id").in("qty", new Object[] {1, 2}));
        assertEquals(2, maps.size());
        assertTrue(maps.get(0).containsKey("createTime"));
        System.out.println(maps);
    }
}
