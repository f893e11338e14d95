package com.calvatro.omc.sendSMS;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Plain stand-in for the maker's SMS gateway client: it sends nothing. It only checks the request
 * and answers like the gateway, as JSON with "success" and "errorMsg".
 */
public class Send {

	/** Succeeds when every argument has text and the mobile is digits. */
	public Object sendMsgWithContentSingle(String appId, String appSecret, String content, String mobile) {
		JSONObject result = new JSONObject();
		if (StringUtils.isAnyBlank(appId, appSecret, content, mobile)) {
			result.put("success", false);
			result.put("errorMsg", "appId, appSecret, content and mobile are required");
		} else if (!StringUtils.isNumeric(mobile)) {
			result.put("success", false);
			result.put("errorMsg", "invalid mobile: " + mobile);
		} else {
			result.put("success", true);
		}
		return result;
	}
}
