package com.telrodor.waimai.staff.activity;

import android.view.View;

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
public class RunMapRoadActivity extends MapRoadActivity {

    /**
     * Fills the legs from the errand in the extras.
     */
    @Override
    protected void showRoute() {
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

        mCustomerAddress.setText(join(addr, house, " "));
        if (Utils.isEmpty(oAddr)) {
            //没有取货地址（购买）时只有 我的位置 → 收货点
            mPickupLl.setVisibility(View.GONE);
            mCustomerLeg.setText(leg(R.string.我的位置, R.string.收货点));
            mCustomerDistance.setText(distance(myLat, myLng, lat, lng));
        } else {
            //我的位置 → 取货点
            mPickupLl.setVisibility(View.VISIBLE);
            mPickupLeg.setText(leg(R.string.我的位置, R.string.取货点));
            mPickupAddress.setText(join(oAddr, oHouse, " "));
            mPickupDistance.setText(distance(myLat, myLng, oLat, oLng));
            //取货点 → 收货点
            mCustomerLeg.setText(leg(R.string.取货点, R.string.收货点));
            mCustomerDistance.setText(distance(oLat, oLng, lat, lng));
        }
    }
}
