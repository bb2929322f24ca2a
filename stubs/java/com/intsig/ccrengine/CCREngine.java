// Stand-in for the card OCR SDK class com.intsig.ccrengine.CCREngine: only the nested result type
// that callers read from the extra "EXTRA_KEY_RESULT" (getCardNumber()).
package com.intsig.ccrengine;

import java.io.Serializable;

public class CCREngine {

	public static class ResultData implements Serializable {

		private static final long serialVersionUID = 1L;

		private String cardNumber;

		public String getCardNumber() {
			return cardNumber;
		}
	}
}
