/*
 * A product entity parsed from JSON. It holds unit and base fees, counts, an optional suit value
 * and an original string. getSingleFee combines these fields to price a given page count.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务实体
 */
public class Subject extends BasicEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String keyId;
	private String name;
	private int fee; // 单价，分
	private int postFee;
	private int baseFee;
	private int baseCount;
	private Integer suit;
	private int correctCount; // 矫正页数
	private String original;

	@Override
	protected void setJson(JSONObject json) throws NullPointerException,
			JSONException {
		// Parent parsing runs first. suit is the only field checked with isNull, so it stays null
		// when absent. The others are read unconditionally.
		super.setJson(json);
		setKeyId(getString("keyId"));
		setName(getString("name"));
		setFee(getInt("fee"));
		setPostFee(getInt("postFee"));
		setBaseFee(getInt("baseFee"));
		setBaseCount(getInt("baseCount"));
		setCorrectCount(getInt("correctCount"));
		if (!json.isNull("suit")) {
			this.suit = json.getInt("suit");
		}
		original = getString("original");
	}

	public Integer getSuit() {
        return suit;
    }

    public void setSuit(Integer suit) {
        this.suit = suit;
    }

    public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFee() {
		return fee;
	}

	public void setFee(int fee) {
		this.fee = fee;
	}

	public int getPostFee() {
		return postFee;
	}

	public void setPostFee(int postFee) {
		this.postFee = postFee;
	}

	public int getBaseFee() {
		return baseFee;
	}

	public void setBaseFee(int baseFee) {
		this.baseFee = baseFee;
	}

	public int getBaseCount() {
		return baseCount;
	}

	public void setBaseCount(int baseCount) {
		this.baseCount = baseCount;
	}

	public int getCorrectCount() {
		return correctCount;
	}

	public void setCorrectCount(int correctCount) {
		this.correctCount = correctCount;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	/**
	 * Pages beyond baseCount, after adding correctCount, are charged at fee each on top of
	 * baseFee. With baseCount 20, correctCount 2 and pageCount 24, there are 6 extra pages, so the
	 * result is baseFee + 6*fee. With pageCount 10 the need is -8, so only baseFee is charged; a
	 * need of exactly 0 also gives baseFee.
	 */
	public int getSingleFee(int pageCount) {
		int needPageCount = correctCount + pageCount - baseCount;
		return needPageCount < 0 ? baseFee : baseFee + fee * (needPageCount);
	}
}
