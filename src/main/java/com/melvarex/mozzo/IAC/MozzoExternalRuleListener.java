package com.melvarex.mozzo.IAC;

/**
 * Implemented by the host app: receives the value of an EXTERNAL_RULE rule.
 */
public interface MozzoExternalRuleListener {

	/**
	 * Receives the rule's text unchanged. The reader activity shows it in a toast.
	 */
	public void evaluateRule(String rule);
}
