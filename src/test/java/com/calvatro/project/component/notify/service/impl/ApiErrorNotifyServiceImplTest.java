/*
 * Runs ApiErrorNotifyServiceImpl against an in-memory H2 database in MySQL mode and a GreenMail
 * SMTP server. Each api_error_notify_config row names a log table and its columns, a URL suffix,
 * the text around a result field, a target value with an operator, an extra filter and recipients;
 * notifyApiError counts matching log rows, mails the recipients and stores the notify time in
 * api_error_notify_record. The single test seeds three configs and ten log rows, calls
 * notifyApiError twice and checks the mails and records left.
 */
package com.calvatro.project.component.notify.service.impl;

import com.calvatro.project.component.notify.mapper.ApiErrorNotifyMapper;
import com.calvatro.project.component.notify.service.ApiErrorNotifyService;
import com.calvatro.project.util.MailSender;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = ApiErrorNotifyServiceImplTest.Config.class)
public class ApiErrorNotifyServiceImplTest {

    @Configuration
    @MapperScan(basePackageClasses = ApiErrorNotifyMapper.class)
    static class Config {
        @Bean
        static PropertySourcesPlaceholderConfigurer placeholders() {
            Properties props = new Properties();
            props.setProperty("api.error.notify.email.subject", "API errors");
            props.setProperty("api.error.notify.email.tmpl", "${errorCount} errors of ${requestUrlSuffix} in ${tableName}");
            PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
            configurer.setProperties(props);
            // The template's ${errorCount}, ${requestUrlSuffix} and ${tableName} have no property
            // behind them; ignoring unresolvable placeholders leaves them in the text for the
            // service to fill instead of failing startup.
            configurer.setIgnoreUnresolvablePlaceholders(true);
            return configurer;
        }

        @Bean
        DataSource dataSource() {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive across the separate connections
            // DriverManagerDataSource opens; the script provides the config and record tables the
            // test writes to.
            DataSource ds = new DriverManagerDataSource("jdbc:h2:mem:apiErrorNotify;MODE=MySQL;DB_CLOSE_DELAY=-1");
            new ResourceDatabasePopulator(new ClassPathResource("sql/api_error_notify.sql")).execute(ds);
            return ds;
        }

        @Bean
        SqlSessionFactoryBean sqlSessionFactory(DataSource ds) {
            SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
            factory.setDataSource(ds);
            factory.setMapperLocations(new ClassPathResource("com/calvatro/project/component/notify/mapper/ApiErrorNotifyMapper.xml"));
            return factory;
        }

        /**
         * start runs before javaMailSender is built from this bean, so the dynamic port it reads
         * is the one the server listens on.
         */
        @Bean(initMethod = "start", destroyMethod = "stop")
        GreenMail greenMail() {
            return new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        }

        @Bean
        JavaMailSenderImpl javaMailSender(GreenMail greenMail) {
            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost("127.0.0.1");
            sender.setPort(greenMail.getSmtp().getPort());
            return sender;
        }

        @Bean
        MailSender mailSender() {
            return new MailSender();
        }

        @Bean
        ApiErrorNotifyServiceImpl apiErrorNotifyService() {
            return new ApiErrorNotifyServiceImpl();
        }
    }

    @Autowired
    private ApiErrorNotifyService service;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private GreenMail greenMail;

    @Test
    public void mailsEachConfigWithErrorsAndCountsOnlyNewerOnes() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // DATETIME(3) keeps milliseconds, which the row added 1 ms ahead relies on.
        jdbc.execute("CREATE TABLE api_log (url VARCHAR(99), result VARCHAR(99), app VARCHAR(9), created DATETIME(3), log_date DATE)");
        // Parameters in order: id, record_date_column, target_value, target_value_operator,
        // extra_filter_expression, notify_email, is_deleted; every config watches rows whose url
        // ends in /order/pay and reads the text between "code":" and the next quote.
        String config = "INSERT INTO api_error_notify_config (id, table_name, request_url_column, request_result_column,"
                + " create_time_column, record_date_column, request_url_suffix, target_field_before_str,"
                + " target_field_after_str, target_value, target_value_operator, extra_filter_expression, notify_email,"
                + " is_deleted) VALUES (?, 'api_log', 'url', 'result', 'created', ?, '/order/pay', '\"code\":\"', '\"', ?, ?, ?, ?, ?)";
        // 1: notified on an earlier day, its mail fails; 2: deleted; 3: the usual case
        jdbc.update(config, 1, null, "500", "=", "app = 'crm'", "x@@y", 0);
        jdbc.update(config, 2, null, "0", "!=", null, "c@x.test", 1);
        jdbc.update(config, 3, "log_date", "0", "!=", "app = 'shop'", "a@x.test;b@x.test", 0);
        long day = 86400000L, now = System.currentTimeMillis();
        jdbc.update("INSERT INTO api_error_notify_record (id, config_id, last_notify_time) VALUES (7, 1, ?)", new Timestamp(now - 2 * day));
        String log = "INSERT INTO api_log VALUES (?, ?, ?, ?, ?)";
        // Columns are url, result, app, days back for created and days back for log_date; each
        // unmarked row fails one condition: a code of 0, a further path part, no "code":" prefix,
        // no closing quote, a date a day back, or another app.
        Object[][] rows = {
                {"/shop/order/pay", "{\"code\":\"500\"}", "shop", 0, 0}, // counted by 3
                {"/order/pay", "{\"code\":\"-1\",\"m\":2}", "shop", 0, 0}, // counted by 3
                {"/order/pay", "{\"code\":\"0\"}", "shop", 0, 0},
                {"/order/pay/list", "{\"code\":\"500\"}", "shop", 0, 0},
                {"/order/pay", "{\"msg\":\"code\"}", "shop", 0, 0},
                {"/order/pay", "{\"code\":\"5", "shop", 0, 0},
                {"/order/pay", "{\"code\":\"500\"}", "shop", 1, 0},
                {"/order/pay", "{\"code\":\"500\"}", "shop", 0, 1},
                {"/order/pay", "{\"code\":\"500\"}", "crm", 0, 0}, // counted by 1
                {"/order/pay", "{\"code\":\"500\"}", "crm", 1, 1}};
        for (Object[] row : rows) {
            jdbc.update(log, row[0], row[1], row[2], new Timestamp(now - day * (Integer) row[3]), new Date(now - day * (Integer) row[4]));
        }

        // The returned 3 equals the two rows counted by config 3 plus the one by config 1; config
        // 1's mail to an invalid address is not received, yet its notify time still advances and
        // its record keeps id 7.
        assertEquals(3, service.notifyApiError());
        String mail = "[a@x.test, b@x.test] API errors: ";
        String two = mail + "2 errors of /order/pay in api_log", one = mail + "1 errors of /order/pay in api_log";
        // GreenMail keeps one copy per recipient, so config 3's mail to two addresses appears
        // twice, each listing both.
        assertEquals(Arrays.asList(two, two), mails());
        String notified = "SELECT last_notify_time FROM api_error_notify_record WHERE config_id = ?";
        Timestamp first = jdbc.queryForObject(notified, Timestamp.class, 3);
        assertTrue(first.getTime() >= now);
        assertTrue(jdbc.queryForObject(notified, Timestamp.class, 1).getTime() >= now);
        assertEquals((Integer) 7, jdbc.queryForObject("SELECT id FROM api_error_notify_record WHERE config_id = 1", Integer.class));

        // Created 1 ms after now, later than the notify time the first run stored, so only this
        // row is counted on the second run.
        jdbc.update(log, "/order/pay", "{\"code\":\"502\"}", "shop", new Timestamp(System.currentTimeMillis() + 1), new Date(now));
        assertEquals(1, service.notifyApiError());
        assertEquals(Arrays.asList(one, one, two, two), mails());
        assertTrue(jdbc.queryForObject(notified, Timestamp.class, 3).after(first));
        // One record each for configs 1 and 3; the deleted config 2 gets none.
        assertEquals((Integer) 2, jdbc.queryForObject("SELECT COUNT(*) FROM api_error_notify_record", Integer.class));
    }

    /**
     * Renders each received copy as recipients, subject and body, sorted so delivery order does
     * not matter.
     */
    private List<String> mails() throws Exception {
        List<String> mails = new ArrayList<>();
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            mails.add(Arrays.toString(m.getAllRecipients()) + " " + m.getSubject() + ": " + m.getContent());
        }
        Collections.sort(mails);
        return mails;
    }
}
