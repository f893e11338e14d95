/*
 * Builds a Spring context from this configuration and runs one book through each kind of service
 * call. The context holds an in-memory H2 database in MySQL mode, with the book table created when
 * the DataSource bean is made. It also holds a MyBatis session factory carrying a PageHelper
 * interceptor, the BaseMapper interfaces found in this package, and BookService. main then adds,
 * batch-adds, updates, filters, pages sorted by price and deletes, printing each result.
 */
package com.calvatro.project.example;

import com.calvatro.db.mybatis.BaseJdbcInsertMapper;
import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.db.mybatis.Sort;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.query.PageVO;
import com.calvatro.project.base.BaseService;
import com.calvatro.project.base.IEntity;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.query.QueryArgs;
import com.calvatro.util.spring.SpringApplicationContext;
import com.github.pagehelper.PageInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Delete;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/** The library's example: a book entity, its mapper and its service over H2, wired with Spring. */
@Configuration
@MapperScan(basePackageClasses = ExampleApp.class, markerInterface = BaseMapper.class)
@Import({SpringApplicationContext.class, ExampleApp.BookService.class})
public class ExampleApp {
    // Row type for the book table; IBaseId<Long> ties its id type to the Long id that the mapper
    // and service are declared with.
    public static class BookPO implements IBaseId<Long>, IEntity {
        private Long id;
        private String title;
        private Integer price;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public Integer getPrice() { return price; }
        public void setPrice(Integer price) { this.price = price; }
        /**
         * Used when main prints whole lists of books.
         */
        public String toString() { return id + " " + title + " " + price; }
    }

    // Combines the generic entity mapper with BaseJdbcInsertMapper and adds a delete by id written
    // as plain SQL.
    public interface BookMapper extends BaseMapper<BookPO, Long>, BaseJdbcInsertMapper<Long> {
        @Delete("DELETE FROM book WHERE id = #{id}")
        int delete(Long id);
    }

    // BookPO fills all three entity slots of BaseService; the service supplies the mapper and the
    // two delete hooks built on BookMapper.delete.
    public static class BookService extends BaseService<Long, BookPO, BookPO, BookPO, PageQueryArgs, QueryArgs, BookMapper> {
        @Autowired
        BookMapper mapper;

        protected BookMapper getMapper() { return mapper; }
        /**
         * Only the id is used; the loaded po is ignored.
         */
        protected void doDelete(Long id, BookPO po) { mapper.delete(id); }
        /**
         * Runs one DELETE statement per book in the list, each by that book's id.
         */
        protected void doDeletes(List<BookPO> list) { list.forEach(b -> mapper.delete(b.getId())); }
    }

    @Bean
    public DataSource dataSource() {
        // The single connection is kept open on close, and DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections.
        DataSource ds = new SingleConnectionDataSource("jdbc:h2:mem:example;MODE=MySQL;DB_CLOSE_DELAY=-1", true);
        // The table is created while the bean is built, so it exists before the session factory,
        // which takes this DataSource, can run any statement.
        new JdbcTemplate(ds).execute("CREATE TABLE book (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(100), price INT)");
        return ds;
    }

    @Bean
    public SqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        PageInterceptor paging = new PageInterceptor();
        // Empty properties leave PageInterceptor on its defaults.
        paging.setProperties(new Properties());
        factory.setPlugins(paging);
        return factory;
    }

    // A null id is passed for new rows so that the AUTO_INCREMENT column assigns one.
    static BookPO book(Long id, String title, Integer price) {
        BookPO b = new BookPO();
        b.setId(id);
        b.setTitle(title);
        b.setPrice(price);
        return b;
    }

    public static void main(String[] args) {
        // try-with-resources closes the context, along with its beans, when main ends.
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(ExampleApp.class)) {
            BookService books = ctx.getBean(BookService.class);
            Long id = books.addWithTx(book(null, "Dune", 12));
            System.out.println("added id " + id);
            Long[] ids = books.batchAddWithTx(Arrays.asList(book(null, "Emma", 8), book(null, "Ulysses", 15), book(null, "Beloved", 10)));
            System.out.println("batch-added ids " + Arrays.toString(ids));
            // Sets the first book's price to 14 and prints the row count that updateWithTx
            // returns.
            System.out.println("updated rows " + books.updateWithTx(book(id, null, 14)));
            System.out.println("title Emma: " + books.list(new QueryArgs().with("title", "Emma")));
            PageQueryArgs page = new PageQueryArgs();
            // The page number is left at its default, and the output is labelled as page 1.
            page.setLimit(2);
            // false means descending, as the rendered ORDER BY id DESC in JdbcQueryBuilderTest
            // shows.
            page.withSort(new Sort("price", false));
            PageVO<BookPO> vo = books.listPage(page);
            // getTotal counts every matching row, not only the two on this page.
            System.out.println("page 1 by price desc: " + new ArrayList<>(vo.getList()) + " of " + vo.getTotal());
            // Deletes the first id from the batch through deleteWithTx, and the final listing
            // shows the rows that remain.
            books.deleteWithTx(ids[0]);
            System.out.println("after deleting " + ids[0] + ": " + books.list(new QueryArgs()));
        }
    }
}
