/* Stand-in for the bank's front server, part of BankFront: its points-union services and merchant logos. */
package bankfront;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * 积分联盟服务：会员的积分账户与可绑定商户（queryUnionPoints）、可兑换商户（queryTgCustList）、积分兑换（pointCharge）、
 * 手机号运营商（checkPhone）、绑定短信（sendPhoneCode）与绑定积分账户（addUnionPointAcc），以及商户 logo（/logo/）。
 * 服务名与插件 Common 中的常量值相同；积分付款本身在 PayServices.plugPay（unionInfo、payTotalPoint）。
 *
 * 数据约定：商户取自 bankfront.json 的 "pointsMerchants"：custId、custNo、custName、simpleName、logo、custType、
 * pointsType、feesrate、consumeValue（每元所需积分）；platform 为平台自己的积分（百合积分，不可绑定，兑换所得记入它）；
 * 带 scale（"N:M"，N 商户积分兑 M 百合积分）、minPoint、maxPoint 的商户可兑换（exchangeFalg "1"）；customerPoints 为
 * 各手机号在该商户的积分（绑定时带入账户）。会员的积分账户为会员的 "pointAccounts"：custId、balance、consumeValue
 * （绑定时取自商户），列表中平台积分在前。
 */
class PointsServices {

	/** 手机号段所属运营商：01 移动、02 联通、03 电信（不在其中为 00） */
	static final Map<String, List<String>> CARRIERS = Map.of(
			"01", List.of("134", "135", "136", "137", "138", "139", "147", "150", "151", "152", "157", "158", "159",
					"178", "182", "183", "184", "187", "188", "198"),
			"02", List.of("130", "131", "132", "145", "155", "156", "166", "175", "176", "185", "186"),
			"03", List.of("133", "149", "153", "173", "177", "180", "181", "189", "199"));

	static void register(BankFront front) {
		front.register("queryUnionPoints", PointsServices::queryUnionPoints);
		front.register("queryTgCustList", PointsServices::queryTgCustList);
		front.register("pointCharge", PointsServices::pointCharge);
		front.register("checkPhone", PointsServices::checkPhone);
		front.register("sendPhoneCode", PointsServices::sendPhoneCode);
		front.register("addUnionPointAcc", PointsServices::addUnionPointAcc);
	}

	/**
	 * queryUnionPoints：isBind "001" 为会员已绑定的积分账户（平台积分在前），"000" 为会员尚未绑定的商户（无可绑定商户时
	 * 0001）；按 phoneNo（或 memberNo）找会员，找不到时 0003。
	 */
	static JSONObject queryUnionPoints(BankFront front, JSONObject req) throws Exception {
		String name = "unionPointRspMsg";
		JSONObject member = PayServices.member(front, req.optString("phoneNo"), req.optString("memberNo"));
		if (member == null) {
			return BankFront.reply(name, BankFront.rsp("0003", "会员不存在，请重新发起支付！"));
		}
		JSONArray list = new JSONArray();
		if ("000".equals(req.optString("isBind"))) {
			JSONArray merchants = front.data.getJSONArray("pointsMerchants");
			for (int i = 0; i < merchants.length(); i++) {
				JSONObject merchant = merchants.getJSONObject(i);
				if (!merchant.optBoolean("platform") && account(member, merchant.getString("custId")) == null) {
					list.put(item(merchant, customerPoints(merchant, member)));
				}
			}
			if (list.length() == 0) {
				return BankFront.reply(name, BankFront.rsp("0001", "暂无可绑定的积分商户"));
			}
		} else {
			JSONArray accounts = accounts(member);
			for (int pass = 0; pass < 2; pass++) {
				for (int i = 0; i < accounts.length(); i++) {
					JSONObject merchant = merchant(front, accounts.getJSONObject(i).getString("custId"));
					if (merchant.optBoolean("platform") == (pass == 0)) {
						list.put(item(merchant, accounts.getJSONObject(i).getString("balance"))
								.put("consumeValue", accounts.getJSONObject(i).getString("consumeValue")));
					}
				}
			}
		}
		return BankFront.reply(name, BankFront.rsp("0000", "查询成功").put("unionpoints", list));
	}

	/** queryTgCustList：会员可兑换成百合积分的积分账户（商户带 scale），附兑换比例与最小、最大兑换积分 */
	static JSONObject queryTgCustList(BankFront front, JSONObject req) throws Exception {
		String name = "unionPointRspMsg";
		JSONObject member = PayServices.memberByNo(front, req.optInt("memberNo"));
		if (member == null) {
			return BankFront.reply(name, BankFront.rsp("0003", "会员不存在，请重新发起支付！"));
		}
		JSONArray list = new JSONArray();
		JSONArray accounts = accounts(member);
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject merchant = merchant(front, accounts.getJSONObject(i).getString("custId"));
			if (merchant.has("scale")) {
				list.put(item(merchant, accounts.getJSONObject(i).getString("balance"))
						.put("exchangeFalg", "1").put("scale", merchant.getString("scale"))
						.put("minPoint", merchant.getString("minPoint")).put("maxPoint", merchant.getString("maxPoint")));
			}
		}
		return BankFront.reply(name, BankFront.rsp("0000", "查询成功").put("tgcustlist", list));
	}

	/**
	 * pointCharge：把会员在商户 uncustId 的 pointsAmount 积分按 scale 兑成百合积分（不足 1 分的舍去）记入平台积分账户
	 * （没有时开立）。积分须为正整数、scale 分子的倍数、不小于 minPoint、不超过余额；超过 maxPoint 时 1201（须人工审核，
	 * 不兑换）。
	 */
	static JSONObject pointCharge(BankFront front, JSONObject req) throws Exception {
		String name = "unionPointRspMsg";
		JSONObject member = PayServices.memberByNo(front, req.optInt("memberNo"));
		if (member == null) {
			return BankFront.reply(name, BankFront.rsp("0003", "会员不存在，请重新发起支付！"));
		}
		JSONObject source = account(member, req.optString("uncustId"));
		JSONObject merchant = source == null ? null : merchant(front, source.getString("custId"));
		if (merchant == null || !merchant.has("scale")) {
			return BankFront.reply(name, BankFront.rsp("0004", "该积分账户不支持兑换"));
		}
		String[] scale = merchant.getString("scale").split(":");
		String amountText = req.optString("pointsAmount");
		if (!amountText.matches("[0-9]+") || new BigDecimal(amountText).signum() == 0) {
			return BankFront.reply(name, BankFront.rsp("0005", "兑换积分须为正整数"));
		}
		BigDecimal amount = new BigDecimal(amountText);
		BigDecimal balance = PayServices.money(source.getString("balance"));
		if (amount.remainder(new BigDecimal(scale[0])).signum() != 0) {
			return BankFront.reply(name, BankFront.rsp("0005", "兑换积分须为" + scale[0] + "的倍数"));
		}
		if (amount.compareTo(PayServices.money(merchant.getString("minPoint"))) < 0) {
			return BankFront.reply(name, BankFront.rsp("0005", "兑换积分小于最小兑换积分"));
		}
		if (amount.compareTo(balance) > 0) {
			return BankFront.reply(name, BankFront.rsp("01102", "积分余额不足"));
		}
		if (amount.compareTo(PayServices.money(merchant.getString("maxPoint"))) > 0) {
			return BankFront.reply(name, BankFront.rsp("1201", "兑换积分超过单笔上限，须人工审核"));
		}
		JSONObject platform = null;
		JSONArray merchants = front.data.getJSONArray("pointsMerchants");
		for (int i = 0; platform == null && i < merchants.length(); i++) {
			if (merchants.getJSONObject(i).optBoolean("platform")) {
				platform = merchants.getJSONObject(i);
			}
		}
		JSONObject target = account(member, platform.getString("custId"));
		if (target == null) {
			target = open(member, platform, "0");
		}
		BigDecimal gained = amount.multiply(new BigDecimal(scale[1])).divideToIntegralValue(new BigDecimal(scale[0]));
		source.put("balance", PayServices.points(balance.subtract(amount)));
		target.put("balance", PayServices.points(PayServices.money(target.getString("balance")).add(gained)));
		BankFront.log("pointCharge: member " + member.get("memberNo") + " " + amount + " of " + merchant.get("custId")
				+ " -> " + gained + " of " + platform.get("custId"));
		return BankFront.reply(name, BankFront.rsp("0000", "兑换成功"));
	}

	/** checkPhone：手机号所属运营商 result（01 移动、02 联通、03 电信、00 未知）；手机号为空时 0002 */
	static JSONObject checkPhone(BankFront front, JSONObject req) throws Exception {
		String phoneNo = req.optString("phoneNo");
		if (phoneNo.isEmpty()) {
			return BankFront.reply("checkPhoneRspMsg", BankFront.rsp("0002", "账号未绑定手机号"));
		}
		String result = "00";
		for (Map.Entry<String, List<String>> carrier : CARRIERS.entrySet()) {
			if (phoneNo.length() == 11 && carrier.getValue().contains(phoneNo.substring(0, 3))) {
				result = carrier.getKey();
			}
		}
		return BankFront.reply("checkPhoneRspMsg", BankFront.rsp("0000", "查询成功").put("result", result));
	}

	/**
	 * sendPhoneCode：向会员的手机号发绑定积分账户的验证码（按手机号保存）。手机号须是会员的，带姓名、证件号时须与会员相符；
	 * 商户不可绑定 0004，已绑定 7001。
	 */
	static JSONObject sendPhoneCode(BankFront front, JSONObject req) throws Exception {
		JSONObject refused = bindRefusal(front, req);
		if (refused != null) {
			return BankFront.reply("unionPointRspMsg", refused);
		}
		JSONObject member = PayServices.memberByNo(front, req.optInt("memberNo"));
		for (String key : new String[] {"memberName", "idNo"}) {
			if (!req.optString(key).isEmpty() && !req.optString(key).equals(member.optString(key))) {
				return BankFront.reply("unionPointRspMsg", BankFront.rsp("0005", "姓名或证件号与会员信息不符"));
			}
		}
		String phoneNo = member.getString("phoneNo");
		front.sendSms(phoneNo);
		return BankFront.reply("unionPointRspMsg",
				BankFront.rsp("0000", "短信验证码已发送至" + PayServices.maskPhone(phoneNo)));
	}

	/** addUnionPointAcc：核对验证码后为会员开立该商户的积分账户，余额为该手机号在商户的积分；已绑定 7001 */
	static JSONObject addUnionPointAcc(BankFront front, JSONObject req) throws Exception {
		JSONObject refused = bindRefusal(front, req);
		if (refused != null) {
			return BankFront.reply("unionPointRspMsg", refused);
		}
		JSONObject member = PayServices.memberByNo(front, req.optInt("memberNo"));
		String phoneNo = member.getString("phoneNo");
		String code = front.smsCodes.get(phoneNo);
		if (code == null) {
			return BankFront.reply("unionPointRspMsg", BankFront.rsp("0011", "短信验证码已失效，请重新获取！"));
		}
		if (!code.equals(req.optString("msgCode"))) {
			return BankFront.reply("unionPointRspMsg", BankFront.rsp("0010", "短信验证码错误，请重新输入！"));
		}
		front.smsCodes.remove(phoneNo);
		JSONObject merchant = merchant(front, req.optString("uncustId"));
		open(member, merchant, customerPoints(merchant, member));
		BankFront.log("addUnionPointAcc: member " + member.get("memberNo") + " bound " + merchant.get("custId"));
		return BankFront.reply("unionPointRspMsg", BankFront.rsp("0000", "绑定成功"));
	}

	/** 绑定的前提：会员存在（0003）、手机号是会员的（0006）、商户可绑定（0004）、尚未绑定（7001）；都满足时为 null */
	static JSONObject bindRefusal(BankFront front, JSONObject req) throws Exception {
		JSONObject member = PayServices.memberByNo(front, req.optInt("memberNo"));
		if (member == null) {
			return BankFront.rsp("0003", "会员不存在，请重新发起支付！");
		}
		if (!member.optString("phoneNo").equals(req.optString("phoneNo"))) {
			return BankFront.rsp("0006", "手机号与会员信息不符");
		}
		JSONObject merchant = merchant(front, req.optString("uncustId"));
		if (merchant == null || merchant.optBoolean("platform")) {
			return BankFront.rsp("0004", "该商户不支持绑定积分账户");
		}
		if (account(member, merchant.getString("custId")) != null) {
			return BankFront.rsp("7001", "积分账户已绑定");
		}
		return null;
	}

	/** 列表项：商户的各字段加余额 */
	static JSONObject item(JSONObject merchant, String balance) throws Exception {
		JSONObject item = new JSONObject();
		for (String key : new String[] {"custName", "feesrate", "custId", "custNo", "logo", "custType", "consumeValue",
				"pointsType", "simpleName"}) {
			item.put(key, merchant.getString(key));
		}
		return item.put("balance", balance);
	}

	static JSONObject merchant(BankFront front, String custId) throws Exception {
		JSONArray merchants = front.data.getJSONArray("pointsMerchants");
		for (int i = 0; i < merchants.length(); i++) {
			if (merchants.getJSONObject(i).getString("custId").equals(custId)) {
				return merchants.getJSONObject(i);
			}
		}
		return null;
	}

	/** 会员的积分账户列表（没有时建一个） */
	static JSONArray accounts(JSONObject member) throws Exception {
		if (!member.has("pointAccounts")) {
			member.put("pointAccounts", new JSONArray());
		}
		return member.getJSONArray("pointAccounts");
	}

	static JSONObject account(JSONObject member, String custId) throws Exception {
		JSONArray accounts = accounts(member);
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("custId").equals(custId)) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}

	/** 开立积分账户（consumeValue 取自商户） */
	static JSONObject open(JSONObject member, JSONObject merchant, String balance) throws Exception {
		JSONObject account = new JSONObject().put("custId", merchant.getString("custId")).put("balance", balance)
				.put("consumeValue", merchant.getString("consumeValue"));
		accounts(member).put(account);
		return account;
	}

	/** 会员手机号在该商户的积分（customerPoints），没有时为 0 */
	static String customerPoints(JSONObject merchant, JSONObject member) throws Exception {
		JSONObject points = merchant.optJSONObject("customerPoints");
		return points == null ? "0" : points.optString(member.optString("phoneNo"), "0");
	}

	/** GET /logo/<custId>.png：一张按 custId 着色的 48×48 纯色 PNG */
	static void logo(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String id = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Color color = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
			for (int x = 0; x < 48; x++) {
				for (int y = 0; y < 48; y++) {
					image.setRGB(x, y, color.getRGB());
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.size());
			try (OutputStream os = ex.getResponseBody()) {
				png.writeTo(os);
			}
		} catch (Exception e) {
			BankFront.log("logo failed: " + e);
		} finally {
			ex.close();
		}
	}
}
