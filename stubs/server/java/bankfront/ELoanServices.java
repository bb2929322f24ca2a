/* Stand-in for the bank's front server, part of BankFront: its e-loan services. */
package bankfront;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 百合e贷服务：本行借记卡查询、信用分与额度、客户信贷信息、借款利率、借款支付。服务名与插件 Common 中的常量值相同。
 *
 * 数据 "eloan"：terms 可选的借款期数（月，以 ^ 分隔），rates 各期数的月利率（‰），credits 按证件号 idNo 的授信：
 * creditSc 信用分，creditLevel 固定额度，cmprhCrLmt 可用额度（借款后减少），state "0" 正常、"1" 审批中（7000）、
 * "2" 异常（9999 后客户信贷信息 infoFlag 为 true）。没有授信的会员查信用分回 9999，客户信贷信息 infoFlag 为 false
 * （插件打开e贷网页申请）。借款记在授信的 loans 中，订单按 PayServices.settle 记为已支付（订单服务码第 20 位为 E贷）。
 */
class ELoanServices {

	static void register(BankFront front) {
		front.register("checkAccountRes", ELoanServices::checkAccountRes);
		front.register("queryXyMark", ELoanServices::queryXyMark);
		front.register("queryCreditCustInfo", ELoanServices::queryCreditCustInfo);
		front.register("queryLoanRate", ELoanServices::queryLoanRate);
		front.register("eLoanHandling", ELoanServices::eLoanHandling);
	}

	/** checkAccountRes：会员（memberNo、phoneNo）名下正常的本行借记卡；没有时 1111 */
	static JSONObject checkAccountRes(BankFront front, JSONObject req) throws Exception {
		String name = "checkAccountResRspMsg";
		JSONObject member = PayServices.member(front, req.optString("phoneNo"), req.optString("memberNo"));
		if (member == null) {
			return BankFront.reply(name, BankFront.rsp("0003", "会员不存在，请重新发起支付！"));
		}
		JSONArray list = new JSONArray();
		JSONArray cards = member.optJSONArray("cards");
		for (int i = 0; cards != null && i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			if ("0".equals(card.optString("acctype")) && "0".equals(card.optString("cardtype"))
					&& "0".equals(card.optString("status", "0"))) {
				list.put(PayServices.bankInfo(member, card));
			}
		}
		if (list.length() == 0) {
			return BankFront.reply(name, BankFront.rsp("1111", "您还未绑定本行借记卡"));
		}
		return BankFront.reply(name, BankFront.rsp("0000", "查询成功").put("memberAccList",
				new JSONObject().put("memberBankInfoList", list.length() == 1 ? list.get(0) : list)));
	}

	/** queryXyMark：按 identNo 的授信给出信用分、额度与可选期数；审批中 7000，没有授信或授信异常 9999 */
	static JSONObject queryXyMark(BankFront front, JSONObject req) throws Exception {
		String name = "creditMarkRspMsg";
		JSONObject credit = credit(front, req.optString("identNo"));
		if (credit == null || "2".equals(credit.optString("state"))) {
			return BankFront.reply(name, BankFront.rsp("9999", "未查询到信用分或可用额度"));
		}
		if ("1".equals(credit.optString("state"))) {
			return BankFront.reply(name, BankFront.rsp("7000", "您的百合e贷申请正在审批中"));
		}
		return BankFront.reply(name, BankFront.rsp("0000", "查询成功")
				.put("creditSc", credit.getString("creditSc"))
				.put("creditLevel", credit.getString("creditLevel"))
				.put("cmprhCrLmt", credit.getString("cmprhCrLmt"))
				.put("eloanTrmMo", eloan(front).getString("terms")));
	}

	/** queryCreditCustInfo：custName、identNo 对应会员且授信不异常时 infoFlag 为 false（可去申请），否则 true */
	static JSONObject queryCreditCustInfo(BankFront front, JSONObject req) throws Exception {
		String identNo = req.optString("identNo");
		boolean known = false;
		JSONArray members = front.data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			known |= identNo.equals(member.optString("idNo"))
					&& req.optString("custName").equals(member.optString("memberName"));
		}
		JSONObject credit = credit(front, identNo);
		boolean abnormal = !known || (credit != null && "2".equals(credit.optString("state")));
		return BankFront.reply("creditCustInfoRspMsg", BankFront.rsp("0000", abnormal ? "客户信贷信息异常" : "查询成功")
				.put("infoFlag", abnormal));
	}

	/** queryLoanRate：订单须可支付（处理中 7000），期数须可选；月利率与从今天起的到期日 */
	static JSONObject queryLoanRate(BankFront front, JSONObject req) throws Exception {
		String name = "loanRateRspMsg";
		JSONObject refused = PayServices.orderRefusal(PayServices.order(front, req.optString("platTransNo")));
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		String rate = rate(front, req.optString("trmMo"));
		if (rate == null) {
			return BankFront.reply(name, BankFront.rsp("2113", "借款期限不可用，请重新选择"));
		}
		return BankFront.reply(name, BankFront.rsp("0000", "查询成功").put("execMoIntRate", rate)
				.put("endLoanDate", endDate(Integer.parseInt(req.getString("trmMo")))));
	}

	/**
	 * eLoanHandling：以百合e贷借款支付订单，放款到会员的本行借记卡后扣款。支付密码按 keyId 解密核对（PayServices），
	 * 金额超过可用额度 01102；成功后可用额度减去订单金额。
	 */
	static JSONObject eLoanHandling(BankFront front, JSONObject req) throws Exception {
		String name = "baiHeELoanPayRspMsg";
		JSONObject order = PayServices.order(front, req.optString("platTransNo"));
		JSONObject refused = PayServices.orderRefusal(order);
		if (refused != null) {
			return BankFront.reply(name, refused);
		}
		if (!PayServices.allowed(PayServices.serviceCode(order), 20)) {
			return BankFront.reply(name, BankFront.rsp("0009", "该订单不支持百合e贷支付"));
		}
		JSONObject member = PayServices.memberByNo(front, req.optInt("buyerId"));
		JSONObject credit = member == null ? null : credit(front, member.optString("idNo"));
		if (credit == null || !"0".equals(credit.optString("state", "0"))) {
			return BankFront.reply(name, BankFront.rsp("0010", "您暂无可用的百合e贷额度"));
		}
		BigDecimal total = PayServices.money(order.getString("total_fee"));
		String trmMo = req.optString("trmMo");
		String rate = rate(front, trmMo);
		if (rate == null) {
			return BankFront.reply(name, BankFront.rsp("2113", "借款期限不可用，请重新选择"));
		}
		JSONObject card = PayServices.card(member, req.optString("cardNo"));
		if (card == null || !"0".equals(card.optString("acctype")) || !"0".equals(card.optString("cardtype"))) {
			return BankFront.reply(name, BankFront.rsp("0004", "请选择本人的本行借记卡作为还款账户"));
		}
		JSONObject pwd = PayServices.checkPayPassword(front, member, req.optString("password"),
				req.optString("keyId"), total);
		if (pwd != null) {
			return BankFront.reply(name, pwd);
		}
		BigDecimal available = PayServices.money(credit.getString("cmprhCrLmt"));
		if (total.compareTo(available) > 0) {
			return BankFront.reply(name, BankFront.rsp("01102", "百合e贷可用额度不足，请选择其他支付方式"));
		}
		credit.put("cmprhCrLmt", PayServices.amount(available.subtract(total)));
		JSONObject loan = new JSONObject().put("platTransNo", order.getString("platTransNo"))
				.put("amount", PayServices.amount(total)).put("trmMo", trmMo).put("execMoIntRate", rate)
				.put("hpnDt", endDate(0)).put("loanEndDt", endDate(Integer.parseInt(trmMo)))
				.put("cardNo", card.getString("accountno")).put("remark", req.optString("bsnCcy"));
		if (!credit.has("loans")) {
			credit.put("loans", new JSONArray());
		}
		credit.getJSONArray("loans").put(loan);
		return BankFront.reply(name, PayServices.settle(order, new JSONObject(loan.toString())
				.put("memberNo", member.getInt("memberNo")).put("eloanAmount", loan.getString("amount"))));
	}

	static JSONObject eloan(BankFront front) throws Exception {
		return front.data.getJSONObject("eloan");
	}

	/** 证件号的授信，没有时为 null */
	static JSONObject credit(BankFront front, String idNo) throws Exception {
		JSONArray credits = eloan(front).getJSONArray("credits");
		for (int i = 0; i < credits.length(); i++) {
			if (credits.getJSONObject(i).getString("idNo").equals(idNo)) {
				return credits.getJSONObject(i);
			}
		}
		return null;
	}

	/** 可选期数的月利率（‰），不可选时为 null */
	static String rate(BankFront front, String trmMo) throws Exception {
		for (String term : eloan(front).getString("terms").split("\\^")) {
			if (term.equals(trmMo)) {
				return eloan(front).getJSONObject("rates").getString(term);
			}
		}
		return null;
	}

	/** 从今天起 months 个月的日期 yyyyMMdd */
	static String endDate(int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, months);
		return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
	}
}
