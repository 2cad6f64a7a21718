/*
 * Lets the user pick a head icon for a device: either one of six built-in drawables, or a custom
 * picture that is picked, cropped to 256x256 and made circular. All of the dialog's views share
 * one selection, mSelected. The Done button is disabled from onResume until something is selected;
 * it then hands the chosen id, its image resource and the custom bitmap to the hosting activity,
 * which must implement PixerIconDialogInterfcae. A custom picture comes through two activity
 * results in order: request 1 returns the picked image Uri, and request 2 signals that the crop
 * was written to a temporary file. The static helpers load an icon bitmap by id or by device MAC.
 */
package com.pelvaro.main.pixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PixerIconDialog extends DialogFragment {
    private static final String ARG_MAC = "param1";
    private static final String ARG_ICON_ID = "param2";
    private static final String TAG = "PixerIconDialog";

    /**
     * CUSTOM has no entry in either map below, which is how the Done handler tells a custom
     * picture from a built-in one.
     */
    public  enum PixerIconId {MALE, FEMALE, HOUSE, POT, PILLOW, TV, CUSTOM};
    public interface PixerIconDialogInterfcae {
        void onIconSelected(PixerIconDialog.PixerIconId id, int resId, Bitmap bmp);
        Bitmap getCustomBmp();
    }

    /**
     * Button drawable for each built-in id, filled once in the static block and shared by all
     * instances.
     */
    public static Map<PixerIconId, Integer> mIconMap = new HashMap<PixerIconId, Integer>();
    /**
     * Full image for each built-in id, used by getPixerIcon and reported as the resource id when
     * Done is pressed.
     */
    public static Map<PixerIconId, Integer> mImageMap = new HashMap<PixerIconId, Integer>();
    static {
        mIconMap.put(PixerIconId.HOUSE, R.drawable.btn_house_normal);
        mIconMap.put(PixerIconId.MALE, R.drawable.btn_male_normal);
        mIconMap.put(PixerIconId.FEMALE, R.drawable.btn_female_normal);
        mIconMap.put(PixerIconId.POT, R.drawable.btn_pot_normal);
        mIconMap.put(PixerIconId.PILLOW, R.drawable.btn_pillow_normal);
        mIconMap.put(PixerIconId.TV, R.drawable.btn_tv_normal);

        mImageMap.put(PixerIconId.HOUSE, R.drawable.img_house);
        mImageMap.put(PixerIconId.MALE, R.drawable.img_male);
        mImageMap.put(PixerIconId.FEMALE, R.drawable.img_female);
        mImageMap.put(PixerIconId.POT, R.drawable.img_pot);
        mImageMap.put(PixerIconId.PILLOW, R.drawable.img_pillow);
        mImageMap.put(PixerIconId.TV, R.drawable.img_tv);
    }

    private String mMac;
    private View mSelected;
    private ImageButton mMale, mFemale, mHouse, mPot, mPillow, mTv;
    private ImageView mCustom;
    private View mCustomBackground;
    private Bitmap mCustomBmp;
    private PixerIconDialogInterfcae mListener;
    private View mDialogView;
    private Uri mTempfileUri;
    private File mTempFile;

    /**
     * The id must have an mImageMap entry; for CUSTOM the map yields null, and unboxing it to the
     * int resource id throws.
     */
    public static Bitmap getPixerIcon(Context ctx, PixerIconId id)
    {
        return BitmapFactory.decodeResource(ctx.getResources(), mImageMap.get(id));
    }

    /**
     * Loads a device's saved head picture from app-private files, e.g. mac "AB12" reads
     * "AB12_head.png", and returns the house image when no such file exists. ret is assigned
     * before close, so an IOException from close still returns the decoded bitmap, while
     * decodeStream yields null for a file it can't decode.
     */
    public static Bitmap getPixerIcon(Context ctx, String mac)
    {
        Bitmap ret = null;
        try {
            FileInputStream stream = ctx.openFileInput(mac + "_head.png");
            ret = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (FileNotFoundException e) {
            ret = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_house);
        } catch (IOException e) {
            Log.d(TAG, "IOException", e);
        }
        return ret;
    }

    public PixerIconDialog() {
    }

    /**
     * Only mac is stored in the arguments; onCreateDialog reads it back under ARG_MAC.
     */
    public static PixerIconDialog newInstance(String mac, String param2) {
        PixerIconDialog fragment = new PixerIconDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MAC, mac);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by the six built-in buttons.
     */
    View.OnClickListener mIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first selection of any kind enables Done, which onResume disabled while nothing
            // was selected.
            if (mSelected == null) {
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }

            // Clicking the view that is already selected changes nothing, so there is no way to
            // deselect; switching moves the selected state so only one view shows it.
            if (mSelected != v) {
                if (mSelected != null) {
                    mSelected.setSelected(false);
                }
                mSelected = v;
                mSelected.setSelected(true);
            }
        }
    };

    /**
     * Tapping the custom area starts the pick step, whose result arrives in onActivityResult under
     * request code 1.
     */
    View.OnClickListener mCustomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
            pickIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(pickIntent, null), 1);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mMac = getArguments().getString(ARG_MAC);
        }

        // Inflated with a null parent because AlertDialog.Builder.setView attaches it to the
        // dialog.
        mDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_icon_selector, null);

        mHouse = (ImageButton) mDialogView.findViewById(R.id.house);
        mHouse.setOnClickListener(mIconClickListener);

        mMale= (ImageButton) mDialogView.findViewById(R.id.male);
        mMale.setOnClickListener(mIconClickListener);

        mFemale = (ImageButton) mDialogView.findViewById(R.id.female);
        mFemale.setOnClickListener(mIconClickListener);

        mPot = (ImageButton) mDialogView.findViewById(R.id.pot);
        mPot.setOnClickListener(mIconClickListener);

        mPillow = (ImageButton) mDialogView.findViewById(R.id.pillow);
        mPillow.setOnClickListener(mIconClickListener);

        mTv = (ImageButton) mDialogView.findViewById(R.id.tv);
        mTv.setOnClickListener(mIconClickListener);

        mCustom = (ImageView) mDialogView.findViewById(R.id.custom);

        mCustomBackground = mDialogView.findViewById(R.id.custom_bg);
        mCustomBackground.setOnClickListener(mCustomClickListener);
        // Reset so a rebuilt dialog starts with nothing selected and onResume disables Done.
        mSelected = null;
        return new AlertDialog.Builder(getActivity())
                .setView(mDialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mSelected is non-null here because Done is enabled only after a
                        // selection. The selected view's tag must be the name of a PixerIconId
                        // constant or valueOf throws, so the custom area's tag must name CUSTOM.
                        PixerIconId id = PixerIconId.valueOf((String)mSelected.getTag());
                        int res = 0;
                        // For a built-in id the image resource is reported and the custom bitmap
                        // is dropped; for CUSTOM res stays 0 and the cropped circular bitmap is
                        // passed.
                        if (mImageMap.containsKey(id)) {
                            res = mImageMap.get(id);
                            mCustomBmp = null;
                        }
                        mListener.onIconSelected(id, res, mCustomBmp);
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog's buttons exist only once DialogFragment has shown the dialog in onStart,
        // which is why Done is disabled here rather than in onCreateDialog.
        if (mSelected == null) {
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Returns null when the Uri can't be opened or its data isn't a decodable image; an
     * IOException from close keeps the bitmap that was already decoded.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();

        } catch (FileNotFoundException e) {
            Log.d(TAG, "exception", e);
            return null;
        } catch (IOException e) {
            Log.d(TAG, "exception", e);
        }
        return bitmap;
    }

    /**
     * Binds the host as the listener and throws at once if it doesn't implement
     * PixerIconDialogInterfcae, so later mListener calls can rely on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PixerIconDialogInterfcae) {
            mListener = (PixerIconDialogInterfcae) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement PixerIconDialogInterfcae");
        }
    }

    /**
     * Same check for hosts attached through the Context overload.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PixerIconDialogInterfcae) {
            mListener = (PixerIconDialogInterfcae) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PixerIconDialogInterfcae");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The content Uri of the image the user picked.
                Uri uri = data.getData();

                try {
                    // The file is made readable and writable by all so the external crop activity
                    // can write through a file Uri. If creation fails, the crop step is skipped.
                    mTempFile = File.createTempFile("head_pic",".jpg",null);
                    mTempFile.setReadable(true, false);
                    mTempFile.setWritable(true, false);
                    // The crop activity receives this file Uri as its "output" extra and writes
                    // its PNG there; request 2 reads it back through the same field.
                    mTempfileUri = Uri.fromFile(mTempFile);
                } catch (IOException e) {
                    Log.d(TAG, "IOException", e);
                    return;
                }
                
                // Without a Uri the crop isn't started and no request 2 follows.
                if (uri != null) {
                    // Asks for a square 1:1 crop scaled to 256x256 and written to the temp file
                    // rather than returned in the Intent ("return-data" false), and grants the
                    // crop activity read access to the picked Uri.
                    Intent finalSelectedImageUri = new Intent("com.android.camera.action.CROP")
                            .setDataAndType(uri,"image/*")
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra("crop", true)
                            .putExtra("outputX", 256)
                            .putExtra("outputY", 256)
                            .putExtra("aspectX", 1)
                            .putExtra("aspectY", 1)
                            .putExtra("return-data", false)
                            .putExtra("output", mTempfileUri)
                            .putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                    startActivityForResult(finalSelectedImageUri,2);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // mTempFile and mTempfileUri are held only in fields set by request 1, so both
                // steps must run on the same fragment instance.
                Bitmap cropBmp = decodeUriAsBitmap(mTempfileUri);
                if (cropBmp == null) {
                    mTempFile.delete();
                    return;
                }
                // The circular version is what Done reports and what the custom view shows.
                mCustomBmp =  AccountSettingsActivity.getCircleBmp(cropBmp);

                // Makes the custom area the single selection: Done is enabled if nothing was
                // selected before, or a built-in button loses its selected state.
                if (mSelected == null) {
                    mSelected = mCustomBackground;
                    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else if (mSelected != mCustomBackground) {
                    mSelected.setSelected(false);
                    mSelected = mCustomBackground;
                }
                mSelected.setSelected(true);
                mCustom.setImageBitmap(mCustomBmp);
                // The temp file is deleted once read, on this success path and on the
                // decode-failure path above.
                mTempFile.delete();
            }
        }
    }
}
