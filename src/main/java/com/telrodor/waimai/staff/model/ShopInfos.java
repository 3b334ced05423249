/*
 * Serializable shop summary nested in both DataInfos and OrderInfos; the coordinates and phone are
 * Strings.
 */
package com.telrodor.waimai.staff.model;

import java.io.Serializable;

public class ShopInfos implements Serializable {

    public String shop_id;
    public String title;
    public String logo;
    public String  phone;
    public String addr;
    public String lat;
    public String lng;

}
