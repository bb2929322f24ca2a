/* Stand-in for the bank's front server, part of BankFront: its pay services (member check, password keys, payments, instalments). */
package bankfront;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收银台的支付类服务：会员验证、密码因子、支付、第三方下单、银联无跳转（短信/消费/开通/查询开通）、信用卡分期试算。
 * 服务名与插件 Common 中的常量值相同。订单、会员取自 bankfront.json 的 "orders"、"members"，分期方案取自
 * "instalmentPlans"，微信、支付宝的商户参数取自 "merchant"；支付的结果只改内存中的数据。
 *
 * 会员：checkCode 为会员验证的返回码（不在数据中的手机号为新用户 9997），payPwd 支付密码，isExemptPwd "0" 为小额免密
 * （exemptLimit 以内可不输密码），balance 余额，pwdErrors / pwdLocked 支付密码连续输错次数与锁定（MAX_PWD_ERRORS），
 * 积分账户为会员数据中带 custId、consumeValue（每元积分数）、balance（积分）的数组项（没有时用 pointAvailable）。
 * cards 绑定的卡：memberAccRes 各字段加 bankName、cardName、balance（借记卡余额，信用卡为可用额度；没有会员绑定的卡
 * 用银行卡档案 bankRecords 的 balance），acctype "0" 本行卡，"1" 他行无跳转卡（isOpen "0" 已开通、"1" 开通失败、
 * "2" 号码更换处理中）。
 * defaultPayWay 默认付款方式："balance" 余额、"card" 默认卡（isdefault "1"），其余由会员选择（见 putOrderAndMember）。
 * 订单：payserviceNo 服务码（各位为 1 时支持：0 余额、1 银行卡、5 云闪付、11 微信、14 银信通、15 支付宝、18 积分、
 * 20 E袋），payStatus "0" 待支付、"1" 已支付、"2" 处理中、"9" 已关闭；asyncConfirm 为支付受理后待确认（回 7000），
 * multiOrder 为非单一订单（不能积分加现金混合支付），payType "0008" 为信用卡分期订单，pointRate、isGroupPay、pointLimit。
 */
class PayServices {

	/** 支付密码（及登录密码）连续输错的次数上限，到达即锁定 */
	static final int MAX_PWD_ERRORS = 3;
	static final String DIGITS = "0123456789";
	static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** 会员验证中进入收银台的返回码，其余返回码为拒绝 */
	static final List<String> ACCEPTED_CODES = List.of("0000", "0398", "9994", "9995", "9996", "9997", "9998",
			"9600", "0397", "5200", "9100", "9200", "9300", "0395", "0399");

	/** 支付宝下单签名用的商户密钥对，首次使用时生成，只在内存中 */
	private static KeyPair alipayKeys;

	static void register(BankFront front) {
		front.register("checkMemberAndBind", PayServices::checkMemberAndBind);
		front.register("getPasswordKey", PayServices::getPasswordKey);
		front.register("plugPay", PayServices::plugPay);
		front.register("pushOrder", PayServices::pushOrder);
		front.register("sms", PayServices::sms);
		front.register("consume", PayServices::consume);
		front.register("openCard", PayServices::openCard);
		front.register("queryOpen", PayServices::queryOpen);
		front.register("memberNumOfPayment", PayServices::memberNumOfPayment);
	}

	// ---------------------------------------------------------------- 会员验证

	/** checkMemberAndBind：按 plateTransNo 找订单，按 phoneNo（或 memberNo）找会员，返回码取会员的 checkCode */
	static JSONObject checkMemberAndBind(BankFront front, JSONObject req) throws Exception {
		String name = "memberBindRspMsg";
		JSONObject order = order(front, req.optString("plateTransNo"));
		if (order == null) {
			return BankFront.reply(name, BankFront.rsp("0001", "订单不存在，请重新下单！"));
		}
		if ("1".equals(order.optString("payStatus"))) {
			return BankFront.reply(name, BankFront.rsp("0002", "该订单已支付，请勿重复支付！"));
		}
		if ("9".equals(order.optString("payStatus"))) {
			return BankFront.reply(name, BankFront.rsp("0002", "该订单已关闭，请重新下单！"));
		}
		String phoneNo = req.optString("phoneNo");
		JSONObject member = member(front, phoneNo, req.optString("memberNo"));
		String code = member == null ? "9997" : member.optString("checkCode", "0000");
		String show = member == null ? checkShow(code) : member.optString("checkShow", checkShow(code));
		JSONObject msgrsp = BankFront.rsp(code, show);
		if (!ACCEPTED_CODES.contains(code)) {
			return BankFront.reply(name, msgrsp);
		}
		putOrderAndMember(front, order, member, phoneNo, req.optString("payType"), msgrsp);
		return BankFront.reply(name, msgrsp);
	}

	static String checkShow(String code) {
		switch (code) {
		case "9997":
			return "您还不是会员，可使用本行借记卡支付";
		case "9995":
		case "9996":
		case "9100":
		case "9300":
			return "您还未设置支付密码";
		case "9200":
			return "请验证登录密码";
		case "0395":
		case "0399":
			return "请登录后支付";
		case "9998":
		case "9600":
		case "0397":
		case "5200":
			return "请使用本行借记卡支付";
		default:
			return ACCEPTED_CODES.contains(code) ? "会员验证成功" : "会员状态异常，暂不能支付";
		}
	}

	/**
	 * 会员验证（及登录、密码校验）应答中的订单和会员字段，与 CheckMember / CheckMemberCreditCard / ParsingMemberMsg /
	 * PopupLoginKeyBoardActivity 所读的键相同。member 为 null 时按新用户给出（phoneNo 为请求中的手机号）；
	 * payType "0008"（或订单为分期订单）时附该会员信用卡的分期方案。
	 */
	static void putOrderAndMember(BankFront front, JSONObject order, JSONObject member, String phoneNo,
			String payType, JSONObject msgrsp) throws Exception {
		// 订单：无服务码的订单不给 payserviceNo（插件提示商户不支持任何支付方式）
		if (!order.optString("payserviceNo").isEmpty()) {
			msgrsp.put("payserviceNo", order.getString("payserviceNo"));
		}
		msgrsp.put("total_fee", amount(money(order.getString("total_fee"))));
		msgrsp.put("out_trade_no", order.getString("out_trade_no"));
		msgrsp.put("body", order.optString("body"));
		msgrsp.put("pointRate", order.optString("pointRate", "100"));
		msgrsp.put("isGroupPay", order.optString("isGroupPay", "0"));
		if (!order.optString("pointLimit").isEmpty()) {
			msgrsp.put("pointLimit", order.getString("pointLimit"));
		}
		if (!order.optString("payType").isEmpty()) {
			msgrsp.put("payType", order.getString("payType"));
		}
		JSONObject merchant = front.data.getJSONObject("merchant");
		if (!merchant.optString("license").isEmpty()) {
			msgrsp.put("license", merchant.getString("license"));
		}
		if (member == null) {
			msgrsp.put("retPhoneNo", phoneNo).put("phoneNo", phoneNo).put("isouterAccess", order.optString("isouterAccess", "0"))
					.put("yhtAuthFlag", "1").put("isExemptPwd", "1").put("balanceAvailable", "0.00")
					.put("pointAvailable", "0").put("flag", "1").put("isBalance", "0").put("totalrecs", "0");
			return;
		}
		// 会员
		msgrsp.put("memberNo", member.getInt("memberNo"));
		msgrsp.put("retPhoneNo", member.getString("phoneNo"));
		msgrsp.put("phoneNo", member.getString("phoneNo"));
		if (!member.optString("memberName").isEmpty()) {
			msgrsp.put("memberName", member.getString("memberName"));
		}
		if (!member.optString("idNo").isEmpty()) {
			msgrsp.put("idNo", member.getString("idNo"));
		}
		msgrsp.put("isouterAccess", member.optString("isouterAccess", order.optString("isouterAccess", "0")));
		msgrsp.put("isExemptPwd", member.optString("isExemptPwd", "1"));
		msgrsp.put("balanceAvailable", amount(money(member.optString("balance", "0"))));
		msgrsp.put("pointAvailable", points(pointsAvailable(front, member)));
		// 正常状态的卡
		JSONArray cards = new JSONArray();
		JSONArray all = member.optJSONArray("cards");
		for (int i = 0; all != null && i < all.length(); i++) {
			if ("0".equals(all.getJSONObject(i).optString("status", "0"))) {
				cards.put(all.getJSONObject(i));
			}
		}
		// 实名信息：有本行借记卡的会员 yhtAuthFlag "0"，LzBankPayActivity 用 accountno、memberName、idNo、phoneNo 预填
		msgrsp.put("yhtAuthFlag", "1");
		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			if ("0".equals(card.optString("acctype")) && "0".equals(card.optString("cardtype"))) {
				msgrsp.put("yhtAuthFlag", "0").put("accountno", card.getString("accountno"));
				break;
			}
		}
		// 默认付款方式 defaultPayWay："balance" 余额（flag "0"、isBalance "0"），"card" 默认卡（flag "0"、isBalance "1"，
		// 带该卡），其余为由会员选择（flag "1"）；信用卡分期订单由会员选卡和分期
		String defaultPayWay = "0008".equals(payType) || "0008".equals(order.optString("payType")) ? ""
				: member.optString("defaultPayWay");
		JSONObject defaultCard = defaultCard(member);
		if ("balance".equals(defaultPayWay)) {
			msgrsp.put("flag", "0").put("isBalance", "0");
		} else if ("card".equals(defaultPayWay) && defaultCard != null) {
			msgrsp.put("flag", "0").put("isBalance", "1");
			msgrsp.put("cardNo", defaultCard.getString("accountno"));
			msgrsp.put("bankName", defaultCard.optString("bankName"));
			msgrsp.put("cardName", defaultCard.optString("cardName"));
			msgrsp.put("cardType", defaultCard.optString("cardtype"));
			if (!defaultCard.optString("mobile").isEmpty()) {
				msgrsp.put("mobilePhone", defaultCard.getString("mobile"));
			}
		} else {
			msgrsp.put("flag", "1").put("isBalance", "0");
		}
		// 卡列表：一张时为对象，多张时为数组
		msgrsp.put("totalrecs", String.valueOf(cards.length()));
		if (cards.length() > 0) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < cards.length(); i++) {
				list.put(bankInfo(member, cards.getJSONObject(i)));
			}
			msgrsp.put("memberAccList", new JSONObject().put("memberBankInfoList",
					list.length() == 1 ? list.get(0) : list));
		}
		// 信用卡分期订单：默认（或第一张本行）信用卡按订单金额的分期方案
		if ("0008".equals(payType) || "0008".equals(order.optString("payType"))) {
			JSONObject credit = creditCard(member);
			if (credit != null) {
				JSONArray infos = instalments(front, money(order.getString("total_fee")), credit);
				if (infos.length() > 0) {
					msgrsp.put("numOfPaymentInfos", infos.length() == 1 ? infos.get(0) : infos);
				}
			}
		}
	}

	/** memberBankInfoList 的一项：bankName、cardName、memberAccRes */
	static JSONObject bankInfo(JSONObject member, JSONObject card) throws Exception {
		JSONObject res = new JSONObject();
		res.put("cardtype", card.optString("cardtype", "0"));
		res.put("seqid", card.optInt("seqid"));
		res.put("expired", card.optString("expired"));
		res.put("isdefault", card.optString("isdefault", "0"));
		res.put("status", card.optString("status", "0"));
		res.put("idtype", card.optString("idtype", "01"));
		res.put("memberno", card.optInt("memberno", member.getInt("memberNo")));
		res.put("openbankno", card.optString("openbankno"));
		res.put("accountno", card.getString("accountno"));
		res.put("cvn2", card.optString("cvn2"));
		res.put("mobile", card.opt("mobile"));
		res.put("bankcode", card.optString("bankcode"));
		res.put("acctype", card.optString("acctype", "0"));
		res.put("isquickpay", card.optString("isquickpay", "1"));
		return new JSONObject().put("bankName", card.optString("bankName")).put("cardName", card.optString("cardName"))
				.put("memberAccRes", res);
	}

	/** 会员的默认卡（isdefault "1"、状态正常），没有时为 null */
	static JSONObject defaultCard(JSONObject member) throws Exception {
		JSONArray cards = member.optJSONArray("cards");
		for (int i = 0; cards != null && i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			if ("1".equals(card.optString("isdefault")) && "0".equals(card.optString("status", "0"))) {
				return card;
			}
		}
		return null;
	}

	/** 会员可分期的信用卡：默认卡是本行信用卡时用它，否则第一张正常的本行信用卡 */
	static JSONObject creditCard(JSONObject member) throws Exception {
		JSONObject first = null;
		JSONArray cards = member.optJSONArray("cards");
		for (int i = 0; cards != null && i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			if ("1".equals(card.optString("cardtype")) && "0".equals(card.optString("acctype"))
					&& "0".equals(card.optString("status", "0"))) {
				if ("1".equals(card.optString("isdefault"))) {
					return card;
				}
				first = first == null ? card : first;
			}
		}
		return first;
	}

	// ---------------------------------------------------------------- 密码因子

	/** getPasswordKey：每次新发一个 16 位随机因子，按 id 保存，插件支付时以 keyId 带回 */
	static JSONObject getPasswordKey(BankFront front, JSONObject req) throws Exception {
		String id;
		do {
			id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + front.randomString(6, DIGITS);
		} while (front.passwordKeys.containsKey(id));
		String keystr = front.randomString(16, LETTERS);
		front.passwordKeys.put(id, keystr);
		return BankFront.reply("getPasswordKeyRspMsg",
				BankFront.rsp("0000", "获取成功").put("id", id).put("keystr", keystr));
	}

	/**
	 * 校验支付密码，通过时返回 null，否则返回应答（retcode/retshow）：0311 已锁定（pwdLocked；连续输错 pwdErrors 到
	 * MAX_PWD_ERRORS 次即锁定），1030 密码错误，0312 未设置支付密码，0870 须输入支付密码（非免密会员未送密码，
	 * 或免密会员 isExemptPwd "0" 的金额超过免密额度 exemptLimit）。
	 */
	static JSONObject checkPayPassword(BankFront front, JSONObject member, String ciphertext, String keyId,
			BigDecimal amount) throws Exception {
		if (member.optBoolean("pwdLocked")) {
			return BankFront.rsp("0311", "您的支付密码已被锁定");
		}
		String payPwd = member.optString("payPwd");
		if (payPwd.isEmpty()) {
			return BankFront.rsp("0312", "您还未设置支付密码，请使用其他支付方式");
		}
		if (ciphertext == null || ciphertext.isEmpty()) {
			if ("0".equals(member.optString("isExemptPwd"))
					&& amount.compareTo(money(member.optString("exemptLimit", "0"))) <= 0) {
				return null;
			}
			return BankFront.rsp("0870", "请输入支付密码");
		}
		String typed = front.password(keyId, ciphertext);
		if (typed == null) {
			return BankFront.rsp("1030", "密码因子已失效，请重新输入支付密码");
		}
		if (!typed.equals(payPwd)) {
			int errors = member.optInt("pwdErrors") + 1;
			member.put("pwdErrors", errors);
			if (errors >= MAX_PWD_ERRORS) {
				member.put("pwdLocked", true);
				return BankFront.rsp("0311", "支付密码错误次数过多，已被锁定");
			}
			return BankFront.rsp("1030", "支付密码错误，您还可以输入" + (MAX_PWD_ERRORS - errors) + "次");
		}
		member.put("pwdErrors", 0);
		return null;
	}

	// ---------------------------------------------------------------- 支付

	/**
	 * plugPay：余额、本行卡、积分及其组合（GetPlugPayReq），或快捷支付的短信验证码支付（GetCheckCardReqMsg，带 seqid）。
	 */
	static JSONObject plugPay(BankFront front, JSONObject req) throws Exception {
		String name = "plugPayRspMsg";
		JSONObject order = order(front, req.optString("platTransNo"));
		JSONObject refused = orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		if (req.has("seqid")) {
			return BankFront.reply(name, quickPay(front, order, req));
		}
		JSONObject member = memberByNo(front, req.optInt("buyerId"));
		if (member == null || !"0".equals(member.optString("status", "0"))) {
			return BankFront.reply(name, BankFront.rsp("0003", "会员不存在或不可用，请重新发起支付！"));
		}
		BigDecimal total = money(order.getString("total_fee"));
		String service = serviceCode(order);

		// 积分：unionInfo 为 custId=积分#custId=积分
		List<JSONObject> accounts = new ArrayList<>();
		List<BigDecimal> spent = new ArrayList<>();
		BigDecimal pointsValue = BigDecimal.ZERO;
		String unionInfo = req.optString("unionInfo");
		if (!unionInfo.isEmpty()) {
			if (!allowed(service, 18)) {
				return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持积分支付"));
			}
			for (String pair : unionInfo.split("#")) {
				String[] kv = pair.split("=");
				JSONObject account = kv.length == 2 ? pointAccount(front, member, kv[0]) : null;
				if (account == null || money(account.optString("consumeValue")).signum() <= 0) {
					return BankFront.reply(name, BankFront.rsp("0004", "积分账户不存在：" + pair));
				}
				BigDecimal pts = money(kv[1]);
				if (pts.compareTo(money(account.optString("balance", "0"))) > 0) {
					return BankFront.reply(name, BankFront.rsp("01102", "积分余额不足"));
				}
				accounts.add(account);
				spent.add(pts);
				pointsValue = pointsValue.add(pts.divide(money(account.getString("consumeValue")), 2,
						RoundingMode.HALF_UP));
			}
		}
		// 积分总数 payTotalPoint 须等于 unionInfo 各项之和
		if (!unionInfo.isEmpty() && money(req.optString("payTotalPoint"))
				.compareTo(spent.stream().reduce(BigDecimal.ZERO, BigDecimal::add)) != 0) {
			return BankFront.reply(name, BankFront.rsp("0004", "积分总数与积分明细不符"));
		}
		BigDecimal rest = total.subtract(pointsValue);
		if (rest.signum() < 0) {
			return BankFront.reply(name, BankFront.rsp("0006", "积分抵扣金额超过订单金额"));
		}
		if (pointsValue.signum() > 0 && "1".equals(order.optString("isGroupPay"))
				&& pointsValue.compareTo(money(order.optString("pointLimit", "0"))) > 0) {
			return BankFront.reply(name, BankFront.rsp("0006", "积分抵扣金额超过每笔上限"));
		}
		if (pointsValue.signum() > 0 && rest.signum() > 0 && order.optBoolean("multiOrder")) {
			return BankFront.reply(name, BankFront.rsp("0007", "非单一订单不能进行混合积分支付"));
		}

		// 现金部分：银行卡或余额
		String cardNo = req.optString("cardNo");
		JSONObject card = null;
		String numOfPayment = null;
		if (!cardNo.isEmpty()) {
			if (!allowed(service, 1)) {
				return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持银行卡支付"));
			}
			card = card(member, cardNo);
			if (card == null) {
				return BankFront.reply(name, BankFront.rsp("0004", "该卡未绑定，请重新选择支付方式"));
			}
			JSONObject cardRefused = cardRefusal(card, req.optString("payType"));
			if (cardRefused != null) {
				return BankFront.reply(name, cardRefused);
			}
			if ("0008".equals(req.optString("payType"))) {
				numOfPayment = req.optString("numOfPayment");
				if (!instalmentTerm(front, total, numOfPayment)) {
					return BankFront.reply(name, BankFront.rsp("2113", "分期期数不可用，请重新选择分期方式"));
				}
			}
		} else if (rest.signum() > 0 && !allowed(service, 0)) {
			return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持余额支付"));
		}

		JSONObject pwd = checkPayPassword(front, member, req.optString("password"), req.optString("keyId"), total);
		if (pwd != null) {
			return BankFront.reply(name, pwd);
		}

		JSONObject funds = card == null ? null : funds(front, card, cardNo);
		if (card != null) {
			if (funds == null || rest.compareTo(money(funds.optString("balance", "0"))) > 0) {
				return BankFront.reply(name, BankFront.rsp("01102", "卡内可用余额不足，请选择其他支付方式"));
			}
		} else if (rest.compareTo(money(member.optString("balance", "0"))) > 0) {
			return BankFront.reply(name, BankFront.rsp("01102", "账户余额不足，请选择其他支付方式"));
		}

		// 扣款
		JSONObject payment = new JSONObject().put("memberNo", member.getInt("memberNo"));
		for (int i = 0; i < accounts.size(); i++) {
			JSONObject account = accounts.get(i);
			account.put("balance", points(money(account.optString("balance", "0")).subtract(spent.get(i))));
		}
		if (!accounts.isEmpty()) {
			payment.put("unionInfo", unionInfo).put("pointsValue", amount(pointsValue));
		}
		if (card != null) {
			funds.put("balance", amount(money(funds.optString("balance", "0")).subtract(rest)));
			payment.put("cardNo", cardNo).put("cardAmount", amount(rest));
			if (numOfPayment != null) {
				payment.put("numOfPayment", numOfPayment);
			}
		} else if (rest.signum() > 0) {
			member.put("balance", amount(money(member.optString("balance", "0")).subtract(rest)));
			payment.put("balanceAmount", amount(rest));
		}
		return BankFront.reply(name, settle(order, payment));
	}

	/**
	 * 快捷支付（PayCheckNoteActivity）：按 seqid/seqToken 找本订单的 quickPaySendCode 短信交易（CardServices.paySend），
	 * 核对短信校验码，再从该本行借记卡扣款。
	 */
	static JSONObject quickPay(BankFront front, JSONObject order, JSONObject req) throws Exception {
		String seqid = req.optString("seqid");
		JSONObject send = CardServices.paySend(seqid, req.optString("seqToken"), order.getString("platTransNo"));
		JSONObject refusal = CardServices.codeRefusal(front, send, seqid, req.optString("msgCode"));
		if (refusal != null) {
			return refusal;
		}
		if (!allowed(serviceCode(order), 1)) {
			return BankFront.rsp("0009", "该订单不支持银行卡支付");
		}
		String accountno = send.getString("accountno");
		BigDecimal total = money(order.getString("total_fee"));
		refusal = debit(front, accountno, total);
		if (refusal != null) {
			return refusal;
		}
		JSONObject payment = new JSONObject().put("cardNo", accountno).put("cardAmount", amount(total));
		JSONObject owner = cardOwner(front, accountno);
		if (owner != null) {
			payment.put("memberNo", owner.get("memberNo"));
		}
		return settle(order, payment);
	}

	/** 从该卡扣款（funds）：卡内余额不足时回 01102，扣款后为 null */
	static JSONObject debit(BankFront front, String accountno, BigDecimal total) throws Exception {
		JSONObject funds = funds(front, null, accountno);
		if (funds == null || total.compareTo(money(funds.optString("balance", "0"))) > 0) {
			return BankFront.rsp("01102", "卡内可用余额不足，请选择其他支付方式");
		}
		funds.put("balance", amount(money(funds.optString("balance", "0")).subtract(total)));
		return null;
	}

	/**
	 * 卡上的钱（balance：借记卡余额，信用卡为可用额度）：记在会员所绑的卡上（CardServices 绑卡时从银行卡档案取来）；
	 * 没有会员绑定该卡时取银行卡档案 bankRecords 的。都没有时为 null。
	 */
	static JSONObject funds(BankFront front, JSONObject card, String accountno) throws Exception {
		if (card == null) {
			JSONObject owner = cardOwner(front, accountno);
			card = owner == null ? null : card(owner, accountno);
		}
		if (card == null && front.data.has("bankRecords")) {
			card = CardServices.record(front, accountno);
		}
		return card;
	}

	/**
	 * 扣款后记下订单的支付（payStatus、payMemberNo、payCardNo，另记 payment 明细）：asyncConfirm 的订单为受理待确认，
	 * payStatus "2"，回 7000；其余 payStatus "1"，回 0000。
	 */
	static JSONObject settle(JSONObject order, JSONObject payment) throws Exception {
		payment.put("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		order.put("payment", payment);
		if (payment.has("memberNo")) {
			order.put("payMemberNo", payment.get("memberNo"));
		}
		if (payment.has("cardNo")) {
			order.put("payCardNo", payment.get("cardNo"));
		}
		BankFront.log("order " + order.optString("platTransNo") + " payment " + payment);
		if (order.optBoolean("asyncConfirm")) {
			order.put("payStatus", "2");
			return BankFront.rsp("7000", "支付已受理，处理中，请稍后查询支付结果");
		}
		order.put("payStatus", "1");
		return BankFront.rsp("0000", "支付成功");
	}

	/** 订单不能支付时的应答：不存在 0001、已支付或已关闭 0002、处理中 7000；可以支付时为 null */
	static JSONObject orderRefusal(JSONObject order) throws Exception {
		if (order == null) {
			return BankFront.rsp("0001", "订单不存在，请重新下单！");
		}
		switch (order.optString("payStatus", "0")) {
		case "1":
			return BankFront.rsp("0002", "该订单已支付，请勿重复支付！");
		case "9":
			return BankFront.rsp("0002", "该订单已关闭，请重新下单！");
		case "2":
			return BankFront.rsp("7000", "订单正在处理中，请稍后查询支付结果");
		default:
			return null;
		}
	}

	/** 银行卡不能用于本次支付时的应答（卡状态、他行卡、卡类型与 payType 是否相符）；可用时为 null */
	static JSONObject cardRefusal(JSONObject card, String payType) throws Exception {
		if (!"0".equals(card.optString("status", "0"))) {
			return BankFront.rsp("0005", "该卡状态异常，请选择其他支付方式");
		}
		if ("1".equals(card.optString("acctype"))) {
			return BankFront.rsp("0005", "他行卡请使用短信验证支付");
		}
		String cardtype = card.optString("cardtype", "0");
		if (("0001".equals(payType) && !"0".equals(cardtype))
				|| (("0002".equals(payType) || "0008".equals(payType)) && !"1".equals(cardtype))) {
			return BankFront.rsp("0005", "卡类型与支付方式不符");
		}
		return null;
	}

	// ---------------------------------------------------------------- 第三方下单

	/** pushOrder：pushType 0001 银联（pushTranNo 为 tn），0002 微信（预支付单与签名），0003 支付宝（订单串与签名） */
	static JSONObject pushOrder(BankFront front, JSONObject req) throws Exception {
		String name = "pushOrderRspMsg";
		JSONObject order = order(front, req.optString("platTransNo"));
		JSONObject refused = orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		String service = serviceCode(order);
		JSONObject merchant = front.data.getJSONObject("merchant");
		BigDecimal total = money(order.getString("total_fee"));
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		switch (req.optString("pushType")) {
		case "0001": {
			if (!allowed(service, 5)) {
				return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持云闪付支付"));
			}
			// The tn is made up here from the time and random digits, unlike UnionPay, which
			// issues the tn from its own order service.
			String tn = now + front.randomString(7, DIGITS);
			order.put("pushTranNo", tn);
			return BankFront.reply(name, BankFront.rsp("0000", "下单成功").put("pushTranNo", tn));
		}
		case "0002": {
			if (!allowed(service, 11)) {
				return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持微信支付"));
			}
			JSONObject wechat = merchant.getJSONObject("wechat");
			String appId = req.optString("appid");
			if (appId.isEmpty()) {
				appId = wechat.getString("appId");
			} else if (!appId.equals(wechat.getString("appId"))) {
				return BankFront.reply(name, BankFront.rsp("0009", "appid与商户不符"));
			}
			// The prepay id is made up here, unlike WeChat Pay, where it is returned by the
			// unified order call to WeChat's server.
			String prepayId = "wx" + now + front.randomString(18, "0123456789abcdef");
			String nonceStr = front.randomString(32, LETTERS);
			String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
			String pkg = "Sign=WXPay";
			String mchId = wechat.getString("mchId");
			String apiKey = wechat.getString("apiKey");
			String signText = "appid=" + appId + "&noncestr=" + nonceStr + "&package=" + pkg + "&partnerid=" + mchId
					+ "&prepayid=" + prepayId + "&timestamp=" + timeStamp + "&key=" + apiKey;
			String sign = hex(MessageDigest.getInstance("MD5").digest(signText.getBytes(StandardCharsets.UTF_8)))
					.toUpperCase();
			order.put("pushTranNo", prepayId);
			return BankFront.reply(name, BankFront.rsp("0000",
					mchId + "#" + appId + "#" + pkg + "#" + nonceStr + "#" + timeStamp + "#" + apiKey)
					.put("pushTranNo", prepayId).put("sign", sign));
		}
		case "0003": {
			if (!allowed(service, 15)) {
				return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持支付宝支付"));
			}
			JSONObject alipay = merchant.getJSONObject("alipay");
			String orderStr = "partner=\"" + alipay.getString("partner") + "\"&seller_id=\""
					+ alipay.getString("sellerId") + "\"&out_trade_no=\"" + order.getString("out_trade_no")
					+ "\"&subject=\"" + order.optString("body") + "\"&body=\"" + order.optString("body")
					+ "\"&total_fee=\"" + amount(total) + "\"&notify_url=\""
					+ URLEncoder.encode(alipay.optString("notifyUrl"), "UTF-8")
					+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\""
					+ "&it_b_pay=\"30m\"";
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(alipayKeys().getPrivate());
			rsa.update(orderStr.getBytes(StandardCharsets.UTF_8));
			String sign = Base64.getEncoder().encodeToString(rsa.sign());
			order.put("pushTranNo", order.getString("out_trade_no"));
			return BankFront.reply(name, BankFront.rsp("0000", "下单成功").put("alipayStr", orderStr).put("sign", sign));
		}
		default:
			return BankFront.reply(name, BankFront.rsp("0009", "不支持的下单类型"));
		}
	}

	private static synchronized KeyPair alipayKeys() throws Exception {
		if (alipayKeys == null) {
			// Signatures come from a key pair generated in this process, unlike Alipay, which
			// checks the order string's signature against the public key the merchant has
			// registered with it.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			alipayKeys = generator.generateKeyPair();
		}
		return alipayKeys;
	}

	// ---------------------------------------------------------------- 银联无跳转（他行卡）：retCode/retShow

	static JSONObject rspCamel(String retCode, String retShow) throws Exception {
		return new JSONObject().put("retCode", retCode).put("retShow", retShow);
	}

	/** sms：向他行无跳转卡的预留手机号发短信验证码（按卡号保存） */
	static JSONObject sms(BankFront front, JSONObject req) throws Exception {
		String name = "smsRspMsg";
		JSONObject order = order(front, req.optString("orderId"));
		JSONObject refused = orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, rspCamel(refused.getString("retcode"), refused.getString("retshow")));
		}
		String accNo = req.optString("accNo");
		JSONObject card = openCard(front, req.optInt("memberNo"), accNo);
		if (card == null) {
			return BankFront.reply(name, rspCamel("0313", "该卡未开通无跳转支付"));
		}
		if (!"0".equals(card.optString("isOpen", "0"))) {
			return BankFront.reply(name, rspCamel("0313", "该卡开通（号码更换）未完成，暂不能支付"));
		}
		front.sendSms(accNo);
		return BankFront.reply(name, rspCamel("0000", "验证码已发送至" + maskPhone(card.optString("mobile"))));
	}

	/** consume：校验短信验证码、支付密码、卡与金额后从他行无跳转卡扣款 */
	static JSONObject consume(BankFront front, JSONObject req) throws Exception {
		String name = "consumeRspMsg";
		JSONObject order = order(front, req.optString("orderId"));
		JSONObject refused = orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, rspCamel(refused.getString("retcode"), refused.getString("retshow")));
		}
		String accNo = req.optString("accNo");
		JSONObject card = openCard(front, req.optInt("memberNo"), accNo);
		if (card == null) {
			return BankFront.reply(name, rspCamel("0313", "该卡未开通无跳转支付"));
		}
		JSONObject member = req.optInt("memberNo") != 0 ? memberByNo(front, req.optInt("memberNo")) : cardOwner(front, accNo);
		BigDecimal total = money(order.getString("total_fee"));
		String txnAmt = req.optString("txnAmt");
		if (txnAmt.isEmpty() || money(txnAmt).compareTo(total) != 0) {
			return BankFront.reply(name, rspCamel("0011", "交易金额与订单金额不符"));
		}
		String code = front.smsCodes.get(accNo);
		if (code == null || !code.equals(req.optString("smsCode"))) {
			return BankFront.reply(name, rspCamel("0010", "短信验证码错误，请重新获取"));
		}
		if (!allowed(serviceCode(order), 14)) {
			return BankFront.reply(name, rspCamel("0009", "该订单不支持无跳转支付"));
		}
		JSONObject pwd = checkPayPassword(front, member, req.optString("payPassword"), req.optString("keyId"), total);
		if (pwd != null) {
			return BankFront.reply(name, rspCamel(pwd.getString("retcode"), pwd.getString("retshow")));
		}
		if (!"0".equals(card.optString("status", "0"))) {
			return BankFront.reply(name, rspCamel("0005", "该卡状态异常，请选择其他支付方式"));
		}
		JSONObject funds = funds(front, card, accNo);
		if (total.compareTo(money(funds.optString("balance", "0"))) > 0) {
			return BankFront.reply(name, rspCamel("01102", "卡内可用余额不足，请选择其他支付方式"));
		}
		front.smsCodes.remove(accNo);
		funds.put("balance", amount(money(funds.optString("balance", "0")).subtract(total)));
		JSONObject done = settle(order, new JSONObject().put("memberNo", member.getInt("memberNo"))
				.put("cardNo", accNo).put("cardAmount", amount(total)));
		return BankFront.reply(name, rspCamel(done.getString("retcode"), done.getString("retshow")));
	}

	/** openCard：他行卡开通（更换预留手机号）页面，开通状态置为处理中 */
	static JSONObject openCard(BankFront front, JSONObject req) throws Exception {
		String name = "openCardRspMsg";
		String accNo = req.optString("accNo");
		JSONObject card = openCard(front, req.optInt("memberNo"), accNo);
		if (card == null) {
			return BankFront.reply(name, rspCamel("0313", "该卡不支持开通无跳转支付"));
		}
		JSONObject order = order(front, req.optString("orderId"));
		String txnAmt = order == null ? req.optString("txnAmt") : amount(money(order.getString("total_fee")));
		card.put("isOpen", "2");
		String html = "<html><head><meta charset=\"UTF-8\"/><title>开通无跳转支付</title></head>"
				+ "<body onload=\"document.forms[0].submit()\">"
				+ "<form method=\"post\" action=\"https://unionpay.example/gateway/api/frontTransReq.do\">"
				+ "<input type=\"hidden\" name=\"accNo\" value=\"" + accNo + "\"/>"
				+ "<input type=\"hidden\" name=\"orderId\" value=\"" + req.optString("orderId") + "\"/>"
				+ "<input type=\"hidden\" name=\"txnTime\" value=\"" + req.optString("txnTime") + "\"/>"
				+ "<input type=\"hidden\" name=\"txnAmt\" value=\"" + txnAmt + "\"/>"
				+ "<input type=\"hidden\" name=\"bizType\" value=\"000902\"/>"
				+ "</form></body></html>";
		return BankFront.reply(name, rspCamel("0000", "请在银联页面完成开通").put("html", html));
	}

	/** queryOpen：他行卡的开通状态（isOpen），已开通时给出预留手机号 */
	static JSONObject queryOpen(BankFront front, JSONObject req) throws Exception {
		String name = "queryOpenRspMsg";
		JSONObject card = openCard(front, req.optInt("memberNo"), req.optString("accNo"));
		if (card == null) {
			return BankFront.reply(name, BankFront.rsp("0313", "该卡未开通无跳转支付"));
		}
		String isOpen = card.optString("isOpen", "0");
		JSONObject msgrsp = BankFront.rsp("0000", "查询成功").put("isOpen", isOpen);
		if ("0".equals(isOpen)) {
			msgrsp.put("phone", maskPhone(card.optString("mobile")));
		}
		return BankFront.reply(name, msgrsp);
	}

	/** 他行无跳转卡（acctype "1"）：会员号非 0 时须是该会员的卡 */
	static JSONObject openCard(BankFront front, int memberNo, String accNo) throws Exception {
		JSONObject owner = memberNo != 0 ? memberByNo(front, memberNo) : cardOwner(front, accNo);
		JSONObject card = owner == null ? null : card(owner, accNo);
		return card != null && "1".equals(card.optString("acctype")) ? card : null;
	}

	// ---------------------------------------------------------------- 分期

	/** memberNumOfPayment：按订单金额算出该信用卡的各期分期方案 */
	static JSONObject memberNumOfPayment(BankFront front, JSONObject req) throws Exception {
		String name = "memberNumOfPaymentRspMsg";
		JSONObject order = order(front, req.optString("transNo"));
		JSONObject refused = orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		String cardNo = req.optString("cardNo");
		int memberNo = req.optInt("memberno");
		JSONObject owner = memberNo != 0 ? memberByNo(front, memberNo) : cardOwner(front, cardNo);
		JSONObject card = owner == null ? null : card(owner, cardNo);
		if (card == null || !"1".equals(card.optString("cardtype")) || !"0".equals(card.optString("acctype"))) {
			return BankFront.reply(name, BankFront.rsp("2111", "该卡不支持分期付款"));
		}
		BigDecimal total = money(order.getString("total_fee"));
		JSONArray infos = instalments(front, total, card);
		if (infos.length() == 0) {
			return BankFront.reply(name, BankFront.rsp("2112", "订单金额不满足分期条件"));
		}
		return BankFront.reply(name, BankFront.rsp("0000", "试算成功")
				.put("numOfPaymentInfos", infos.length() == 1 ? infos.get(0) : infos));
	}

	/**
	 * 分期方案（instalmentPlans）：金额不低于 minAmount 时每个期数一项；每期手续费 = 金额 × pcdFeeRate%，
	 * 每期还款 = 金额 / 期数 + 每期手续费。
	 */
	static JSONArray instalments(BankFront front, BigDecimal total, JSONObject card) throws Exception {
		JSONArray infos = new JSONArray();
		JSONObject plans = front.data.optJSONObject("instalmentPlans");
		if (plans == null || total.compareTo(money(plans.optString("minAmount", "0"))) < 0) {
			return infos;
		}
		JSONArray terms = plans.getJSONArray("terms");
		for (int i = 0; i < terms.length(); i++) {
			JSONObject term = terms.getJSONObject(i);
			int n = term.getInt("agingTrm");
			BigDecimal rate = money(term.getString("pcdFeeRate"));
			BigDecimal fee = total.multiply(rate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
			BigDecimal principal = total.divide(new BigDecimal(n), 2, RoundingMode.HALF_UP);
			JSONObject info = new JSONObject();
			info.put("agingPlanCd", term.optString("agingPlanCd"));
			info.put("agingPrdctCd", plans.optString("agingPrdctCd"));
			info.put("agingTrm", String.valueOf(n));
			info.put("aplyCardNo", card.getString("accountno"));
			info.put("bnkCd", card.optString("bankcode"));
			info.put("intAmt", amount(total));
			info.put("moRepymtAmt", amount(principal.add(fee)));
			info.put("pcdFeeFixAmt", "0.00");
			info.put("pcdFeeFlg", "1");
			info.put("pcdFeeRate", term.getString("pcdFeeRate"));
			info.put("perInstlPnpAmrzRate", new BigDecimal(100).divide(new BigDecimal(n), 2, RoundingMode.HALF_UP)
					.toPlainString());
			info.put("perInstlRpyPcdFee", amount(fee));
			info.put("totPrdcFee", amount(fee.multiply(new BigDecimal(n))));
			info.put("retCd", "0000");
			info.put("txnTp", "01");
			infos.put(info);
		}
		return infos;
	}

	/** 期数是否为该金额可用的分期方案之一 */
	static boolean instalmentTerm(BankFront front, BigDecimal total, String numOfPayment) throws Exception {
		JSONObject plans = front.data.optJSONObject("instalmentPlans");
		if (plans == null || numOfPayment == null || total.compareTo(money(plans.optString("minAmount", "0"))) < 0) {
			return false;
		}
		JSONArray terms = plans.getJSONArray("terms");
		for (int i = 0; i < terms.length(); i++) {
			if (numOfPayment.equals(terms.getJSONObject(i).optString("agingTrm"))) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- 数据查找

	static JSONObject order(BankFront front, String platTransNo) throws Exception {
		JSONArray orders = front.data.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			if (order.getString("platTransNo").equals(platTransNo)) {
				return order;
			}
		}
		return null;
	}

	/** 按手机号找会员，手机号为空或找不到时按会员号 */
	static JSONObject member(BankFront front, String phoneNo, String memberNo) throws Exception {
		JSONArray members = front.data.getJSONArray("members");
		for (int i = 0; phoneNo != null && !phoneNo.isEmpty() && i < members.length(); i++) {
			if (phoneNo.equals(members.getJSONObject(i).optString("phoneNo"))) {
				return members.getJSONObject(i);
			}
		}
		if (memberNo != null && memberNo.matches("[0-9]+")) {
			return memberByNo(front, Integer.parseInt(memberNo));
		}
		return null;
	}

	static JSONObject memberByNo(BankFront front, int memberNo) throws Exception {
		JSONArray members = front.data.getJSONArray("members");
		for (int i = 0; memberNo != 0 && i < members.length(); i++) {
			if (members.getJSONObject(i).optInt("memberNo") == memberNo) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	/** 会员绑定的卡 */
	static JSONObject card(JSONObject member, String accountno) throws Exception {
		JSONArray cards = member.optJSONArray("cards");
		for (int i = 0; cards != null && i < cards.length(); i++) {
			if (cards.getJSONObject(i).optString("accountno").equals(accountno)) {
				return cards.getJSONObject(i);
			}
		}
		return null;
	}

	/** 绑定该卡的会员 */
	static JSONObject cardOwner(BankFront front, String accountno) throws Exception {
		JSONArray members = front.data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (card(members.getJSONObject(i), accountno) != null) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	/** 会员名下 custId 对应的积分账户（会员数据中带 custId 的账户项） */
	static JSONObject pointAccount(BankFront front, JSONObject member, String custId) throws Exception {
		for (JSONObject account : pointAccounts(front, member)) {
			if (custId.equals(account.optString("custId"))) {
				return account;
			}
		}
		return null;
	}

	static List<JSONObject> pointAccounts(BankFront front, JSONObject member) throws Exception {
		List<JSONObject> accounts = new ArrayList<>();
		Iterator<String> keys = member.keys();
		while (keys.hasNext()) {
			JSONArray array = member.optJSONArray(keys.next());
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item != null && item.has("custId") && item.has("consumeValue")) {
					accounts.add(item);
				}
			}
		}
		return accounts;
	}

	/** 会员可用积分：各积分账户余额之和，没有积分账户时取会员的 pointAvailable */
	static BigDecimal pointsAvailable(BankFront front, JSONObject member) throws Exception {
		List<JSONObject> accounts = pointAccounts(front, member);
		if (accounts.isEmpty()) {
			return money(member.optString("pointAvailable", "0"));
		}
		BigDecimal sum = BigDecimal.ZERO;
		for (JSONObject account : accounts) {
			sum = sum.add(money(account.optString("balance", "0")));
		}
		return sum;
	}

	// ---------------------------------------------------------------- 金额与服务码

	/** 订单的服务码，补 0 到 22 位；无服务码时为空 */
	static String serviceCode(JSONObject order) {
		StringBuilder sb = new StringBuilder(order.optString("payserviceNo"));
		while (sb.length() < 22) {
			sb.append('0');
		}
		return sb.toString();
	}

	static boolean allowed(String serviceCode, int index) {
		return serviceCode.charAt(index) == '1';
	}

	static BigDecimal money(String text) {
		try {
			return new BigDecimal(text.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	/** 金额文本，两位小数 */
	static String amount(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** 积分文本，去掉多余的小数位 */
	static String points(BigDecimal value) {
		BigDecimal v = value.stripTrailingZeros();
		return v.scale() < 0 ? v.setScale(0).toPlainString() : v.toPlainString();
	}

	static String maskPhone(String phone) {
		return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
