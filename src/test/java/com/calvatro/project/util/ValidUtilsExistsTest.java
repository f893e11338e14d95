/*
 * Runs the ValidUtils existence checks against the item table reached through DbConfig. Before all
 * tests the table is emptied and refilled once with v1 (qty 1), v2 (qty 2) and v3 (NULL qty).
 * error turns each check into null on success, or into the VisibleException message plus any data.
 * The cases cover single and multiple values, entity objects read by field, extra Filter
 * conditions, custom messages and the builder form.
 */
package com.calvatro.project.util;

import static org.junit.Assert.*;

import com.calvatro.db.mybatis.Filter;
import com.calvatro.project.base.DbConfig;
import com.calvatro.project.base.ItemPO;
import com.calvatro.project.base.ItemPO.Item;
import com.calvatro.project.exception.VisibleException;
import com.calvatro.util.spring.SpringApplicationContext;

import java.util.Collections;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** The existence checks query the mapper bean named after the model ("itemMapper"). */
public class ValidUtilsExistsTest {
    static AnnotationConfigApplicationContext ctx;
    /**
     * Generated id of the v1 row, expected as the data of the builder's not-exists failure.
     */
    static Long id;

    @BeforeClass
    public static void start() {
        ctx = new AnnotationConfigApplicationContext(DbConfig.class);
        JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
        jdbc.execute("DELETE FROM item");
        jdbc.execute("INSERT INTO item (name, qty) VALUES ('v1', 1), ('v2', 2), ('v3', NULL)");
        id = jdbc.queryForObject("SELECT id FROM item WHERE name = 'v1'", Long.class);
    }

    @AfterClass
    public static void stop() {
        // Closing the context releases the data source once all tests have run.
        ctx.close();
    }

    static String error(Runnable r) {
        // Hands ctx to the SpringApplicationContext bean before every check runs.
        ctx.getBean(SpringApplicationContext.class).setApplicationContext(ctx);
        try {
            r.run();
            return null;
        } catch (VisibleException e) {
            // Data, when set, is appended to the message, as with the id map the builder test
            // expects.
            return e.getMessage() + (e.getData() != null ? e.getData() : "");
        }
    }

    /**
     * Item with only its name set, for the checks that read the named field from the object.
     */
    static Item item(String name) {
        Item i = new Item();
        i.setName(name);
        return i;
    }

    @Test
    public void assertExists() {
        assertNull(error(() -> ValidUtils.assertExists(item("v1"), "name")));
        assertEquals("Item with this name does not exist", error(() -> ValidUtils.assertExists(item("x"), "name")));
        // A Filter with a null operator acts as equality on qty. v1 has qty 1, so requiring 2
        // leaves no match and the check fails.
        assertNotNull(error(() -> ValidUtils.assertExists(ItemPO.class, "name", "v1", new Filter[] {new Filter("qty", null, 2)})));
        assertEquals("m", error(() -> ValidUtils.assertExistsWithMsg("m", Item.class, "name", "x")));
        // A null value fails even though v3's qty is NULL.
        assertNotNull(error(() -> ValidUtils.assertExists(Item.class, "qty", (Object) null)));
        // Repeated values are allowed, since 1 and 2 both exist.
        assertNull(error(() -> ValidUtils.assertMultiExists(Item.class, "qty", new Object[] {1, 2, 2})));
        // One missing object, x, is enough to fail the whole check.
        assertNotNull(error(() -> ValidUtils.assertMultiExists(new Object[] {item("v1"), item("x")}, "name")));
        // Operator.NULL filters for a NULL qty, which v3 has, and the check passes.
        assertNull(error(() -> ValidUtils.existValidateBuilder().objClass(Item.class).filter(new Filter("qty", Filter.Operator.NULL, null)).build().assertExists(1)));
    }

    @Test
    public void assertNotExists() {
        assertNull(error(() -> ValidUtils.assertNotExists(item("x"), "name")));
        assertEquals("Item with this name already exists", error(() -> ValidUtils.assertNotExists(Item.class, "name", "v2")));
        // v2 has qty 2, so the qty-1 filter excludes it and nothing conflicts.
        assertNull(error(() -> ValidUtils.assertNotExists(Item.class, "name", "v2", new Filter[] {new Filter("qty", null, 1)})));
        // 2 exists, so the custom message is reported.
        assertEquals("m", error(() -> ValidUtils.assertMultiNotExistsWithMsg("m", Item.class, "qty", new Object[] {2, 5})));
        assertNull(error(() -> ValidUtils.assertMultiNotExists(new Object[] {item("a"), item("b")}, "name")));
        // An empty array passes.
        assertNull(error(() -> ValidUtils.assertMultiNotExists(new Object[0], "name")));
        // v1 and v2 both exist. Ordered by ascending id, the data is v1's id, put in a map under
        // the dataField name.
        assertEquals("Item with this name already exists" + Collections.singletonMap("id", id), error(() -> ValidUtils
                .existValidateBuilder(Item.class, "name").values(new Object[] {"v1", "v2"}).dataField("id").paramCallback(q -> q.asc("id")).build().assertNotExists()));
    }
}
