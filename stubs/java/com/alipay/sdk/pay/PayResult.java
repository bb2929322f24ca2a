// Stand-in for the Alipay demo helper com.alipay.sdk.pay.PayResult: parses the raw pay result
// string "resultStatus={..};memo={..};result={..}" into its three values.
package com.alipay.sdk.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayResult {

	/** 三个键的 "key={"：在字符串开头或 ";" 之后 */
	private static final Pattern KEY = Pattern.compile("(?:^|;)(resultStatus|memo|result)=\\{");

	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		// 每个值从 "key={" 之后开始，到下一个 ";key={" 之前（或串尾）的最后一个 "}" 结束，
		// 所以值里可以含有 "}" 和 ";"
		Matcher m = KEY.matcher(rawResult);
		String key = null;
		int valueStart = 0;
		while (true) {
			boolean found = m.find();
			if (key != null) {
				int end = found ? m.start() : rawResult.length();
				int close = rawResult.lastIndexOf('}', end - 1);
				String value = close >= valueStart ? rawResult.substring(valueStart, close) : rawResult.substring(valueStart, end);
				put(key, value);
			}
			if (!found) {
				break;
			}
			key = m.group(1);
			valueStart = m.end();
		}
	}

	private void put(String key, String value) {
		if ("resultStatus".equals(key)) {
			resultStatus = value;
		} else if ("result".equals(key)) {
			result = value;
		} else if ("memo".equals(key)) {
			memo = value;
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
