/*
 * Sends a text message to one mobile number by one of two routes, fixed by the factory used.
 * byThirdParty posts a UTF-8 form with credentials to a gateway URL and reads a result code from
 * the XML reply. byOdy calls the Send client with an app id and secret and reads a JSON reply.
 * send dispatches on the flag set by the factory, and each route reports failure by throwing
 * ServiceException.
 */
package com.calvatro.project.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calvatro.omc.sendSMS.Send;
import com.calvatro.project.exception.ServiceException;
import com.calvatro.util.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

public class MsgSender {

    /**
     * Set to true only by byOdy; the default false selects the form post.
     */
    private boolean sendByOdy;

    private String url;
    private String username;
    private String password;
    private String appId;
    private String appSecret;

    /**
     * Instances come only from the two factories, which fill just the fields their route reads.
     */
    private MsgSender() {}

    /** Sends by posting a form to the third-party gateway at url. */
    public static MsgSender byThirdParty(String url, String username, String password) {
        MsgSender sender = new MsgSender();
        sender.url = url;
        sender.username = username;
        sender.password = password;
        return sender;
    }

    /** Sends through the Send client. */
    public static MsgSender byOdy(String appId, String appSecret) {
        MsgSender sender = new MsgSender();
        sender.sendByOdy = true;
        sender.appId = appId;
        sender.appSecret = appSecret;
        return sender;
    }

    /**
     * Besides ServiceException, HTTP, I/O and client errors propagate to the caller.
     */
    public void send(String mobile, String msg) throws Exception {
        if (sendByOdy) {
            sendByOdy(mobile, msg);
        } else {
            sendByThirdParty(mobile, msg);
        }
    }

    private void sendByThirdParty(String mobile, String msg) throws Exception {
        HttpClient client = HttpClientBuilder.create().build();
        HttpPost request = new HttpPost();
        // URI.create throws IllegalArgumentException for a malformed url.
        request.setURI(URI.create(url));
        List<NameValuePair> params = Lists.newArrayList();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("mobile", mobile));
        params.add(new BasicNameValuePair("smscontent", msg));
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        // Any status other than 200 fails before the body is read.
        if (status != HttpStatus.SC_OK) {
            throw new ServiceException("发送短信失败");
        } else {
            HttpEntity entity = response.getEntity();
            // A reply without a body is taken as success.
            if (entity != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileUtils.pipeStream(entity.getContent(), baos);
                // utf-8 unless the entity's Content-Type names a charset.
                String charset = "utf-8";
                ContentType contentType = ContentType.get(entity);
                if (contentType != null && contentType.getCharset() != null) {
                    charset = contentType.getCharset().name();
                }
                String xml = baos.toString(charset);
                // The result code is read from the "int" entry of the parsed XML; if it is absent,
                // no error is raised.
                String resultCode = XmlUtils.getMapFromXml(xml).get("int");
                if (resultCode != null) {
                    // "0" passes, and each listed negative code throws its own message; codes not
                    // listed raise no error.
                    switch (resultCode) {
                        case "0":
                            break;
                        case "-1":
                            throw new ServiceException("用户身份验证失败");

                        case "-2":
                            throw new ServiceException("短信内容长度错误");

                        case "-3":
                            throw new ServiceException("短信内容包括非法关键字");

                        case "-4":
                            throw new ServiceException("剩余短信数量不足");

                        case "-5":
                            throw new ServiceException("手机号码和参数配对错误");

                        case "-1001":
                            throw new ServiceException("短信系统发生异常");
                    }
                }
            }
        }
    }


    private void sendByOdy(String mobile, String msg) throws Exception {
        Send sender = new Send();
        // The message is passed before the mobile number.
        Object result = sender.sendMsgWithContentSingle(appId, appSecret, msg, mobile);
        if (result == null) {
            throw new ServiceException("短信发送失败");
        } else {
            JSONObject json = JSON.parseObject(result.toString());
            // Success needs a non-empty object whose "success" is true; fastjson returns false for
            // a missing key, and errorMsg may then be null.
            if (json.isEmpty() || !json.getBooleanValue("success")) {
                throw new ServiceException(json.getString("errorMsg"));
            }
        }
    }

}
