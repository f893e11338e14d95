/*
 * Setters for the fields the API log filter fills for each recorded request, on top of ILog. The
 * filter creates implementations reflectively from the class registered for this type. Spent time
 * is in seconds; the filter passes a float, which widens to double.
 */
package com.calvatro.project.component.api.log;

import com.calvatro.project.component.log.ILog;

import java.util.Date;

@Deprecated
public interface IApiLog extends ILog {
    void setRequestUrl(String requestUrl);

    void setRequestMethod(String requestMethod);

    void setRequestContentLength(int requestContentLength);

    void setRequestContentType(String requestContentType);

    void setRequestCharset(String requestCharset);

    void setRequestIp(String requestIp);

    void setRequestTime(Date requestTime);

    void setResponseCode(String responseCode);

    void setResponseTime(Date responseTime);

    void setRequestBody(String requestBody);

    void setResponseBody(String responseBody);

    void setSpentTime(double spentTime);
}
