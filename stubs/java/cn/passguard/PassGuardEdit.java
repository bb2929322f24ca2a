// Stand-in for the password control SDK class cn.passguard.PassGuardEdit: an EditText that keeps
// what its callers set (cipher key, max length, input and match rules) and encrypts the typed text:
// getAESCiphertext() = Base64 (NO_WRAP) of AES/ECB/PKCS5Padding(text UTF-8), key = cipher key UTF-8
// bytes zero-padded/cut to 16. It uses the system keyboard as a password field, not its own keyboard.
package cn.passguard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.EditText;

/**
 * Holds the SDK settings in fields, but only the max length, input regex, match regex, password
 * input type and cipher key change what this stub does; the license, encrypt, button press,
 * reorder and watch-outside values are stored and never read. setMaxLength and setInputRegex each
 * remove their own earlier filter and keep any others, so calling either again replaces its rule
 * rather than adding a second one.
 */
public class PassGuardEdit extends EditText {

	/** 乱序方式：切换视图时乱序 */
	public static final int KEY_CHAOS_SWITCH_VIEW = 1;

	private static String license;

	private boolean encrypt;
	private String cipherKey = "";
	private boolean buttonPress;
	private int reorder;
	private boolean watchOutside;
	private Pattern matchPattern;

	public PassGuardEdit(Context context) {
		super(context);
	}

	public PassGuardEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 控件 license（不校验） */
	public static void setLicense(String lic) {
		license = lic;
	}

	/** 是否加密（getAESCiphertext 总是加密） */
	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/** 加密因子；null 按空串处理 */
	public void setCipherKey(String key) {
		cipherKey = key == null ? "" : key;
	}

	/** 最大输入长度 */
	public void setMaxLength(int max) {
		List<InputFilter> list = new ArrayList<InputFilter>();
		for (InputFilter f : getFilters()) {
			if (!(f instanceof InputFilter.LengthFilter)) {
				list.add(f);
			}
		}
		list.add(new InputFilter.LengthFilter(max));
		setFilters(list.toArray(new InputFilter[0]));
	}

	/** 按键效果（无自带键盘，仅记录） */
	public void setButtonPress(boolean press) {
		buttonPress = press;
	}

	/** 键盘乱序方式（无自带键盘，仅记录） */
	public void setReorder(int type) {
		reorder = type;
	}

	/** 启用密码键盘：这里用系统键盘，输入按密码显示 */
	public void initPassGuardKeyBoard() {
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	/** 点击外部收起键盘（仅记录） */
	public void setWatchOutside(boolean watch) {
		watchOutside = watch;
	}

	/** 内容过滤：每个输入字符须匹配 regex，否则丢弃 */
	public void setInputRegex(String regex) {
		List<InputFilter> list = new ArrayList<InputFilter>();
		for (InputFilter f : getFilters()) {
			if (!(f instanceof RegexFilter)) {
				list.add(f);
			}
		}
		if (regex != null) {
			list.add(new RegexFilter(Pattern.compile(regex)));
		}
		setFilters(list.toArray(new InputFilter[0]));
	}

	/** 整体匹配规则，checkMatch 使用 */
	public void setMatchRegex(String regex) {
		matchPattern = regex == null ? null : Pattern.compile(regex);
	}

	/** 输入内容是否符合 setMatchRegex 的规则；未设规则时为 true */
	public boolean checkMatch() {
		return matchPattern == null || matchPattern.matcher(typed()).matches();
	}

	/** 已输入长度 */
	public int getLength() {
		return typed().length();
	}

	/** 清空输入 */
	public void clear() {
		setText("");
	}

	/** AES/ECB/PKCS5Padding(输入内容)，Base64 NO_WRAP */
	public String getAESCiphertext() {
		byte[] key = new byte[16];
		byte[] k = cipherKey.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(k, 0, key, 0, Math.min(k.length, 16));
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] out = cipher.doFinal(typed().getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("AES encryption failed", e);
		}
	}

	private String typed() {
		CharSequence text = getText();
		return text == null ? "" : text.toString();
	}

	/** 逐字符过滤 */
	private static class RegexFilter implements InputFilter {

		private final Pattern pattern;

		RegexFilter(Pattern pattern) {
			this.pattern = pattern;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = new StringBuilder();
			boolean dropped = false;
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (pattern.matcher(String.valueOf(c)).matches()) {
					kept.append(c);
				} else {
					dropped = true;
				}
			}
			return dropped ? kept.toString() : null;
		}
	}
}
