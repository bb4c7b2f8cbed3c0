/*
 * Carries paging details as strings: the range of results shown, the total count, and three flags
 * for which navigation buttons to show. Fields are public, and the getters and setters only pass
 * values through, with no parsing or checks.
 */
package com.lanravik.smooshu;

import java.io.Serializable;

public class Paging implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The range bounds and the total are strings, so callers must parse them before doing any
	 * arithmetic.
	 */
	public String fromResult;
	public String toResult;
	public String totalNumberOfResults;
	
	/**
	 * Nothing here keeps the three button flags consistent with each other; each one is set on its
	 * own.
	 */
	public String showNextButtonOnly;
	public String showPreviousButtonOnly;
	public String showBothButtons;
	
	public String getFromResult() {
		return fromResult;
	}
	public void setFromResult(String fromResult) {
		this.fromResult = fromResult;
	}
	public String getToResult() {
		return toResult;
	}
	public void setToResult(String toResult) {
		this.toResult = toResult;
	}
	public String getTotalNumberOfResults() {
		return totalNumberOfResults;
	}
	public void setTotalNumberOfResults(String totalNumberOfResults) {
		this.totalNumberOfResults = totalNumberOfResults;
	}
	public String getShowNextButtonOnly() {
		return showNextButtonOnly;
	}
	public void setShowNextButtonOnly(String showNextButtonOnly) {
		this.showNextButtonOnly = showNextButtonOnly;
	}
	public String getShowPreviousButtonOnly() {
		return showPreviousButtonOnly;
	}
	public void setShowPreviousButtonOnly(String showPreviousButtonOnly) {
		this.showPreviousButtonOnly = showPreviousButtonOnly;
	}
	public String getShowBothButtons() {
		return showBothButtons;
	}
	public void setShowBothButtons(String showBothButtons) {
		this.showBothButtons = showBothButtons;
	}
	
	
}
