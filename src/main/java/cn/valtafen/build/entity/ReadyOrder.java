/*
 * Order-confirmation data parsed from one JSON object. It holds the easy-buy info, the product
 * subject, delivery addresses, subject discounts, the subject list, score figures and optional
 * promotions. setJson builds each nested entity only when its key is present and non-null, so
 * missing ones stay null. The first delivery becomes the default. getDefaultPostFee turns that
 * delivery's post fee from cents into a float by dividing by 100, and the deprecated total and
 * curScore price helpers use it.
 */
package cn.valtafen.build.entity;

import cn.valtafen.entity.basic.BasicEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下单前，查询修改，确认订单实体
 */
public class ReadyOrder extends BasicEntity {
	private static final long serialVersionUID = 1L;
	private EasyBuy easyBuy;
	private Delivery defaultDelivery;
	private ArrayList<Delivery> deliveries;
	private int userScore; // 用户可应用的最大积分数
	private int exchangeRate; // 积分兑换率
	private int unlimitScore; // 未付款订单中的积分数
	private Subject subject;
	private String fpdId;
	private Subjects subjects;
	// 可用的优惠活动（业务）
	private ArrayList<SubjectDiscount> subjectDiscounts;
	// 未付款时首张免费的业务
	private FirstFreeSubject firstFreeSubject;
	private Gift gift;
	private FreeShipping freeShipping;

	@Override
	protected void setJson(JSONObject json) throws NullPointerException, JSONException {
		// The parent's setJson runs first. The getString, getInt and getJSONArray calls below go
		// through inherited accessors rather than reading json directly.
		super.setJson(json);
		// 随便PS信息
		if (!json.isNull("easyBuy")) {
			easyBuy = new EasyBuy();
			easyBuy.setJson(json.getString("easyBuy"));
		}

		if (!json.isNull("subject")) {
			subject = new Subject();
			subject.setJson(getString("subject"));
		}
		// 收获地址
		JSONArray array;
		int i;
		if (!json.isNull("deliveries")) {
			array = getJSONArray("deliveries");
			deliveries = new ArrayList<Delivery>();
			for (i = 0; i < array.length(); i++) {
				Delivery delivery = new Delivery();
				delivery.setJson(array.getString(i));
				deliveries.add(delivery);
				// Only index 0 becomes the default, so an empty array leaves defaultDelivery as it
				// was.
				if (i == 0) {
					defaultDelivery = delivery;
				}
			}
		}
		if (!json.isNull("subjectDiscounts")) {
			array = getJSONArray("subjectDiscounts");
			subjectDiscounts = new ArrayList<SubjectDiscount>();
			for (i = 0; i < array.length(); i++) {
				SubjectDiscount discount = new SubjectDiscount();
				discount.setJson(array.getString(i));
				subjectDiscounts.add(discount);
			}
		}

		if (!json.isNull("subjects")) {
			JSONArray array1 = getJSONArray("subjects");
			subjects = new Subjects(array1);
		}

		// These four values are read without an isNull check, unlike the optional objects around
		// them.
		setUserScore(getInt("userScore"));
		setExchangeRate(getInt("exchangeRate"));
		setUnlimitScore(getInt("unlimitScore"));
		setFpdId(getString("fpdId"));
		if (!json.isNull("firstFreeSubject")) {
			firstFreeSubject = new FirstFreeSubject();
			firstFreeSubject.setJson(json.getString("firstFreeSubject"));
		}
		if (!json.isNull("freeShipping")) {
			freeShipping = new FreeShipping();
			freeShipping.setJson(json.getString("freeShipping"));
		}
		if (!json.isNull("gift")) {
			gift = new Gift();
			gift.setJson(json.getString("gift"));
		}
	}

	/**
	 * 根据张数计算总价
	 */
	@Deprecated
	public float total(int count) {
		// Turns the score into money by dividing by exchangeRate, then adds 0.9 hundredths before
		// truncating to two decimals. With userScore 10503 and exchangeRate 1000 this gives
		// 10.503, then (int)1051.2 = 1051, so 10.51.
		float canExchangeFee = (float) userScore / exchangeRate;
		canExchangeFee = (((int) (canExchangeFee * 100f + 0.9f)) / 100f);
		// count times the subject fee plus the default post fee. subject must be non-null here.
		float currentTotalFee = count * subject.getFee() + getDefaultPostFee();
		float totalFee;
		// When the score is worth more than the order, the total is clamped to 0 so it cannot go
		// negative.
		if (canExchangeFee > currentTotalFee) {
			totalFee = 0;
		} else {
			totalFee = currentTotalFee - canExchangeFee;
		}
		// Formatting to two decimals and parsing back rounds the result to hundredths.
		String totalFeeS = String.format("%(.2f", totalFee);
		return Float.parseFloat(totalFeeS);
	}

	@Deprecated
	public float curScore(int count) {
		// The score needed to cover the whole order at exchangeRate, capped at userScore. A total
		// of 12.5 at rate 100 asks for 1250, or for less when userScore is lower.
		float maxScore = (count * subject.getFee() + getDefaultPostFee())
				* exchangeRate;
		if (maxScore > userScore) {
			maxScore = userScore;
		}
		return maxScore;
	}

	public void setDefaultDelivery(Delivery defaultDelivery) {
		this.defaultDelivery = defaultDelivery;
	}

	/**
	 * Falls back lazily to the first delivery and caches it. After setDefaultDelivery(null), the
	 * next call refills the default from the list.
	 */
	public Delivery getDefaultDelivery() {
		if (defaultDelivery != null) {
			return defaultDelivery;
		}
		if (deliveries != null && !deliveries.isEmpty()) {
			defaultDelivery = deliveries.get(0);
		}
		return defaultDelivery;
	}

	public float getDefaultPostFee() {
		Delivery delivery = getDefaultDelivery();
		// postFee 800 gives 8.0. With no delivery available, the postage is 0.
		return delivery == null ? 0 : delivery.getPostFee() / 100f;
	}

	public ArrayList<Delivery> getDeliveries() {
		return deliveries;
	}

	public void setDeliveries(ArrayList<Delivery> deliveries) {
		this.deliveries = deliveries;
	}

	public EasyBuy getEasyBuy() {
		return easyBuy;
	}

	public void setEasyBuy(EasyBuy easyBuy) {
		this.easyBuy = easyBuy;
	}

	public int getUserScore() {
		return userScore;
	}

	public void setUserScore(int userScore) {
		this.userScore = userScore;
	}

	public int getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(int exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public int getUnlimitScore() {
		return unlimitScore;
	}

	public void setUnlimitScore(int unlimitScore) {
		this.unlimitScore = unlimitScore;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public String getFpdId() {
		return fpdId;
	}

	public void setFpdId(String fpdId) {
		this.fpdId = fpdId;
	}

	public Subjects getSubjects() {
		return subjects;
	}

	public void setSubjects(Subjects subjects) {
		this.subjects = subjects;
	}

	public ArrayList<SubjectDiscount> getSubjectDiscounts() {
		return subjectDiscounts;
	}

	public void setSubjectDiscounts(
			ArrayList<SubjectDiscount> subjectDiscounts) {
		this.subjectDiscounts = subjectDiscounts;
	}

	public FirstFreeSubject getFirstFreeSubject() {
		return firstFreeSubject;
	}

	public void setFirstFreeSubject(FirstFreeSubject firstFreeSubject) {
		this.firstFreeSubject = firstFreeSubject;
	}

	public Gift getGift() {
		return gift;
	}

	public void setGift(Gift gift) {
		this.gift = gift;
	}

	public FreeShipping getFreeShipping() {
		return freeShipping;
	}

	public void setFreeShipping(FreeShipping freeShipping) {
		this.freeShipping = freeShipping;
	}
}
