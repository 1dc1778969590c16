package com.talverio.bean;

/**
 * Four on/off settings. A new instance has every one false, since no field has an initial value.
 */
public class JsonCorrectSettings {
	
	private boolean autoSwitch;
	private boolean scoreInc;
	private boolean scoreTop;
	private boolean questionMode;


	/**
	 * @param autoSwitch the autoSwitch to set
	 */
	public void setAutoSwitch(boolean autoSwitch) {
		this.autoSwitch = autoSwitch;
	}

	/**
	 * @return the autoSwitch
	 */
	public boolean getAutoSwitch() {
		return autoSwitch;
	}

	/**
	 * @param scoreInc the scoreInc to set
	 */
	public void setScoreInc(boolean scoreInc) {
		this.scoreInc = scoreInc;
	}

	/**
	 * @return the scoreInc
	 */
	public boolean getScoreInc() {
		return scoreInc;
	}

	/**
	 * @param scoreTop the scoreTop to set
	 */
	public void setScoreTop(boolean scoreTop) {
		this.scoreTop = scoreTop;
	}

	/**
	 * @return the scoreTop
	 */
	public boolean getScoreTop() {
		return scoreTop;
	}

	/**
	 * @param questionMode the questionMode to set
	 */
	public void setQuestionMode(boolean questionMode) {
		this.questionMode = questionMode;
	}

	/**
	 * @return the questionMode
	 */
	public boolean getQuestionMode() {
		return questionMode;
	}


	
}
