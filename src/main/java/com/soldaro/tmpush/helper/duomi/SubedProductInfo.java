package com.soldaro.tmpush.helper.duomi;

/**
 * A free-traffic product and its subscription status for this phone.
 */
public class SubedProductInfo {

	public enum SubStatusEnum {
		SUBED("1"), UNSUBED("2");

		private final String status;

		private SubStatusEnum(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}
	}

	private String productId;
	private String productName;
	private int userCountLimit;
	private String status;
	private String subTime;
	private String unSubTime;

	public SubedProductInfo(String productId, String productName, int userCountLimit) {
		this.productId = productId;
		this.productName = productName;
		this.userCountLimit = userCountLimit;
	}

	/**
	 * The status as an enum; null when never subscribed or unknown.
	 */
	public SubStatusEnum getSubStatusEnum() {
		for (SubStatusEnum e : SubStatusEnum.values()) {
			if (e.getStatus().equals(status)) {
				return e;
			}
		}
		return null;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public int getUserCountLimit() {
		return userCountLimit;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSubTime() {
		return subTime;
	}

	public void setSubTime(String subTime) {
		this.subTime = subTime;
	}

	public String getUnSubTime() {
		return unSubTime;
	}

	public void setUnSubTime(String unSubTime) {
		this.unSubTime = unSubTime;
	}
}
