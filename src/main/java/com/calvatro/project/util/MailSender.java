package com.calvatro.project.util;

import java.util.List;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Sends plain-text UTF-8 mail through the context's JavaMailSender. The sender address is the
 * "mail.from" setting; when it is empty the mail session's default applies.
 */
@Component
public class MailSender {

    @Resource
    private JavaMailSender javaMailSender;

    @Value("${mail.from:}")
    private String from;

    public void sendMail(String subject, String content, List<String> to) throws MessagingException {
        MimeMessage message = javaMailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
        if (StringUtils.hasText(from)) {
            helper.setFrom(from);
        }
        helper.setTo(to.toArray(new String[0]));
        helper.setSubject(subject);
        helper.setText(content);
        javaMailSender.send(message);
    }
}
