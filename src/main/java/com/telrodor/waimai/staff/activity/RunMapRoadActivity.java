package com.telrodor.waimai.staff.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.model.Data;
import com.telrodor.waimai.staff.model.DataInfos;
import com.telrodor.waimai.staff.model.Global;
import com.telrodor.waimai.staff.untils.Utils;

/**
 * Route of an errand, shown as its legs without a map: the courier to the pickup address, and the
 * pickup to the delivery address, each with its addresses and straight-line distance. A buy
 * errand without a pickup address has only the courier to delivery leg. The errand comes as
 * "dataInfos" (DataInfos, from the errand details) or "data" (Data, from the errand lists).
 */
public class RunMapRoadActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private LinearLayout mPickupLl;
    private TextView mPickupLeg;
    private TextView mPickupAddress;
    private TextView mPickupDistance;
    private TextView mCustomerLeg;
    private TextView mCustomerAddress;
    private TextView mCustomerDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_map_road);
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

        String oAddr = null;
        String oHouse = null;
        String oLat = null;
        String oLng = null;
        String addr = null;
        String house = null;
        String lat = null;
        String lng = null;
        DataInfos dataInfos = (DataInfos) getIntent().getSerializableExtra("dataInfos");
        Data data = (Data) getIntent().getSerializableExtra("data");
        if (dataInfos != null) {
            oAddr = dataInfos.o_addr;
            oHouse = dataInfos.o_house;
            oLat = dataInfos.o_lat;
            oLng = dataInfos.o_lng;
            addr = dataInfos.addr;
            house = dataInfos.house;
            lat = dataInfos.lat;
            lng = dataInfos.lng;
        } else if (data != null) {
            oAddr = data.o_addr;
            oHouse = data.o_house;
            oLat = data.o_lat;
            oLng = data.o_lng;
            addr = data.addr;
            house = data.house;
            lat = data.lat;
            lng = data.lng;
        }
        String myLat = String.valueOf(Global.latitude);
        String myLng = String.valueOf(Global.longitude);

        mCustomerAddress.setText(join(addr, house));
        if (Utils.isEmpty(oAddr)) {
            //没有取货地址（购买）时只有 我的位置 → 收货点
            mPickupLl.setVisibility(View.GONE);
            mCustomerLeg.setText(getString(R.string.我的位置) + " → " + getString(R.string.收货点));
            mCustomerDistance.setText(distance(myLat, myLng, lat, lng));
        } else {
            //我的位置 → 取货点
            mPickupLl.setVisibility(View.VISIBLE);
            mPickupLeg.setText(getString(R.string.我的位置) + " → " + getString(R.string.取货点));
            mPickupAddress.setText(join(oAddr, oHouse));
            mPickupDistance.setText(distance(myLat, myLng, oLat, oLng));
            //取货点 → 收货点
            mCustomerLeg.setText(getString(R.string.取货点) + " → " + getString(R.string.收货点));
            mCustomerDistance.setText(distance(oLat, oLng, lat, lng));
        }
    }

    private String join(String addr, String house) {
        String text = Utils.isEmpty(addr) ? "" : addr;
        if (!Utils.isEmpty(house)) {
            text = text.length() > 0 ? text + " " + house : house;
        }
        return text;
    }

    /**
     * Distance text of one leg, e.g. "路程：1.2km". Empty when a coordinate is missing or not
     * numeric.
     */
    private String distance(String lat1, String lng1, String lat2, String lng2) {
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
