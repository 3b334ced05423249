/*
 * Shows one image full screen, loaded from the attachments base URL followed by the "photo" string
 * extra of the starting intent. Tapping the image or pressing back closes the screen with the
 * out1/out2 exit animation.
 */
package com.telrodor.waimai.staff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telrodor.waimai.staff.BaseActivity;
import com.telrodor.waimai.staff.R;
import com.telrodor.waimai.staff.untils.Utils;

public class PhotoViewActivity extends BaseActivity{

    private ImageView mPhotoIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_photoview);
        initView();
    }

    private void initView() {
        Intent i = getIntent();
        mPhotoIv = (ImageView)findViewById(R.id.iv_photo);
        Utils.displayImage("http://www.staff-host.example/attachs/"+i.getStringExtra("photo"), mPhotoIv);
        mPhotoIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewActivity.this.finish();
                // Called right after finish so that this pair of animations replaces the default
                // exit transition.
                PhotoViewActivity.this.overridePendingTransition(R.anim.out1,R.anim.out2);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same exit animation for the back key, applied after super.onBackPressed finishes the
        // activity.
        PhotoViewActivity.this.overridePendingTransition(R.anim.out1,R.anim.out2);
    }
}
