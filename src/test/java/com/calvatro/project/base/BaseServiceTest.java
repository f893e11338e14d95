/*
 * Runs ItemService against an in-memory H2 database. For each write it checks both the stored row
 * and the events the context published. One context serves the whole class. Before each case the
 * item table and the recorded events are emptied and the service switches are reset, so cases do
 * not depend on their order. Rows are read back with plain JDBC on the same data source, and
 * events() turns the recorded events into short strings to compare.
 */
package com.calvatro.project.base;

import static org.junit.Assert.*;

import com.calvatro.db.mybatis.Filter.Operator;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.db.mybatis.UpdateFieldParam;
import com.calvatro.db.mybatis.WhereParam;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.base.ItemPO.Item;
import com.calvatro.project.component.cache.event.CacheEvictEvent;
import com.calvatro.project.event.EntityEvent;
import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.query.AbstractQueryBuilder.QueryFilterConfig;
import com.calvatro.project.query.QueryArgs;
import com.calvatro.project.query.QueryParamBuilder;
import com.calvatro.util.spring.SpringApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class BaseServiceTest {
    static AnnotationConfigApplicationContext ctx;
    static ItemService service;
    static JdbcTemplate jdbc;
    /**
     * Same list object as DbConfig.Events.list, seen as List<Object> through a raw cast, so
     * clearing it here clears the recorder.
     */
    static List<Object> events;

    @BeforeClass
    public static void start() {
        ctx = new AnnotationConfigApplicationContext(DbConfig.class);
        service = ctx.getBean(ItemService.class);
        jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
        events = (List) ctx.getBean(DbConfig.Events.class).list;
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    @Before
    public void clear() {
        // DELETE does not reset generated ids, so the cases work with the ids that come back,
        // never with fixed numbers.
        jdbc.execute("DELETE FROM item");
        // Sets ctx on the SpringApplicationContext holder before each case, so lookups through
        // that holder resolve against this context.
        ctx.getBean(SpringApplicationContext.class).setApplicationContext(ctx);
        // jdbc selects the service's JDBC batch path and chunks records the size of each batch;
        // both live on the shared service, so each case starts from true and an empty list.
        service.jdbc = true;
        service.chunks.clear();
        events.clear();
    }

    static Item item(String name, Integer qty) {
        Item i = new Item();
        i.setName(name);
        i.setQty(qty);
        return i;
    }

    static List<Item> items(int n) {
        List<Item> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            list.add(item("n" + i, i));
        }
        return list;
    }

    /** "ADD:1" per EntityEvent, "evict" per dictionary eviction. */
    static List<String> events() {
        // Events of any other kind, such as the context's own lifecycle events, map to null and
        // are dropped.
        List<String> l = events.stream().map(e -> e instanceof CacheEvictEvent ? "evict" : e instanceof EntityEvent
                ? ((EntityEvent) e).getTypeName() + ":" + ((ItemPO) ((EntityEvent) e).getEntity()).getId() : null)
                .filter(s -> s != null).collect(Collectors.toList());
        // Clearing here makes each call report only what happened since the previous call or
        // clear.
        events.clear();
        return l;
    }

    static String row(Long id) {
        // CONCAT_WS skips NULL arguments, so a row whose qty is null reads as the name alone, e.g.
        // "b".
        return jdbc.queryForObject("SELECT CONCAT_WS(',', name, qty) FROM item WHERE id = ?", String.class, id);
    }

    @Test
    public void addWithTx() {
        Item u = item("a", null);
        Long id = service.addWithTx(u);
        assertEquals(id, u.getId());
        // The item had qty null, yet the row holds 1, so the insert fills qty.
        assertEquals("a,1", row(id));
        // An add publishes the entity event before the eviction; the updates and deletes below
        // publish the eviction first.
        assertEquals(Arrays.asList("ADD:" + id, "evict"), events());
    }

    @Test
    public void batchAddWithTx() {
        List<Item> list = items(501);
        list.get(3).setId(9000L);
        Long[] ids = service.batchAddWithTx(list);
        // The 501 items are written in two batches, of 500 and 1.
        assertEquals(Arrays.asList(500, 1), service.chunks);
        // A preset id is kept, and the returned array follows input order; the next line checks
        // that against the rows read back in qty order.
        assertEquals(Long.valueOf(9000), ids[3]);
        assertEquals(Arrays.asList(ids), jdbc.queryForList("SELECT id FROM item ORDER BY qty", Long.class));
        assertEquals(ids[500], list.get(500).getId());
        // 501 ADD events plus a single evict for the whole batch.
        assertEquals(502, events().size());

        service.jdbc = false;
        list = items(2);
        ids = service.batchAddWithTx(list);
        // On the non-JDBC path no ids come back and the items stay without ids, yet both rows are
        // stored, so 501 + 2 = 503.
        assertArrayEquals(new Long[2], ids);
        assertNull(list.get(0).getId());
        assertEquals(503, (int) jdbc.queryForObject("SELECT COUNT(*) FROM item", Integer.class));
    }

    @Test
    public void updateWithTx() {
        Item u = item("a", 5);
        Long id = service.addWithTx(u);
        events.clear();
        Item v = item("b", null);
        v.setId(id);
        assertEquals(1, service.updateWithTx(v));
        // v's null qty is skipped, so qty stays 5 while the name changes.
        assertEquals("b,5", row(id));
        assertEquals(Arrays.asList("evict", "UPDATE:" + id), events());
        v.setId(-1L);
        // No row has id -1, so the count is 0 and nothing is published.
        assertEquals(0, service.updateWithTx(v));
        assertEquals(0, events().size());

        v.setId(null);
        v.setName("a");
        // eqFields("name") matches on name instead of id; the row is now named b, so "a" matches
        // nothing.
        assertEquals(0, service.updateWithTx(v, new UpdateParamBuilder().eqFields("name")));
        v.setName("b");
        assertEquals(1, service.updateWithTx(v, new UpdateParamBuilder().eqFields("name").excludeFields("createTime")));
        // This path also writes v's null qty, so only the name is left; the event carries v's null
        // id.
        assertEquals("b", row(id));
        assertEquals(Arrays.asList("evict", "UPDATE:null"), events());
    }

    @Test
    public void updateFieldsWithTx() {
        Long id = service.addWithTx(item("a", 5));
        Item v = item("x", null);
        v.setId(id);
        // Only qty is written, and v's qty is null, so the name x is ignored and qty is cleared.
        assertEquals(1, service.updateFieldsByIdWithTx(v, "qty"));
        assertEquals("a", row(id));
        v = item("a", 7);
        // v has no id, yet the table's only row is updated to a,7.
        assertEquals(1, service.updateFieldsWithTx(v, "name", "qty"));
        assertEquals("a,7", row(id));
        v = item("c", 8);
        v.setId(id);
        events.clear();
        // The callback adds a condition: the row's qty is 7, so gte 8 matches nothing and lte 7
        // matches.
        assertEquals(0, service.updateFieldsWithTx(v, p -> p.gte("qty", 8), "name", "qty"));
        assertEquals(0, events().size());
        assertEquals(1, service.updateFieldsWithTx(v, p -> p.lte("qty", 7), "name", "qty"));
        assertEquals("c,8", row(id));
        assertEquals(Arrays.asList("evict", "UPDATE:" + id), events());
        try {
            // A null in the field list is rejected before any update takes place.
            service.updateFieldsWithTx(v, "id", null);
            fail();
        } catch (VisibleException e) {
            assertEquals("Parameter is required", e.getMessage());
        }
    }

    @Test
    public void batchUpdateWithTx() {
        List<Item> list = items(2);
        service.batchAddWithTx(list);
        list.get(0).setQty(null);
        list.get(1).setName("m");
        for (boolean viaJdbc : new boolean[] {true, false}) {
            service.jdbc = viaJdbc;
            events.clear();
            service.batchUpdateWithTx(list);
            // Both paths write null fields, so list.get(0)'s null qty clears the column.
            assertEquals("n1", row(list.get(0).getId()));
            assertEquals("m,2", row(list.get(1).getId()));
            // One eviction, then one update event per item, in list order.
            assertEquals(Arrays.asList("evict", "UPDATE:" + list.get(0).getId(), "UPDATE:" + list.get(1).getId()), events());
        }
        list.get(1).setQty(null);
        list.get(1).setName("k");
        // skipNullFields keeps the stored qty 2 while the new name k is written.
        service.batchUpdateWithTx(list, new BatchUpdateParamBuilder().skipNullFields(true));
        assertEquals("k,2", row(list.get(1).getId()));
        // The callback limits the update to rows named n1; list.get(1)'s row is named k and keeps
        // qty 2.
        service.batchUpdateWithTx(list, new BatchUpdateParamBuilder().updateFields("qty").callback(p -> p.eq("name", "n1")));
        assertEquals("k,2", row(list.get(1).getId()));

        list.get(0).setQty(3);
        list.get(1).setQty(4);
        service.batchUpdateFieldsByIdWithTx(list, "qty");
        assertEquals("n1,3", row(list.get(0).getId()));
        list.get(0).setQty(5);
        list.get(0).setId(null);
        service.batchUpdateFieldsWithTx(list, "name", "qty");
        // list.get(0) now has no id, yet its row still gets qty 5. That row's id is one below
        // list.get(1)'s because the batch gave consecutive ids.
        assertEquals("n1,5", row(list.get(1).getId() - 1));
        list.get(1).setQty(6);
        // eqField("name") matches on the item's name, and gte adds qty >= 3; the k row has qty 4,
        // so it becomes 6.
        service.batchUpdateFieldsWithTx(list, p -> p.eqField("name").gte("qty", 3), "qty");
        assertEquals("k,6", row(list.get(1).getId()));
    }

    @Test
    public void deletesWithTx() {
        Long[] ids = service.batchAddWithTx(items(5));
        events.clear();
        service.deleteWithTx(ids[0]);
        // A single delete publishes the eviction first, then the delete event.
        assertEquals(Arrays.asList("evict", "DELETE:" + ids[0]), events());
        service.deletesWithTx(new Long[] {ids[1], ids[2]});
        assertEquals(Arrays.asList("evict", "DELETE:" + ids[1], "DELETE:" + ids[2]), events());
        service.deletesWithTx(new WhereParam().eq("name", "none"));
        // A condition that matches no row publishes nothing, not even the eviction.
        assertEquals(0, events().size());
        service.deletesWithTx(new WhereParam().eq("name", "n4"));
        // A delete by condition still reports the id of each row it removed.
        assertEquals(Arrays.asList("evict", "DELETE:" + ids[3]), events());
        assertEquals(Arrays.asList(ids[4]), jdbc.queryForList("SELECT id FROM item", Long.class));
        // A null id and an empty id array are both rejected with a message starting with
        // "Parameter ".
        for (Runnable r : new Runnable[] {() -> service.deleteWithTx(null), () -> service.deletesWithTx(new Long[0])}) {
            try {
                r.run();
                fail();
            } catch (VisibleException e) {
                assertTrue(e.getMessage().startsWith("Parameter "));
            }
        }
    }

    @Test
    public void updateFieldsByParamWithTx() {
        Long[] ids = service.batchAddWithTx(items(3));
        events.clear();
        assertEquals(0, service.updateFieldsByParamWithTx(new UpdateFieldParam().set("qty", 9).eq("name", "none")));
        assertEquals(0, events().size());
        // The rows have qty 1, 2 and 3, so gte 2 matches two of them; with name set to null the
        // row text is just "9".
        assertEquals(2, service.updateFieldsByParamWithTx(new UpdateFieldParam().set("qty", 9).set("name", null).gte("qty", 2)));
        // The events name each row the condition matched.
        assertEquals(Arrays.asList("evict", "UPDATE:" + ids[1], "UPDATE:" + ids[2]), events());
        assertEquals("9", row(ids[2]));
        events.clear();
        assertEquals(1, service.updateFieldsByParamWithTx(new UpdateFieldParam().set("qty", 5).eq("qty", 1)));
        assertEquals(Arrays.asList("evict", "UPDATE:" + ids[0]), events());
    }

    @Test
    public void reads() {
        Long[] ids = service.batchAddWithTx(items(5));
        // QueryParam("name") selects only the name, so qty comes back null. qty >= 2 leaves 4
        // rows, and page 2 of size 2 holds qty 4 and 5, so the total is 4, there are 2 pages and
        // the first name is n4.
        PageVO<Item> page = service.listPage(new QueryParam("name").gte("qty", 2).asc("qty"), 2, 2);
        assertEquals(4, page.getTotal());
        assertEquals(2, page.getTotalPages());
        assertEquals(Item.class, page.getList().get(1).getClass());
        assertEquals("n4", page.getList().get(0).getName());
        assertNull(page.getList().get(0).getQty());
        // list and get return Item, while listPO and getPOById return ItemPO.
        assertEquals(ids[3], service.<Item>list(new QueryArgs().with("name", "n4")).get(0).getId());
        assertEquals(ItemPO.class, service.listPO(new QueryParam().eq("qty", 1)).get(0).getClass());
        assertEquals("n2", service.<Item>get(new QueryArgs().with("qty", 2)).getName());
        assertEquals("n3", service.getById(ids[2]).getName());
        assertEquals(ItemPO.class, service.getPOById(ids[2]).getClass());
        assertNull(service.getPO(new QueryParam().eq("qty", 9)));
        assertTrue(service.exists(new QueryArgs().with("name", "n1")));
        assertFalse(service.exists(new QueryParam().eq("name", "n9")));
        QueryArgs gt = new QueryArgs().with("qty", 5);
        // The filter config turns the qty filter into qty > 5, which no row meets.
        gt.getBuilder().withFilterConfig("qty", Operator.GT);
        assertFalse(service.exists(gt));
        assertEquals(5, service.list(new QueryParam()).size());
    }

    /** Filters QueryParamBuilder makes from QueryArgs: an OR bracket holding a BETWEEN, and NULL/NOTNULL beside it. */
    @Test
    public void builtFilters() {
        service.batchAddWithTx(items(5));
        QueryArgs args = new QueryArgs().with("qty", Arrays.asList(2, 4)).with("name", "n5").with("createTime", "any");
        // BT on [2, 4] gives qty 2 to 4, ORed with name = n5, so the rows with qty 2 to 5 match.
        QueryParamBuilder b = new QueryParamBuilder(args).withFilterConfig("qty", QueryFilterConfig.or(
                QueryFilterConfig.create(Operator.BT), QueryFilterConfig.create("name", "name", Operator.EQ)));
        // clone leaves b's config untouched. createTime is null in every row, so NULL keeps all
        // four rows and NOTNULL on the next line keeps none; the value "any" plays no part.
        assertEquals("2345", qtys(b.clone().withFilterConfig("createTime", Operator.NULL)));
        assertEquals("", qtys(b.withFilterConfig("createTime", Operator.NOTNULL)));
    }

    static String qtys(QueryParamBuilder b) {
        // Joins the qty of each matching row in ascending order, e.g. "2345".
        return service.listPO(b.buildQueryParam().asc("qty")).stream().map(e -> "" + e.getQty()).collect(Collectors.joining());
    }

    @Test
    public void convert() throws Exception {
        Item u = item("a", 1);
        // toEntity turns an Item into a plain ItemPO, while an ItemPO comes back as the same
        // instance.
        ItemPO po = service.toEntity(u);
        assertEquals(ItemPO.class, po.getClass());
        assertEquals("a", po.getName());
        assertSame(po, service.toEntity(po));
        // The extended class carries an ext value, which convertToList keeps on the converted
        // Item.
        ItemPO ext = IEntityExt.extend(ItemPO.class).newInstance();
        ext.setName("b");
        ((IEntityExt) ext).setExt("x");
        List<Item> list = IEntity.convertToList(Arrays.asList(po, ext), Item.class);
        assertEquals(Item.class, list.get(0).getClass());
        assertEquals("b", list.get(1).getName());
        assertEquals("x", ((IEntityExt) list.get(1)).getExt());
        // Any object with a getName getter converts, and its value is copied into the entity.
        assertEquals("c", service.toEntity(new Object() {
            public String getName() { return "c"; }
        }).getName());
    }
}
