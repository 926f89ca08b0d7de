/*
 * UI helpers: one app-wide progress dialog held in a static field, a one-button alert, photo
 * loading that downsamples a file toward a target size and then rotates it upright from its EXIF
 * orientation, a scaled placeholder photo, and an animated percentage circle. Photo loading runs a
 * bounds-only decode, picks a sample size, decodes fully, then corrects orientation. showDialog,
 * updateDialog and hideDialog share the one dialog reference, so only one progress dialog is up at
 * a time.
 */
package com.cynerix.goup.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.TimexUSA.movex20.R;
import com.cynerix.goup.model.User;

import java.io.File;

public class UIUtils {

    /**
     * Shared by the three dialog methods; it holds the last dialog created and is not cleared on
     * hide.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * Show dialog with message
     */
    public static void showDialog(Context context, int resourceID)
    {
        // Dismisses any earlier dialog first so replacing one never leaves an old dialog on
        // screen.
        if(progressDialog != null)
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(context);
        String message = context.getString(resourceID);
        progressDialog.setMessage(message);
        // Not cancelable: the user cannot close it with Back, so callers must call hideDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Hide dialog with message
     */
    public static void hideDialog()
    {
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Update dialog with message
     */
    public static void updateDialog(String strMsg)
    {
        // Does nothing before the first showDialog call.
        if(progressDialog != null)
            progressDialog.setMessage(strMsg);
    }

    /**
     * Show hint is invalid settings / error
     */
    public static void showAlert(int titleid, int msgid,Context context)
    {
        String title = context.getString(titleid);
        String msg = context.getString(msgid);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        // The empty listener still gives an OK button; clicking it closes the dialog by default.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Correct orientation of image
     */
    public static Bitmap correctBitmapOrientationFromFile(File file, Bitmap bitmap) {
        return correctBitmapOrientationFromFile(file.getPath(), bitmap);
    }

    /**
     * Correct orientation of image according to its EXIF data
     */
    public static Bitmap correctBitmapOrientationFromFile(String path, Bitmap bitmap) {
        Matrix mat = new Matrix();

        // Stays 0 when the EXIF read fails or the tag holds any value other than the three
        // rotations, including mirrored orientations.
        int rotationAngle = 0;
        try {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            DLog.e("DLog", "correctBitmapOrientationFromFile : " + e.toString());
        }
        mat.postRotate(rotationAngle);
        // Builds a new bitmap through the rotation matrix with filtering on; for 90 or 270 degrees
        // the width and height swap.
        Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);


        return correctBmp;
    }

    /**
     * Resize image to fit specific size input
     */
    public static Bitmap loadPhotoFromPathAndFitSize(File file, int width, int height)
    {
        Bitmap bitmap = null;
        if(file.exists())
        {
            bitmap = loadPhotoFromPathAndFitSize(file.getPath(), width, height);
        }

        return bitmap;
    }

    /**
     * Resize image to fit specific size input
     */
    public static Bitmap loadPhotoFromPathAndFitSize(String path, int width, int height)
    {
        File file = new File(path);
        if(file.exists())
        {
            //First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Fills only outWidth and outHeight, without allocating pixels.
            bmpOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path, bmpOptions);
            int photoWidth = bmpOptions.outWidth;
            int photoHeight = bmpOptions.outHeight;

            // Integer ratio of photo to target on the tighter axis: a 4000x3000 photo fit to
            // 1000x1000 gives min(4, 3) = 3, which the decoder rounds down to a power of two, 2. A
            // photo smaller than the target gives 0, treated as 1 (full size). width and height
            // must be nonzero or this divides by zero.
            int scaleRate = Math.min(photoWidth / width, photoHeight / height);
            //Real decode, load bitmap in memory
            bmpOptions.inJustDecodeBounds = false;
            bmpOptions.inSampleSize = scaleRate;
            Bitmap bmp = BitmapFactory.decodeFile(path, bmpOptions);

            // Orientation is applied after downsampling so the rotation works on the smaller
            // bitmap.
            bmp = correctBitmapOrientationFromFile(path, bmp);
            return bmp;
        }

        return null;
    }

    /**
     * Load file from path and resize
     */
    public static Bitmap loadPhotoFromPathAndFitSize(File file, int sampleRate)
    {
        //First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmpOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getPath(), bmpOptions);
        //Real decode, load bitmap in memory
        bmpOptions.inJustDecodeBounds = false;
        // The caller picks the sample size directly instead of deriving it from a target size.
        bmpOptions.inSampleSize = sampleRate;
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), bmpOptions);

        bmp = correctBitmapOrientationFromFile(file, bmp);
        return bmp;
    }

    /**
     * Retrieve the default image scaled to the given size
     */
    public static Bitmap loadDefaultPhoto(Context context, User.Gender gender, int width, int height)
    {
        Bitmap femalePhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_empty);
        // Stretches to exactly width by height, ignoring aspect ratio, with filtering off.
        femalePhoto = Bitmap.createScaledBitmap(femalePhoto, width, height, false);
        return femalePhoto;
    }

    /**
     * Update circle view
     */
    public static ImageView updateCircle(Context context, ImageView viewModel, int value)
    {
        // Clamps to 0..100 and picks the previous step as the second frame: 50 gives circle_50 and
        // circle_49, 0 gives circle_0 twice, and anything above 100 gives circle_100 twice.
        int tempValue = Math.max(value, 0);
        int lastValue = 100;
        if (tempValue > 0 && tempValue <= 100)
            lastValue = tempValue - 1;
        else if (tempValue > 100)
            tempValue = 100;
        else
            lastValue = tempValue;

        // Drawables are found by name at run time, so a circle_N resource must exist for each N
        // from 0 to 100; a missing name yields id 0 and getDrawable then throws.
        int mId = context.getResources().getIdentifier( "circle_" + tempValue, "drawable", context.getPackageName() );
        int mBackId = context.getResources().getIdentifier("circle_" + lastValue, "drawable", context.getPackageName());

        Drawable mDrawable = context.getResources().getDrawable(mId);
        Drawable mBackDrawable = context.getResources().getDrawable(mBackId);

        AnimationDrawable mAnim = new AnimationDrawable();
        int animationDuration = 500;
        // Looping means the view keeps alternating between the two frames, 500 ms each, until its
        // drawable is replaced.
        mAnim.setOneShot(false);

        mAnim.addFrame(mDrawable, animationDuration);
        mAnim.addFrame(mBackDrawable, animationDuration);

        viewModel.setImageDrawable(mAnim);
        mAnim.start();

        return  viewModel;
    }

}
