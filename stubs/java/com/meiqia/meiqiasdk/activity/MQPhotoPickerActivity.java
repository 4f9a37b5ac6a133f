// Stand-in for the vendor chat SDK's photo picker screen (com.meiqia.meiqiasdk.activity.MQPhotoPickerActivity); the SDK can't be had.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.meiqia.client.R;
import com.meiqia.meiqiasdk.util.MQUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the device's images (the media store, newest first) in a grid; a tap ticks or unticks
 * one, up to the maximum. The send button returns the ticked paths in tap order; back returns
 * nothing.
 */
public class MQPhotoPickerActivity extends Activity {
    private static final String EXTRA_MAX_CHOOSE_COUNT = "EXTRA_MAX_CHOOSE_COUNT";
    private static final String EXTRA_SELECTED_IMAGES = "EXTRA_SELECTED_IMAGES";
    private static final String EXTRA_TOP_RIGHT_BTN_TEXT = "EXTRA_TOP_RIGHT_BTN_TEXT";

    private int mMaxChooseCount;
    private String mTopRightBtnText;
    private ArrayList<String> mImages = new ArrayList<>();
    private ArrayList<String> mSelectedImages;
    private Button mSubmitBtn;
    private PhotoAdapter mPhotoAdapter;

    /**
     * @param imageDir          folder for photos taken by a camera; this picker takes none, so it goes unused
     * @param selectedImages    paths ticked when the picker opens, or null
     * @param topRightBtnText   text of the send button
     */
    public static Intent newIntent(Context context, File imageDir, int maxChooseCount, ArrayList<String> selectedImages, String topRightBtnText) {
        Intent intent = new Intent(context, MQPhotoPickerActivity.class);
        intent.putExtra(EXTRA_MAX_CHOOSE_COUNT, maxChooseCount);
        intent.putStringArrayListExtra(EXTRA_SELECTED_IMAGES, selectedImages);
        intent.putExtra(EXTRA_TOP_RIGHT_BTN_TEXT, topRightBtnText);
        return intent;
    }

    /**
     * The paths the picker returned, in the order they were ticked.
     */
    public static ArrayList<String> getSelectedImages(Intent intent) {
        return intent.getStringArrayListExtra(EXTRA_SELECTED_IMAGES);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mq_stub_photo_picker);
        mMaxChooseCount = getIntent().getIntExtra(EXTRA_MAX_CHOOSE_COUNT, 1);
        mTopRightBtnText = getIntent().getStringExtra(EXTRA_TOP_RIGHT_BTN_TEXT);
        mSelectedImages = getIntent().getStringArrayListExtra(EXTRA_SELECTED_IMAGES);
        if (mSelectedImages == null) {
            mSelectedImages = new ArrayList<>();
        }

        mSubmitBtn = (Button) findViewById(R.id.mq_stub_photo_picker_submit);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED_IMAGES, mSelectedImages));
                finish();
            }
        });

        GridView gridView = (GridView) findViewById(R.id.mq_stub_photo_picker_grid);
        gridView.setEmptyView(findViewById(R.id.mq_stub_photo_picker_empty));
        mPhotoAdapter = new PhotoAdapter();
        gridView.setAdapter(mPhotoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(mImages.get(position));
            }
        });

        loadImages();
        refreshSubmitBtn();
    }

    /**
     * Reads the file path of every image in the media store, newest first.
     */
    private void loadImages() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mImages.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            }
            cursor.close();
        }
        mPhotoAdapter.notifyDataSetChanged();
    }

    private void toggle(String imagePath) {
        if (mSelectedImages.contains(imagePath)) {
            mSelectedImages.remove(imagePath);
        } else if (mSelectedImages.size() == mMaxChooseCount) {
            MQUtils.show(this, getString(R.string.mq_toast_photo_picker_max, mMaxChooseCount));
            return;
        } else {
            mSelectedImages.add(imagePath);
        }
        mPhotoAdapter.notifyDataSetChanged();
        refreshSubmitBtn();
    }

    /**
     * "发送(2/6)" while images are ticked; plain and disabled while none is.
     */
    private void refreshSubmitBtn() {
        if (mSelectedImages.isEmpty()) {
            mSubmitBtn.setEnabled(false);
            mSubmitBtn.setText(mTopRightBtnText);
        } else {
            mSubmitBtn.setEnabled(true);
            mSubmitBtn.setText(mTopRightBtnText + "(" + mSelectedImages.size() + "/" + mMaxChooseCount + ")");
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public String getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.mq_stub_item_photo_picker, parent, false);
            }
            ImageView iconIv = (ImageView) convertView.findViewById(R.id.mq_stub_item_photo_picker_icon);
            ImageView checkIv = (ImageView) convertView.findViewById(R.id.mq_stub_item_photo_picker_check);
            String imagePath = mImages.get(position);
            if (mSelectedImages.contains(imagePath)) {
                // ticked images are dimmed and carry the check
                iconIv.setColorFilter(Color.argb(0x4D, 0, 0, 0));
                checkIv.setVisibility(View.VISIBLE);
            } else {
                iconIv.clearColorFilter();
                checkIv.setVisibility(View.GONE);
            }
            Glide.with(MQPhotoPickerActivity.this).load(new File(imagePath))
                    .placeholder(R.drawable.mq_ic_holder_light)
                    .centerCrop()
                    .into(iconIv);
            return convertView;
        }
    }
}
