/*
 * Provides the shared plumbing for the app's dialog fragments. It shows a dialog under a tag built
 * from a subclass tag and a numeric id, reads that id and an extra parameter bundle back out of
 * the arguments, and reports cancels to the hosting activity. The host is cast on attach and
 * released on detach, so callbacks can only be reached while the fragment is attached. A subclass
 * supplies its tag and may return a non-zero width or height percentage; a one-shot layout
 * listener then resizes the inflated root view to that share of the screen.
 */
package com.bravovex.rainmusic.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bravovex.rainmusic.activities.ActivityDefault;
import com.bravovex.rainmusic.listener.DialogCallbacks;
import com.bravovex.rainmusic.support.AppUtils;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    /**
     * Null before attach and after detach, which is why callers check it before use.
     */
    private DialogCallbacks callbacks;

    private ActivityDefault hostActivity;

    private Bundle extraParams;

    /**
     * Read from the DIALOG_ID argument in onCreateView, so it reads 0 until that has run.
     */
    private int dialogId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be both a DialogCallbacks and an ActivityDefault; a failure of either cast
        // is rethrown with a plain message.
        try {
            callbacks = (DialogCallbacks) activity;
            hostActivity = (ActivityDefault) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement dialog callbacks listener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        hostActivity = null;
    }

    /**
     * Returns null when show throws IllegalStateException, so callers must null-check the result.
     */
    protected static <T extends BaseDialogFragment> T showDialog(T fragment, Bundle args, FragmentTransaction ft, int dialogId) {
        fragment.setArguments(args);
        try {
            fragment.show(ft, buildTag(fragment.getDialogTag(), dialogId));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            fragment = null;
        }
        return fragment;
    }

    protected DialogCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Returning 0 keeps the layout's own size; a non-zero value here or in getHeightPercent
     * attaches ScreenSizeListener.
     */
    protected int getWidthPercent() {
        return 0;
    }

    protected int getHeightPercent() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        Bundle args = getArguments();
        if (args != null) {
            // A missing or zero LAYOUT_RES_ID leaves view null, for subclasses that build their
            // whole content in onCreateDialog.
            int defaultLayout = args.getInt("LAYOUT_RES_ID");
            dialogId = args.getInt("DIALOG_ID");
            if (defaultLayout > 0) {
                view = inflater.inflate(defaultLayout, null);
            }
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        // The resize listener is attached only when a view exists and at least one percentage is
        // non-zero.
        if (view != null && (getHeightPercent() != 0 || getWidthPercent() != 0)) {
            final ViewTreeObserver treeObserver = view.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(new ScreenSizeListener((ViewGroup) view));
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Kept so onCancel and subclass results can pass it back to the host; it stays null
            // without arguments or without that key.
            extraParams = args.getBundle("EXTRA_PARAMS");
        }
        return super.onCreateDialog(savedInstanceState);
    }

    public static Fragment findDialog(FragmentManager fm, String tag, int dialogId) {
        return fm.findFragmentByTag(buildTag(tag, dialogId));
    }

    /**
     * For example, tag DialogInput and id 3 give DialogInput_3; findDialog builds the same format,
     * so it must be given the subclass's getDialogTag value.
     */
    protected static String buildTag(String tag, int dialogId) {
        return tag + "_" + String.valueOf(dialogId);
    }

    protected abstract String getDialogTag();

    public int getDialogId() {
        return dialogId;
    }

    public ActivityDefault getHostActivity() {
        return hostActivity;
    }

    public static Drawable createIconDrawable(Context context, int resId){
        int px = AppUtils.dpToPx(context,24);
        Bitmap bm = AppUtils.decodeScaledBitmap(context.getResources(), resId, px, true);
        return new BitmapDrawable(context.getResources(), bm);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Covers back-press and outside-touch cancels; the subclasses' own cancel buttons report
        // from their onClick instead.
        if (getCallbacks() != null) {
            getCallbacks().onDialogCancel(getDialogId(), getExtraParams());
        }
    }

    public Bundle getExtraParams() {
        return extraParams;
    }

    private class ScreenSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final ViewGroup container;

        public ScreenSizeListener(ViewGroup container) {
            this.container = container;
        }

        @TargetApi(16)
        @Override
        public void onGlobalLayout() {
            // The listener removes itself first, so the resize runs only on the first layout pass;
            // below API 16 the older removal method is used.
            if (Build.VERSION.SDK_INT < 16) {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final WindowManager windowManager =
                    (WindowManager) container.getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            // Example: a 1920 px tall display with getHeightPercent() 50 gives 960 px; a percent
            // of 0 gives 0, which the next lines replace with the container's current size.
            int heightSize = (int) ((double) displayMetrics.heightPixels * getHeightPercent() / 100.0);
            int widthSize = (int) ((double) displayMetrics.widthPixels * getWidthPercent() / 100.0);

            heightSize = heightSize > 0 ? heightSize : container.getHeight();
            widthSize = widthSize > 0 ? widthSize : container.getWidth();

            // New FrameLayout params replace the root view's existing params, fixing both
            // dimensions in pixels.
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthSize, heightSize);
            container.setLayoutParams(layoutParams);
        }
    }

}
