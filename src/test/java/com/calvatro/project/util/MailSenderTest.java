/*
 * Sends a mail through MailSender to an in-process GreenMail SMTP server and checks the sender,
 * the recipients and the non-ASCII subject and body as received. The Spring context is given the
 * from address as a property and a JavaMailSenderImpl aimed at the server's port. Only then is
 * MailSender registered and the context refreshed.
 */
package com.calvatro.project.util;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Arrays;
import java.util.Collections;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import static org.junit.Assert.assertEquals;

public class MailSenderTest {

    @Test
    public void sendsUtf8MailFromTheConfiguredAddress() throws Exception {
        // dynamicPort lets GreenMail take a free port, which is read back below through getSmtp().
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources()
                    .addFirst(new MapPropertySource("mail", Collections.singletonMap("mail.from", "ops@x.test")));
            context.registerBean(JavaMailSenderImpl.class, () -> {
                JavaMailSenderImpl sender = new JavaMailSenderImpl();
                sender.setHost("127.0.0.1");
                sender.setPort(greenMail.getSmtp().getPort());
                return sender;
            });
            context.register(MailSender.class);
            // Refresh comes after the property source and both beans are in place, so MailSender
            // is created with them.
            context.refresh();
            context.getBean(MailSender.class).sendMail("接口报警", "调用失败 3 次", Arrays.asList("a@x.test", "b@x.test"));
            MimeMessage[] mails = greenMail.getReceivedMessages();
            // GreenMail stores one copy per recipient, so two addresses give two messages, each
            // listing both recipients.
            assertEquals(2, mails.length);
            assertEquals("[ops@x.test] [a@x.test, b@x.test] 接口报警: 调用失败 3 次", Arrays.toString(mails[1].getFrom()) + " "
                    + Arrays.toString(mails[1].getAllRecipients()) + " " + mails[1].getSubject() + ": " + mails[1].getContent());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            greenMail.stop();
        }
    }
}
