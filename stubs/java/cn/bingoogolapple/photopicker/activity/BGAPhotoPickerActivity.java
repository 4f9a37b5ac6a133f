// Stand-in for the BGA photo picker screen (cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity); the library isn't served here.
package cn.bingoogolapple.photopicker.activity;

import android.content.Context;
import android.content.Intent;

import com.meiqia.meiqiasdk.activity.MQPhotoPickerActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The chat SDK stand-in's picker under this name: same grid, same result extra, so the result reads
 * back with MQPhotoPickerActivity.getSelectedImages.
 */
public class BGAPhotoPickerActivity extends MQPhotoPickerActivity {

    /**
     * @param takePhotoEnabled whether the picker may also take a photo; this picker takes none
     */
    public static Intent newIntent(Context context, File imageDir, int maxChooseCount, ArrayList<String> selectedImages, boolean takePhotoEnabled) {
        return MQPhotoPickerActivity.newIntent(context, imageDir, maxChooseCount, selectedImages, "确定")
                .setClass(context, BGAPhotoPickerActivity.class);
    }
}
