package com.telrodor.waimai.staff.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.model.OrderInfos;
import com.telrodor.waimai.staff.model.ShopInfos;
import com.telrodor.waimai.staff.untils.Utils;

/**
 * Route of a delivery order, shown as its two legs without a map: the courier to the shop, and
 * the shop to the customer, each with its addresses and straight-line distance. The order comes
 * as "order" (OrderInfos, from the order details) or "data" (Data, from the order lists).
 */
public class MapRoadActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    protected LinearLayout mPickupLl;
    protected TextView mPickupLeg;
    protected TextView mPickupAddress;
    protected TextView mPickupDistance;
    protected TextView mCustomerLeg;
    protected TextView mCustomerAddress;
    protected TextView mCustomerDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_road);
        initView();
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title_name);
        mTitle.setText(R.string.路线);
        mPickupLl = (LinearLayout) findViewById(R.id.ll_pickup_leg);
        mPickupLeg = (TextView) findViewById(R.id.tv_pickup_leg);
        mPickupAddress = (TextView) findViewById(R.id.tv_pickup_address);
        mPickupDistance = (TextView) findViewById(R.id.tv_pickup_distance);
        mCustomerLeg = (TextView) findViewById(R.id.tv_customer_leg);
        mCustomerAddress = (TextView) findViewById(R.id.tv_customer_address);
        mCustomerDistance = (TextView) findViewById(R.id.tv_customer_distance);
        showRoute();
    }

    /**
     * Fills the legs from the order in the extras.
     */
    protected void showRoute() {
        ShopInfos shop = null;
        String lat = null;
        String lng = null;
        String addr = null;
        OrderInfos order = (OrderInfos) getIntent().getSerializableExtra("order");
        Data data = (Data) getIntent().getSerializableExtra("data");
        if (order != null) {
            shop = order.shop;
            lat = order.lat;
            lng = order.lng;
            addr = order.addr;
        } else if (data != null) {
            shop = data.shop;
            lat = data.lat;
            lng = data.lng;
            addr = data.addr;
        }
        if (shop == null) {
            shop = new ShopInfos();
        }

        //我的位置 → 商家
        mPickupLeg.setText(leg(R.string.我的位置, R.string.取货点));
        mPickupAddress.setText(join(shop.title, shop.addr, "\n"));
        mPickupDistance.setText(distance(String.valueOf(Global.latitude), String.valueOf(Global.longitude),
                shop.lat, shop.lng));

        //商家 → 客户
        mCustomerLeg.setText(leg(R.string.取货点, R.string.收货点));
        mCustomerAddress.setText(join(null, addr, "\n"));
        mCustomerDistance.setText(distance(shop.lat, shop.lng, lat, lng));
    }

    /** Label of a leg, e.g. "我的位置 → 取货点". */
    protected String leg(int from, int to) {
        return getString(from) + " → " + getString(to);
    }

    /** The non-empty ones of first and second, joined by separator. */
    protected String join(String first, String second, String separator) {
        String text = Utils.isEmpty(first) ? "" : first;
        if (!Utils.isEmpty(second)) {
            text = text.length() > 0 ? text + separator + second : second;
        }
        return text;
    }

    /**
     * Distance text of one leg, e.g. "路程：1.2km". Empty when a coordinate is missing or not
     * numeric.
     */
    protected String distance(String lat1, String lng1, String lat2, String lng2) {
        try {
            String d = Utils.getShortDistance(Double.parseDouble(lat1), Double.parseDouble(lng1),
                    Double.parseDouble(lat2), Double.parseDouble(lng2));
            return getString(R.string.路程) + d + "km";
        } catch (NumberFormatException e) {
            return "";
        } catch (NullPointerException e) {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }
}
