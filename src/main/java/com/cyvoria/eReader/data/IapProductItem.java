/*
 * Holds one product entry as public string fields, with its price kept as text beside a currency
 * code.
 */
package com.cyvoria.eReader.data;

public class IapProductItem {
    public String id;
    public String iap_item_id;
    public String name;
    public String type;
    public String price;
    public String subtitle;
    public String currency_code;
}
