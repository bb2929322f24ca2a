/*
 * Builds a payment request from the arguments a web page passes to the plugin and hands it, with a
 * result callback, to the payment library. The array holds the callback id, transaction number,
 * phone number and uuid in that order, while the fields set the pay type, notify tag and mode. A
 * PayRes keeps the webview and callback id so the outcome returns to the same page.
 */
package plugin;

import android.text.TextUtils;

import com.mirolio.pay.entity.UserParam;
import com.mirolio.pay.util.Utils;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

public class PGPlugintest extends StandardFeature {

	private String notifyTag = "0";
	private String bankPayStr = "1";
	/**
	 * The value "00" selects the production mode and address below.
	 */
	private String modeType = "00";

	/**
	 * Missing array entries come back as empty strings from optString rather than throwing.
	 */
	public void PluginTestFunction(IWebview pWebview, JSONArray array) {
		String callBackId = array.optString(0);
		String platTransNo = array.optString(1);
		String phoneNo = array.optString(2);
		String uuid = array.optString(3);
		IApp ap = pWebview.obtainFrameView().obtainApp();
		UserParam user = new UserParam();
		user.setPlatTransNo(platTransNo);// 交易流水
		user.setBankName("示例银行");
		user.setMemberNo("");// 预留
		user.setPhoneNo(phoneNo);
		user.setIv("YOUR_IV");
		user.setSecretKey("YOUR_SECRET_KEY");
		user.setAppId("YOUR_APP_ID");
		user.setUuid(uuid);
		user.setLoginTag("11");
		// 添加支付类型code
		if(!TextUtils.isEmpty(bankPayStr)) {
			user.setPayTypeCode(bankPayStr);
		}
		// 添加通知类型 默认为0
		if(!TextUtils.isEmpty(notifyTag)) {
			user.setNotifyTag(notifyTag);
		}
		// 添加模式类型
		if("00".equals(modeType)) {
			// 正式环境
			user.setModeType("00");
			user.setHttpUrl("https://epay.example/wscommon/ESB/DBF/COMMONFRONT/common");
		} else {
			// 测试环境
			user.setModeType("01");
			user.setHttpUrl("http://etest.example:18085/wscommon/ESB/DBF/COMMONFRONT/common");
		}
		user.setTranchannel("012");
		PayRes res = new PayRes();
		res.CallBackID = callBackId;
		res.pWebview = pWebview;
		// 这里需要传个参数，实现了回调的支付结果类
		Utils.GoPayPlugin(ap.getActivity(), user, res);
	}
}
