/*
 * Reply carrying a text result code and a data block with two lists. The charges list holds
 * products, each with item and package ids, name, subtitle, price, type and currency code. The
 * packages list holds entries known only by id. Only the charge list, and a charge's price, type
 * and currency code, can be overwritten after parsing; every other value has just a getter.
 */
package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerIapInfo {

	private String resultCode;
	private IapInfoData data;

	public String getResultCode() {
		return resultCode;
	}

	public IapInfoData getData() {
		return data;
	}

	public static class IapInfoData {

		private List<IapCharge> charges;
		private List<IapPackage> packages;

		public List<IapCharge> getCharges() {
			return charges;
		}

		/**
		 * The only setter on the data block, so the charge list can be replaced while packages
		 * stay as received.
		 */
		public void setCharges(List<IapCharge> charges) {
			this.charges = charges;
		}

		public List<IapPackage> getPackages() {
			return packages;
		}

		/** One product on sale; charges sort by id. */
		public static class IapCharge implements Comparable<IapCharge> {

			private String id;
			private String iap_item_id;
			private String name;
			private String subtitle;
			private String pkg_id;
			private String iap_pkg_id;
			private String price;
			private String type;
			private String currency_code;

			public String getId() {
				return id;
			}

			public String getIap_item_id() {
				return iap_item_id;
			}

			public String getName() {
				return name;
			}

			public String getSubtitle() {
				return subtitle;
			}

			public String getPkg_id() {
				return pkg_id;
			}

			public String getIap_pkg_id() {
				return iap_pkg_id;
			}

			public String getPrice() {
				return price;
			}

			public void setPrice(String price) {
				this.price = price;
			}

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}

			public String getCurrency_code() {
				return currency_code;
			}

			public void setCurrency_code(String currency_code) {
				this.currency_code = currency_code;
			}

			@Override
			public int compareTo(IapCharge another) {
				// Compares ids as text, so "10" sorts before "9"; both charges need a non-null id,
				// or String.compareTo throws NullPointerException.
				return id.compareTo(another.id);
			}
		}

		public static class IapPackage {

			private String id;

			public String getId() {
				return id;
			}
		}
	}
}
