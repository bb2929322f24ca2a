/* Stand-in for the bank's front server, part of BankFront: its card, binding, sign-up and login services. */
package bankfront;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 银行卡、绑卡、注册与登录类服务：卡类型识别、银联开通并支付、四要素验证、快捷短信、加挂银行卡、注册并绑卡支付、
 * 综合登录、密码校验。服务名与插件 Common 中的常量值相同。
 *
 * 数据约定：卡号的卡类型与所属银行按 "cardBins"（最长卡 BIN 前缀；本行 ownBank 的借记卡 0、信用卡 1，他行借记卡 2、
 * 信用卡 3），持卡人姓名、证件号、预留手机号（信用卡另有有效期 MMYY、CVN2）、卡状态按银行卡档案 "bankRecords"。
 * 会员（与 PayServices 相同的 "members"）另用：loginPwd 登录密码（空为暂无登录密码），loginPwdErrors / loginPwdLocked
 * 登录密码连续输错次数与锁定，unboundCards 会员解绑过的卡（再次加挂时恢复）。支付密码的错误次数与锁定用 PayServices 的
 * pwdErrors / pwdLocked。快捷短信的交易按 seqid 保存在内存（sends），插件以 seqid、seqToken、msgCode 带回。
 */
class CardServices {

	/** 快捷短信的交易：seqid -> {seqToken, code, operate, platTransNo, memberNo, accountno, name, idno, phone, expired} */
	static final Map<String, JSONObject> sends = new HashMap<>();

	/** 支付密码规则（与 PaySetPayPwdKeyBoardActivity 的控件规则相同） */
	static final String PAY_PWD_RULE = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,14}$";

	/** 注册的新会员有支付密码、无登录密码，会员验证时回 9200（先验证支付密码） */
	static final String NEW_MEMBER_CHECK_CODE = "9200";

	static void register(BankFront front) {
		front.register("cardInfo", CardServices::cardInfo);
		front.register("openAndConsume", CardServices::openAndConsume);
		front.register("validateCardInfo", CardServices::validateCardInfo);
		front.register("quickPaySendCode", CardServices::quickPaySendCode);
		front.register("addMemberAccCard", CardServices::addMemberAccCard);
		front.register("memberRegsAndBind", CardServices::memberRegsAndBind);
		front.register("crossMemberCheck", CardServices::crossMemberCheck);
		front.register("checkLoginPwd", CardServices::checkLoginPwd);
	}

	// ---------------------------------------------------------------- 卡类型识别

	/** cardInfo：accountNo -> cardType、bankName、cardName；1001 暂不支持的卡（插件弹框），1002 卡号有误 */
	static JSONObject cardInfo(BankFront front, JSONObject req) throws Exception {
		String accountNo = req.optString("accountNo");
		JSONObject msgrsp = cardRefusal(front, accountNo);
		if (msgrsp == null) {
			JSONObject bin = bin(front, accountNo);
			msgrsp = BankFront.rsp("0000", "卡类型识别成功")
					.put("cardType", bin.getString("cardType"))
					.put("bankName", bin.getString("bankName"))
					.put("cardName", bin.getString("cardName"));
		}
		return BankFront.reply("cardInfoRspMsg", msgrsp);
	}

	/** 卡号不能用时的应答：位数、数字或校验位不对 1002，卡 BIN 不在 cardBins 中 1001；能用时为 null */
	static JSONObject cardRefusal(BankFront front, String accountNo) throws Exception {
		JSONArray lengths = front.data.getJSONObject("cardBins").getJSONArray("lengths");
		boolean lengthOk = false;
		for (int i = 0; i < lengths.length(); i++) {
			lengthOk |= accountNo.length() == lengths.getInt(i);
		}
		if (!lengthOk || !accountNo.matches("[0-9]+") || !luhn(accountNo)) {
			return BankFront.rsp("1002", "卡号有误，请核对后重新输入！");
		}
		if (bin(front, accountNo) == null) {
			return BankFront.rsp("1001", "暂不支持该银行卡，请更换其他银行卡！");
		}
		return null;
	}

	/**
	 * 卡号所属的卡 BIN（最长前缀），加上 cardType（cardBins.cardType 中本行/他行、借记/信用对应的值）、
	 * acctype（本行 "0"、他行 "1"）与 cardtype（借记 "0"、信用 "1"）；没有时为 null
	 */
	static JSONObject bin(BankFront front, String accountNo) throws Exception {
		JSONObject rules = front.data.getJSONObject("cardBins");
		JSONArray bins = rules.getJSONArray("bins");
		JSONObject found = null;
		for (int i = 0; i < bins.length(); i++) {
			JSONObject bin = bins.getJSONObject(i);
			String prefix = bin.getString("bin");
			if (accountNo.startsWith(prefix)
					&& (found == null || prefix.length() > found.getString("bin").length())) {
				found = bin;
			}
		}
		if (found == null) {
			return null;
		}
		boolean own = rules.getString("ownBank").equals(found.getString("bankName"));
		boolean credit = "credit".equals(found.getString("kind"));
		return new JSONObject(found.toString())
				.put("cardType", rules.getJSONObject("cardType").getString((own ? "own" : "other")
						+ (credit ? "Credit" : "Debit")))
				.put("acctype", own ? "0" : "1")
				.put("cardtype", credit ? "1" : "0");
	}

	/** 卡号校验位（Luhn） */
	static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	// ---------------------------------------------------------------- 银联开通并支付

	/**
	 * openAndConsume：他行卡（cardType 2、3）的银联开通并支付页面（html），订单须待支付、支持银信通（服务码第 14 位）、
	 * 金额须与订单相符。
	 * 订单不能支付时回 0313（插件提示框）。
	 */
	static JSONObject openAndConsume(BankFront front, JSONObject req) throws Exception {
		String name = "openAndConsumeRspMsg";
		JSONObject order = PayServices.order(front, req.optString("orderId"));
		JSONObject refused = PayServices.orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, BankFront.rsp("0313", refused.getString("retshow")));
		}
		String accNo = req.optString("accNo");
		refused = cardRefusal(front, accNo);
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		if (!PayServices.allowed(PayServices.serviceCode(order), 14)) {
			return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持银联无跳转支付！"));
		}
		JSONObject bin = bin(front, accNo);
		if (!"1".equals(bin.getString("acctype"))) {
			return BankFront.reply(name, BankFront.rsp("0314", "本行卡无需开通银联在线支付，请直接绑卡！"));
		}
		BigDecimal total = PayServices.money(order.getString("total_fee"));
		if (PayServices.money(req.optString("txnAmt")).compareTo(total) != 0) {
			return BankFront.reply(name, BankFront.rsp("0315", "交易金额与订单金额不符！"));
		}
		// The page only shows the order and the card and carries no form, and this method changes
		// no order or card data, so nothing is paid and the order stays pending; on the bank's own
		// open-and-pay page the card holder opens the card and pays.
		String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"/>"
				+ "<title>银联在线开通并支付</title></head><body>"
				+ "<h3>银联在线开通并支付</h3>"
				+ "<p>订单号：" + escape(order.getString("out_trade_no")) + "</p>"
				+ "<p>商品：" + escape(order.optString("body")) + "</p>"
				+ "<p>金额：" + PayServices.amount(total) + "元</p>"
				+ "<p>银行卡：" + escape(bin.getString("bankName")) + " " + escape(bin.getString("cardName"))
				+ "（尾号" + accNo.substring(accNo.length() - 4) + "）</p>"
				+ "<p>交易时间：" + escape(req.optString("txnTime")) + "</p>"
				+ "<p>请在银联页面完成开通并支付。本页不收款，订单仍待支付。</p>"
				+ "</body></html>";
		return BankFront.reply(name, BankFront.rsp("0000", "获取银联开通并支付页面成功").put("html", html));
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- 四要素验证

	/**
	 * validateCardInfo：name、accountno、idno、mobile（信用卡另有 cvn2、expired）与银行卡档案核对；
	 * 0016 该卡已绑定在其他会员名下，0018 该证件号已是其他会员的（LzBankPayActivity 问是否继续，加卡页面提示）。
	 * memberno 为空（非实名会员或新用户）时，任何会员都算其他会员。
	 */
	static JSONObject validateCardInfo(BankFront front, JSONObject req) throws Exception {
		String name = "memberAccRspMsg";
		String accountno = req.optString("accountno");
		JSONObject refused = holderRefusal(front, req, accountno, req.optString("name"), req.optString("idno"),
				req.optString("mobile"));
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		String memberno = req.optString("memberno");
		JSONObject owner = PayServices.cardOwner(front, accountno);
		if (owner != null && !memberno.equals(owner.optString("memberNo"))) {
			return BankFront.reply(name, BankFront.rsp("0016", "该银行卡已被其他会员绑定！"));
		}
		JSONArray members = front.data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			if (req.optString("idno").equalsIgnoreCase(member.optString("idNo"))
					&& !memberno.equals(member.optString("memberNo"))) {
				return BankFront.reply(name, BankFront.rsp("0018", "该证件号已被其他会员使用！"));
			}
		}
		return BankFront.reply(name, BankFront.rsp("0000", "银行卡信息验证通过"));
	}

	/**
	 * 本行卡的持卡人信息与银行卡档案 bankRecords 核对（请求中的 cardtype 或 cardType 须与卡号相符，信用卡核对
	 * expired、cvn2）；不符时给出应答，相符时为 null
	 */
	static JSONObject holderRefusal(BankFront front, JSONObject req, String accountno, String holder, String idno,
			String mobile) throws Exception {
		JSONObject refused = cardRefusal(front, accountno);
		if (refused != null) {
			return refused;
		}
		JSONObject bin = bin(front, accountno);
		if (!"0".equals(bin.getString("acctype"))) {
			return BankFront.rsp("1003", "他行卡请使用银联在线开通！");
		}
		String cardtype = req.optString("cardtype");
		if (!cardtype.isEmpty() && !cardtype.equals(bin.getString("cardType"))) {
			return BankFront.rsp("1004", "卡类型与卡号不符，请重新输入卡号！");
		}
		JSONObject record = record(front, accountno);
		if (record == null) {
			return BankFront.rsp("0012", "该银行卡不存在，请核对卡号！");
		}
		if (!"0".equals(record.optString("status", "0"))) {
			return BankFront.rsp("0013", "该银行卡" + record.optString("statusText", "状态异常") + "，请联系发卡行！");
		}
		if (!record.getString("name").equals(holder)) {
			return BankFront.rsp("0014", "持卡人姓名与银行预留信息不符！");
		}
		if (!record.getString("idNo").equalsIgnoreCase(idno)) {
			return BankFront.rsp("0015", "身份证号与银行预留信息不符！");
		}
		if (!record.getString("phone").equals(mobile)) {
			return BankFront.rsp("0017", "手机号与银行预留手机号不符！");
		}
		if ("1".equals(bin.getString("cardtype")) && (!record.optString("expired").equals(req.optString("expired"))
				|| !record.optString("cvn2").equals(req.optString("cvn2")))) {
			return BankFront.rsp("0019", "信用卡有效期或卡背面三位数字有误！");
		}
		return null;
	}

	// ---------------------------------------------------------------- 快捷短信

	/**
	 * quickPaySendCode：持卡人信息与档案核对后，向银行预留手机号发验证码（写入日志），回 seqid、seqToken。
	 * operate "1" 为加挂银行卡；其余为订单的快捷支付或注册支付，订单须待支付、卡须为本行借记卡。
	 * 验证码按 seqid 记在 smsCodes 和 sends 中。
	 */
	static JSONObject quickPaySendCode(BankFront front, JSONObject req) throws Exception {
		String name = "quickPaySendCodeRspMsg";
		String accountno = req.optString("debitCardNo");
		JSONObject refused = holderRefusal(front, req, accountno, req.optString("name"), req.optString("idCard"),
				req.optString("phone"));
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		String platTransNo = req.optString("platTransNo");
		if (!"1".equals(req.optString("operate"))) {
			refused = PayServices.orderRefusal(PayServices.order(front, platTransNo));
			if (refused != null) {
				return BankFront.reply(name, refused);
			}
			if (!"0".equals(bin(front, accountno).getString("cardType"))) {
				return BankFront.reply(name, BankFront.rsp("1004", "快捷支付仅支持本行借记卡！"));
			}
		}
		String seqid;
		do {
			seqid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + front.randomString(6, "0123456789");
		} while (sends.containsKey(seqid));
		String seqToken = front.randomString(32, "0123456789abcdef");
		String phone = record(front, accountno).getString("phone");
		// No SMS goes out here: sendSms only makes the code, keeps it in smsCodes and writes it to
		// the server log, while the bank texts the code to the phone reserved for the card.
		String code = front.sendSms(phone);
		front.smsCodes.put(seqid, code);
		sends.put(seqid, new JSONObject()
				.put("seqToken", seqToken)
				.put("code", code)
				.put("operate", req.optString("operate"))
				.put("platTransNo", platTransNo)
				.put("memberNo", req.optString("memberNo"))
				.put("accountno", accountno)
				.put("name", req.optString("name"))
				.put("idno", req.optString("idCard"))
				.put("phone", phone)
				.put("expired", req.optString("expired")));
		return BankFront.reply(name, BankFront.rsp("0000", "短信校验码已发送至" + PayServices.maskPhone(phone))
				.put("seqid", seqid).put("seqToken", seqToken));
	}

	/** seqid、seqToken 对应的快捷短信交易，没有或 seqToken 不符时为 null */
	static JSONObject send(String seqid, String seqToken) {
		JSONObject send = sends.get(seqid);
		return send != null && send.optString("seqToken").equals(seqToken) ? send : null;
	}

	/** 订单 platTransNo 的快捷支付或注册支付的短信交易（加挂银行卡 operate "1" 的不算），没有时为 null */
	static JSONObject paySend(String seqid, String seqToken, String platTransNo) {
		JSONObject send = send(seqid, seqToken);
		return send != null && send.optString("platTransNo").equals(platTransNo)
				&& !"1".equals(send.optString("operate")) ? send : null;
	}

	/**
	 * 核对快捷短信交易的验证码：交易不存在 0011，验证码错 0010；相符时交易作废（验证码只用一次）并返回 null。
	 * 供 addMemberAccCard、memberRegsAndBind 以及快捷支付（plugPay 带 seqid）使用。
	 */
	static JSONObject codeRefusal(BankFront front, JSONObject send, String seqid, String msgCode) throws Exception {
		if (send == null) {
			return BankFront.rsp("0011", "短信校验码已失效，请重新获取！");
		}
		if (!send.getString("code").equals(msgCode)) {
			return BankFront.rsp("0010", "短信校验码错误，请重新输入！");
		}
		sends.remove(seqid);
		front.smsCodes.remove(seqid);
		return null;
	}

	// ---------------------------------------------------------------- 加挂银行卡

	/**
	 * addMemberAccCard：核对验证码后把快捷短信交易中的卡加到会员（memberno）名下，回 memberAccList.memberBankInfoList。
	 * 0000 新加的卡；0101 该卡已在会员卡列表中（不再添加）；0102 会员解绑过的卡（unboundCards）恢复绑定；
	 * 0103 该卡在会员卡列表中状态异常；0016 已被其他会员绑定；0480 会员不存在；0010/0011 验证码。
	 */
	static JSONObject addMemberAccCard(BankFront front, JSONObject req) throws Exception {
		String name = "memberAccRspMsg";
		String seqid = req.optString("seqid");
		String accountno = req.optString("accountno");
		JSONObject send = send(seqid, req.optString("seqToken"));
		if (send != null && !send.getString("accountno").equals(accountno)) {
			send = null;
		}
		JSONObject refused = codeRefusal(front, send, seqid, req.optString("msgCode"));
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		JSONObject member = PayServices.memberByNo(front, req.optInt("memberno"));
		if (member == null) {
			return BankFront.reply(name, BankFront.rsp("0480", "会员不存在，请重新发起支付！"));
		}
		JSONObject owner = PayServices.cardOwner(front, accountno);
		if (owner != null && owner != member) {
			return BankFront.reply(name, BankFront.rsp("0016", "该银行卡已被其他会员绑定！"));
		}
		JSONObject card = PayServices.card(member, accountno);
		if (card != null && !"0".equals(card.optString("status", "0"))) {
			return BankFront.reply(name, BankFront.rsp("0103", "该银行卡在您的卡列表中状态异常，请联系客服！"));
		}
		if (card != null) {
			return BankFront.reply(name, BankFront.rsp("0101", "该银行卡已绑定，无需重复添加！")
					.put("memberAccList", accList(member, card)));
		}
		JSONArray unbound = member.optJSONArray("unboundCards");
		for (int i = 0; unbound != null && i < unbound.length(); i++) {
			card = unbound.getJSONObject(i);
			if (accountno.equals(card.optString("accountno"))) {
				unbound.remove(i);
				card.put("status", "0").put("mobile", send.getString("phone"))
						.put("isdefault", PayServices.defaultCard(member) == null ? "1" : "0");
				cards(member).put(card);
				BankFront.log("addMemberAccCard: member " + member.get("memberNo") + " card " + accountno + " bound again");
				return BankFront.reply(name, BankFront.rsp("0102", "银行卡已恢复绑定")
						.put("memberAccList", accList(member, card)));
			}
		}
		card = newCard(front, member, send);
		BankFront.log("addMemberAccCard: member " + member.get("memberNo") + " card " + accountno + " added");
		return BankFront.reply(name, BankFront.rsp("0000", "银行卡添加成功").put("memberAccList", accList(member, card)));
	}

	static JSONObject accList(JSONObject member, JSONObject card) throws Exception {
		return new JSONObject().put("memberBankInfoList", PayServices.bankInfo(member, card));
	}

	/** 会员的卡列表（没有时建一个） */
	static JSONArray cards(JSONObject member) throws Exception {
		JSONArray cards = member.optJSONArray("cards");
		if (cards == null) {
			cards = new JSONArray();
			member.put("cards", cards);
		}
		return cards;
	}

	/**
	 * 按快捷短信交易中的卡给会员加一张卡：卡名、银行编码取自卡 BIN，卡内余额取自银行卡档案，seqid 为全部会员卡中最大的加一，
	 * 会员没有默认卡时设为默认卡
	 */
	static JSONObject newCard(BankFront front, JSONObject member, JSONObject send) throws Exception {
		String accountno = send.getString("accountno");
		JSONObject bin = bin(front, accountno);
		int seqid = 0;
		JSONArray members = front.data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject other = members.getJSONObject(i);
			for (String list : new String[] {"cards", "unboundCards"}) {
				JSONArray cards = other.optJSONArray(list);
				for (int j = 0; cards != null && j < cards.length(); j++) {
					seqid = Math.max(seqid, cards.getJSONObject(j).optInt("seqid"));
				}
			}
		}
		JSONObject card = new JSONObject()
				.put("bankName", bin.getString("bankName"))
				.put("cardName", bin.getString("cardName"))
				.put("cardtype", bin.getString("cardtype"))
				.put("seqid", seqid + 1)
				.put("isdefault", PayServices.defaultCard(member) == null ? "1" : "0")
				.put("status", "0")
				.put("idtype", "01")
				.put("memberno", member.getInt("memberNo"))
				.put("isquickpay", "1")
				.put("openbankno", bin.getString("openbankno"))
				.put("accountno", accountno)
				.put("bankcode", bin.getString("bankcode"))
				.put("acctype", bin.getString("acctype"))
				.put("mobile", send.getString("phone"))
				.put("balance", record(front, accountno).optString("balance", "0.00"));
		if ("1".equals(bin.getString("cardtype"))) {
			card.put("expired", send.getString("expired"));
		}
		cards(member).put(card);
		return card;
	}

	// ---------------------------------------------------------------- 注册并绑卡支付

	/**
	 * memberRegsAndBind：核对验证码，以 phoneNo 建新会员（支付密码为 paypass 按 keyId 解密所得，须合支付密码规则；
	 * 无登录密码；密保问题），绑定快捷短信交易中的卡（该卡已被其他会员绑定时不绑，见 LzBankPayActivity 的提示），
	 * 再以该卡支付订单（订单须支持银行卡，服务码第 1 位；与快捷支付相同，从卡内余额扣款）。应答码：0000 成功，
	 * 7000 处理中（订单 asyncConfirm），其余失败。
	 */
	static JSONObject memberRegsAndBind(BankFront front, JSONObject req) throws Exception {
		String name = "memberBindRspMsg";
		String platTransNo = req.optString("plateTransNo");
		JSONObject order = PayServices.order(front, platTransNo);
		JSONObject refused = PayServices.orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		if (!PayServices.allowed(PayServices.serviceCode(order), 1)) {
			return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持银行卡支付！"));
		}
		String seqid = req.optString("seqid");
		JSONObject send = paySend(seqid, req.optString("seqToken"), platTransNo);
		String payPwd = front.password(req.optString("keyId"), req.optString("paypass"));
		if (payPwd == null) {
			return BankFront.reply(name, BankFront.rsp("8999", "密码因子已失效，请重新发起支付！"));
		}
		if (!payPwd.matches(PAY_PWD_RULE)) {
			return BankFront.reply(name, BankFront.rsp("0022", "支付密码请使用数字加字母的组合形式，长度为6-14位！"));
		}
		String phoneNo = req.optString("phoneNo");
		if (!phoneNo.matches("1[0-9]{10}")) {
			return BankFront.reply(name, BankFront.rsp("0021", "手机号格式不正确，请重新发起支付！"));
		}
		if (PayServices.member(front, phoneNo, null) != null) {
			return BankFront.reply(name, BankFront.rsp("0020", "该手机号已是会员，请登录后支付！"));
		}
		refused = codeRefusal(front, send, seqid, req.optString("msgCode"));
		if (refused == null) {
			refused = PayServices.debit(front, send.getString("accountno"), PayServices.money(order.getString("total_fee")));
		}
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		JSONArray members = front.data.getJSONArray("members");
		int memberNo = 0;
		for (int i = 0; i < members.length(); i++) {
			memberNo = Math.max(memberNo, members.getJSONObject(i).optInt("memberNo"));
		}
		memberNo++;
		JSONArray questions = new JSONArray();
		for (int i = 1; i <= 3; i++) {
			if (!req.optString("answer" + i).isEmpty()) {
				questions.put(new JSONObject().put("question", req.optString("question" + i))
						.put("answer", req.optString("answer" + i)));
			}
		}
		JSONObject member = new JSONObject()
				.put("memberNo", memberNo)
				.put("phoneNo", phoneNo)
				.put("memberName", send.getString("name"))
				.put("idNo", send.getString("idno"))
				.put("checkCode", NEW_MEMBER_CHECK_CODE)
				.put("loginPwd", "")
				.put("payPwd", payPwd)
				.put("isExemptPwd", "1")
				.put("balance", "0.00")
				.put("defaultPayWay", "")
				.put("questions", questions)
				.put("cards", new JSONArray());
		if ("1".equals(req.optString("isouterAccess"))) {
			member.put("isouterAccess", "1").put("bindMemberNo", req.optString("bindMemberNo"));
		}
		members.put(member);
		String accountno = send.getString("accountno");
		String shown = "";
		if (PayServices.cardOwner(front, accountno) == null) {
			newCard(front, member, send);
			member.put("defaultPayWay", "card");
		} else {
			shown = "（该卡已被其他会员绑定，未添加到您的卡列表中）";
		}
		BankFront.log("memberRegsAndBind: member " + memberNo + " (" + phoneNo + ") registered, order " + platTransNo
				+ " paid by card " + accountno);
		JSONObject done = PayServices.settle(order, new JSONObject().put("memberNo", memberNo).put("cardNo", accountno)
				.put("cardAmount", PayServices.amount(PayServices.money(order.getString("total_fee")))));
		return BankFront.reply(name, done.put("retshow", "注册成功，" + done.getString("retshow") + shown));
	}

	// ---------------------------------------------------------------- 综合登录

	/**
	 * crossMemberCheck：用户名（phoneNo，11 位手机号）与登录密码（loginpass 按 keyId 解密）登录。
	 * 0000 带订单、会员与卡列表（与会员验证相同的字段）；0001 订单不能支付或登录密码已锁定；0002 登录密码错误；
	 * 0006 支付密码已锁定；0480 会员不存在；0481 暂无登录密码；0482 会员不可用（会员验证不放行）；8999 密码因子失效。
	 */
	static JSONObject crossMemberCheck(BankFront front, JSONObject req) throws Exception {
		String name = "memberBindRspMsg";
		JSONObject order = PayServices.order(front, req.optString("plateTransNo"));
		JSONObject refused = PayServices.orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, BankFront.rsp("0001", refused.getString("retshow")));
		}
		JSONObject member = PayServices.member(front, req.optString("phoneNo"), null);
		if (member == null) {
			return BankFront.reply(name, BankFront.rsp("0480", "会员不存在"));
		}
		if (!PayServices.ACCEPTED_CODES.contains(member.optString("checkCode", "0000"))) {
			return BankFront.reply(name, BankFront.rsp("0482", "会员不可用"));
		}
		if (member.optString("loginPwd").isEmpty()) {
			return BankFront.reply(name, BankFront.rsp("0481", "会员暂无登录密码"));
		}
		if (member.optBoolean("loginPwdLocked")) {
			return BankFront.reply(name, BankFront.rsp("0001", "登录密码已被锁定，请去电脑端找回密码或者更换其他会员登录！"));
		}
		String typed = front.password(req.optString("keyId"), req.optString("loginpass"));
		if (typed == null) {
			return BankFront.reply(name, BankFront.rsp("8999", "密码因子已失效，请重新登录！"));
		}
		if (!typed.equals(member.getString("loginPwd"))) {
			int errors = member.optInt("loginPwdErrors") + 1;
			member.put("loginPwdErrors", errors);
			if (errors >= PayServices.MAX_PWD_ERRORS) {
				member.put("loginPwdLocked", true);
				return BankFront.reply(name, BankFront.rsp("0001", "登录密码错误次数过多，已被锁定，请去电脑端找回密码！"));
			}
			return BankFront.reply(name, BankFront.rsp("0002",
					"用户名或登录密码错误，您还可以输入" + (PayServices.MAX_PWD_ERRORS - errors) + "次！"));
		}
		member.put("loginPwdErrors", 0);
		if (member.optBoolean("pwdLocked")) {
			return BankFront.reply(name, BankFront.rsp("0006", "您的支付密码已被锁定"));
		}
		JSONObject msgrsp = BankFront.rsp("0000", "登录成功");
		PayServices.putOrderAndMember(front, order, member, member.getString("phoneNo"), req.optString("payType"), msgrsp);
		return BankFront.reply(name, msgrsp);
	}

	// ---------------------------------------------------------------- 密码校验

	/**
	 * checkLoginPwd：loginTag "1" 校验登录密码（loginpass），其余校验支付密码（paypass，与支付共用错误次数与锁定）。
	 * 0000 带 balanceAvailable 及订单、会员与卡列表；0001 订单不能支付、会员不可用或暂无该密码；0005 密码错误；0051 已锁定。
	 */
	static JSONObject checkLoginPwd(BankFront front, JSONObject req) throws Exception {
		String name = "memberBindRspMsg";
		JSONObject order = PayServices.order(front, req.optString("plateTransNo"));
		JSONObject refused = PayServices.orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, BankFront.rsp("0001", refused.getString("retshow")));
		}
		JSONObject member = PayServices.member(front, req.optString("phoneNo"), null);
		if (member == null || !PayServices.ACCEPTED_CODES.contains(member.optString("checkCode", "0000"))) {
			return BankFront.reply(name, BankFront.rsp("0001", "会员不存在或不可用，请更换其他支付方式！"));
		}
		if ("1".equals(req.optString("loginTag"))) {
			refused = loginPwdRefusal(front, member, req.optString("loginpass"), req.optString("keyId"));
		} else if (req.optString("paypass").isEmpty()) {
			refused = BankFront.rsp("0005", "请输入支付密码！");
		} else {
			refused = PayServices.checkPayPassword(front, member, req.optString("paypass"), req.optString("keyId"),
					PayServices.money(order.getString("total_fee")));
			if (refused != null) {
				switch (refused.getString("retcode")) {
				case "0311":
					refused.put("retcode", "0051");
					break;
				case "1030":
				case "0870":
					refused.put("retcode", "0005");
					break;
				default:
					refused.put("retcode", "0001");
				}
			}
		}
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		JSONObject msgrsp = BankFront.rsp("0000", "密码校验成功");
		PayServices.putOrderAndMember(front, order, member, member.getString("phoneNo"), "", msgrsp);
		return BankFront.reply(name, msgrsp);
	}

	/** 登录密码校验（checkLoginPwd 的应答码）：暂无 0001，已锁定 0051，错误 0005；相符时为 null */
	static JSONObject loginPwdRefusal(BankFront front, JSONObject member, String ciphertext, String keyId)
			throws Exception {
		if (member.optString("loginPwd").isEmpty()) {
			return BankFront.rsp("0001", "会员暂无登录密码，请去电脑端设置或者更换其他支付方式！");
		}
		if (member.optBoolean("loginPwdLocked")) {
			return BankFront.rsp("0051", "登录密码已被锁定");
		}
		String typed = front.password(keyId, ciphertext);
		if (typed == null) {
			return BankFront.rsp("0005", "密码因子已失效，请重新输入密码！");
		}
		if (!typed.equals(member.getString("loginPwd"))) {
			int errors = member.optInt("loginPwdErrors") + 1;
			member.put("loginPwdErrors", errors);
			if (errors >= PayServices.MAX_PWD_ERRORS) {
				member.put("loginPwdLocked", true);
				return BankFront.rsp("0051", "登录密码错误次数过多，已被锁定");
			}
			return BankFront.rsp("0005", "登录密码错误，您还可以输入" + (PayServices.MAX_PWD_ERRORS - errors) + "次！");
		}
		member.put("loginPwdErrors", 0);
		return null;
	}

	// ---------------------------------------------------------------- 数据

	/** 银行卡档案 */
	static JSONObject record(BankFront front, String accountno) throws Exception {
		JSONArray records = front.data.getJSONArray("bankRecords");
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.getJSONObject(i);
			if (accountno.equals(record.optString("accountNo"))) {
				return record;
			}
		}
		return null;
	}
}
