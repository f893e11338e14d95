/*
 * Builds the one Spring context that BaseServiceTest shares across all its cases. MapperScan binds
 * the interfaces in this package that extend BaseMapper, such as ItemMapper, to the session
 * factory declared here. Import adds the context holder, ItemService and the Events recorder as
 * beans. The cache manager wraps an in-memory map cache named after TestCacheType.DICT.
 */
package com.calvatro.project.base;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.project.component.cache.ProjectSpringCacheManager;
import com.calvatro.project.component.cache.TestCacheType;
import com.calvatro.util.spring.SpringApplicationContext;
import com.github.pagehelper.PageInterceptor;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/** H2 with the item table, MyBatis with PageHelper, ItemMapper, ItemService, and an event recorder. */
@Configuration
@MapperScan(basePackages = "com.calvatro.project.base", markerInterface = BaseMapper.class)
@Import({SpringApplicationContext.class, ItemService.class, DbConfig.Events.class})
public class DbConfig {
    @Bean
    public DataSource dataSource() {
        // suppressClose true keeps reusing one connection, so the test's JdbcTemplate sees the
        // service's writes. DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no
        // connection is open, and INIT runs schema.sql whenever a connection opens.
        return new SingleConnectionDataSource("jdbc:h2:mem:base_item;MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:base/schema.sql'", true);
    }

    @Bean
    public SqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) {
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        PageInterceptor pageInterceptor = new PageInterceptor();
        // The interceptor sets itself up in setProperties, so it is called even with no settings,
        // which leaves PageHelper at its defaults.
        pageInterceptor.setProperties(new Properties());
        factory.setPlugins(pageInterceptor);
        return factory;
    }

    @Bean
    public ProjectSpringCacheManager projectCacheManager() {
        ProjectSpringCacheManager manager = new ProjectSpringCacheManager();
        manager.setCacheManager(new ConcurrentMapCacheManager(TestCacheType.DICT.name()));
        return manager;
    }

    /** Every event published in the context. */
    public static class Events implements ApplicationListener<ApplicationEvent> {
        /**
         * A CopyOnWriteArrayList lets the test read and clear the list while the context adds to
         * it.
         */
        public final List<ApplicationEvent> list = new CopyOnWriteArrayList<>();

        public void onApplicationEvent(ApplicationEvent event) {
            list.add(event);
        }
    }
}
