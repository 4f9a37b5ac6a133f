// Stand-in for the vendor chat SDK's photo preview screen (com.meiqia.meiqiasdk.activity.MQPhotoPreviewActivity); the SDK can't be had.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.meiqia.client.R;

import java.io.File;

/**
 * Shows one image (a web URL or a file:// one) on the whole screen; a tap closes it.
 */
public class MQPhotoPreviewActivity extends Activity {
    private static final String EXTRA_PHOTO_URL = "EXTRA_PHOTO_URL";

    /**
     * @param saveImageDir folder to save the image in; this preview saves nothing, so it goes unused
     */
    public static Intent newIntent(Context context, File saveImageDir, String photoUrl) {
        Intent intent = new Intent(context, MQPhotoPreviewActivity.class);
        intent.putExtra(EXTRA_PHOTO_URL, photoUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView photoIv = new ImageView(this);
        photoIv.setBackgroundColor(Color.BLACK);
        photoIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoIv.setContentDescription("图片预览");
        photoIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(photoIv);
        Glide.with(this).load(getIntent().getStringExtra(EXTRA_PHOTO_URL))
                .placeholder(R.drawable.mq_ic_holder_dark)
                .into(photoIv);
    }
}
