/*
 * Serializable line item of an order giving the product, the quantity, its price and its packing
 * fee, all as Strings.
 */
package com.telrodor.waimai.staff.model;

import java.io.Serializable;

public class Product implements Serializable{

    public String product_id;
    public String package_price;
    public String pid;
    public String product_price;
    public String product_number;
    public String product_name;
    public String amount;
    public String order_id;

}
