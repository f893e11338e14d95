/*
 * Runs MsgSender against a JDK HttpServer that plays the SMS gateway on a free local port. The
 * tests check the form the sender posts and how gateway replies become ServiceException messages.
 * The handler records the request's content type and decoded body in form, and answers with the
 * status held in status and the number in reply, wrapped in an XML int element. A sender made by
 * byOdy is checked separately for accepting a valid number and rejecting a malformed one.
 */
package com.calvatro.project.util;

import com.calvatro.project.exception.ServiceException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.util.StreamUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MsgSenderTest {

    private HttpServer server;
    private MsgSender sender;
    /**
     * Volatile because the handler runs on the server's threads while the tests set and read these
     * fields.
     */
    private volatile int status = 200;
    private volatile String reply;
    private volatile String form;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the sender is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sms", exchange -> {
            form = exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + URLDecoder.decode(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8), "UTF-8");
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><int xmlns=\"http://tempuri.org/\">" + reply + "</int>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        sender = MsgSender.byThirdParty("http://127.0.0.1:" + server.getAddress().getPort() + "/sms", "user", "pw");
    }

    @After
    public void stopGateway() {
        // Stopping with no delay after each test frees the port, and every test gets a new server.
        server.stop(0);
    }

    @Test
    public void postsTheFormToTheGateway() throws Exception {
        reply = "0";
        sender.send("13800000000", "验证码 1234");
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8 "
                + "username=user&password=pw&mobile=13800000000&smscontent=验证码 1234", form);
    }

    @Test
    public void mapsGatewayFailures() throws Exception {
        reply = "-4";
        // A reply of -4 maps to the out-of-quota message.
        assertFails(sender, "剩余短信数量不足");
        reply = "1";
        // A reply of 1 is accepted, as 0 was in the form test.
        sender.send("13800000000", "x");
        // reply stays 1, so only the 500 status causes the generic failure.
        status = 500;
        assertFails(sender, "发送短信失败");
    }

    @Test
    public void sendsThroughTheSendClient() throws Exception {
        MsgSender client = MsgSender.byOdy("app", "secret");
        client.send("13800000000", "x");
        // The byOdy sender rejects the letter in the number with its own message.
        assertFails(client, "invalid mobile: 1380000000a");
    }

    /**
     * Sends to 1380000000a, whose last character is a letter, and expects a ServiceException with
     * exactly the given message.
     */
    private static void assertFails(MsgSender sender, String message) throws Exception {
        try {
            sender.send("1380000000a", "x");
            fail();
        } catch (ServiceException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
