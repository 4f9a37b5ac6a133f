/*
 * Shows a horizontal strip of the device's images, newest first, reloading it each time the view
 * becomes visible, and lets the user toggle up to MAX_CHOOSE_COUNT of them. The selected paths
 * live in mSelectedImages, which the outer view and the inner PhotoAdapter share. Each add, remove
 * or clear is reported through Callback.onSelectedPhotosChanged. Tapping the gallery icon, or
 * hiding the view with GONE, clears the selection. The gallery tap then asks the callback to open
 * a full picker.
 */
package com.meiqia.client.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.meiqia.client.R;
import com.meiqia.meiqiasdk.util.MQUtils;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;

import java.util.ArrayList;

public class MQPhotoKeyboardLayout extends MQBaseCustomCompositeView {
    /**
     * Cap on selected paths; once it is reached, tapping an unselected item shows a toast instead
     * of adding it.
     */
    public static final int MAX_CHOOSE_COUNT = 6;
    private Callback mCallback;
    private ImageView mGalleryIv;
    private RecyclerView mPhotoRv;
    private PhotoAdapter mPhotoAdapter;
    /**
     * Paths of the selected images in the order they were tapped; PhotoAdapter reads this list to
     * decide each row's checked look, and getSelectedPhotos hands it out by reference.
     */
    private ArrayList<String> mSelectedImages = new ArrayList<>();

    public MQPhotoKeyboardLayout(Context context) {
        super(context);
    }

    public MQPhotoKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MQPhotoKeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mq_layout_photo_keyboard;
    }

    @Override
    protected void initView() {
        mPhotoRv = getViewById(R.id.rv_photo_keyboard_content);
        mGalleryIv = getViewById(R.id.iv_photo_keyboard_gallery);
    }

    @Override
    protected void setListener() {
        // The layout itself is the listener, and onClick tells the gallery icon apart by its view
        // id.
        mGalleryIv.setOnClickListener(this);
    }

    @Override
    protected int[] getAttrs() {
        // An empty array means this view declares no custom attributes of its own.
        return new int[0];
    }

    @Override
    protected void initAttr(int attr, TypedArray typedArray) {

    }

    @Override
    protected void processLogic() {
        // The adapter is created here, and loadImages and clearSelectedPhotos both dereference
        // mPhotoAdapter, so they depend on this having run first.
        mPhotoAdapter = new PhotoAdapter();
        mPhotoRv.setAdapter(mPhotoAdapter);
        mPhotoRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reloading on every change to VISIBLE picks up images added since the strip was last
        // shown.
        if (visibility == VISIBLE) {
            loadImages();
        }
    }

    private void loadImages() {
        // Reads only the file path column from the external image store, sorted by DATE_ADDED
        // descending, so the newest photo comes first in the strip.
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

        ArrayList<String> images = new ArrayList<>();
        // A null cursor leaves the list empty, but the adapter is still given that empty list, so
        // paths from an earlier load disappear.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    images.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                }
            }

            // close sits outside the count check, so a cursor with zero rows is released too.
            cursor.close();
        }

        // Replaces the adapter's list wholesale; mSelectedImages is untouched, so a previously
        // chosen file that is still present is shown as checked again, matched by path.
        mPhotoAdapter.setImages(images);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_photo_keyboard_gallery) {
            // The selection is emptied and the callback receives the empty list before the
            // callback is asked to open the picker.
            clearSelectedPhotos();
            if (mCallback != null) {
                mCallback.chooseFromPhotoPicker();
            }
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void clearSelectedPhotos() {
        mSelectedImages.clear();
        mPhotoAdapter.notifyDataSetChanged();
        notifySelectedPhotosChanged();
    }

    public ArrayList<String> getSelectedPhotos() {
        // Returns the live list rather than a copy; changing it from outside skips the adapter
        // refresh and the callback.
        return mSelectedImages;
    }

    private void notifySelectedPhotosChanged() {
        if (mCallback != null) {
            mCallback.onSelectedPhotosChanged(mSelectedImages);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only GONE clears the selection; INVISIBLE keeps it.
        if (visibility == GONE) {
            clearSelectedPhotos();
        }
    }

    /**
     * Adapter over image paths that reads and changes the outer mSelectedImages directly.
     */
    class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {
        private ArrayList<String> mImages = new ArrayList<>();

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(View.inflate(getContext(), R.layout.mq_item_photo_keyboard, null));
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, final int position) {
            final String imagePath = mImages.get(position);

            // A selected item gets a dark overlay, a visible check mark and a 95% icon scale; the
            // else branch resets all three because a recycled holder may still carry another
            // item's selected look.
            if (mSelectedImages.contains(imagePath)) {
                // Masking black with 0x4DFFFFFF keeps its RGB but sets alpha to 0x4D, which is 77
                // of 255, so the overlay is about 30% opaque black.
                holder.mIconIv.setColorFilter(Color.BLACK & 0x4DFFFFFF);
                holder.mSelectIv.setVisibility(VISIBLE);
                ViewCompat.setScaleX(holder.mIconIv, 0.95f);
                ViewCompat.setScaleY(holder.mIconIv, 0.95f);
            } else {
                holder.mIconIv.clearColorFilter();
                holder.mSelectIv.setVisibility(GONE);
                ViewCompat.setScaleX(holder.mIconIv, 1f);
                ViewCompat.setScaleY(holder.mIconIv, 1f);
            }

            Glide.with(getContext()).load(imagePath)
                    .placeholder(R.drawable.mq_ic_holder_dark)
                    .into(holder.mIconIv);

            // The listener is rebound on each bind and captures this item's path and adapter
            // position.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedImages.contains(imagePath)) {
                        mSelectedImages.remove(imagePath);
                        // Only this row is rebound, then the callback receives the updated list.
                        notifyItemChanged(position);
                        notifySelectedPhotosChanged();
                    } else {
                        // With 6 paths already selected, tapping a seventh shows the toast, which
                        // includes the cap, and nothing is added.
                        if (mSelectedImages.size() == MAX_CHOOSE_COUNT) {
                            MQUtils.show(getContext(), getContext().getString(R.string.mq_toast_photo_picker_max, MAX_CHOOSE_COUNT));
                        } else {
                            mSelectedImages.add(imagePath);
                            notifyItemChanged(position);
                            notifySelectedPhotosChanged();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mImages.size();
        }

        public void setImages(ArrayList<String> images) {
            // Keeps the caller's list object rather than copying it.
            mImages = images;
            notifyDataSetChanged();
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIconIv;
        private ImageView mSelectIv;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            mIconIv = (ImageView) itemView.findViewById(R.id.iv_item_photo_keyboard_icon);
            mSelectIv = (ImageView) itemView.findViewById(R.id.iv_item_photo_keyboard_select);
        }
    }

    /**
     * chooseFromPhotoPicker fires on a gallery-icon tap, after the selection is cleared;
     * onSelectedPhotosChanged fires after each add, remove or clear and receives the live
     * selection list.
     */
    public interface Callback {
        void chooseFromPhotoPicker();

        void onSelectedPhotosChanged(ArrayList<String> images);
    }
}
