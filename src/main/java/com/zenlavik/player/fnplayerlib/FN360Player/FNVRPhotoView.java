/*
 * Shows a 360-degree still image: MDVRLibrary renders it into a GLSurfaceView that this
 * FrameLayout holds as its only child. There are two build paths: one hands over a ready Bitmap,
 * and the other reads the uri field and decodes it through Picasso when the library asks for a
 * bitmap. Each init first replaces the child surface and then builds a library bound to that new
 * surface. motionSupported is static, so every instance shares it. The pause, play and stop calls
 * pass the host's lifecycle on to the library.
 */
package com.zenlavik.player.fnplayerlib.FN360Player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.asha.vrlib.MDVRLibrary;
import com.asha.vrlib.texture.MD360BitmapTexture;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class FNVRPhotoView extends FrameLayout {
    /**
     * Static, so it is shared by every instance. The ifNotSupport callbacks set it to false and
     * nothing here sets it back, so after one library reports the mode unsupported, every view
     * returns false.
     */
    private static boolean motionSupported = true;
    protected GLSurfaceView surfaceView;
    private Context context;
    private Uri uri = null;
    private MDVRLibrary vrLibrary;

    /**
     * Kept in a field so the target stays strongly reachable while the load runs, because Picasso
     * holds targets only weakly.
     */
    private Target picassoTarget;

    /**
     * Last orientation that onConfigurationChanged acted on. -1 equals no Configuration
     * orientation value, so the first change always triggers a relayout.
     */
    int orientation = -1;


    /**
     * Leaves vrLibrary null, and the null-guarded methods do nothing until the caller runs one of
     * the init methods.
     */
    public FNVRPhotoView(Context context) {
        super(context);
        this.context = context;
    }

    public FNVRPhotoView(Context context, Uri uri) {
        super(context);
        this.context = context;
        this.uri = uri;
        init(context);
    }

    /**
     * Builds a library that serves one fixed bitmap. It casts context to Activity, so any other
     * Context throws ClassCastException. build(surfaceView) needs setupView to have created the
     * surface first.
     */
    private MDVRLibrary createBitmapLibrary(Context context, final Bitmap bitmap, MDVRLibrary.IGestureListener gestureListener) {
        return MDVRLibrary.with((Activity) context)
                .displayMode(MDVRLibrary.DISPLAY_MODE_NORMAL)
                .interactiveMode(MDVRLibrary.INTERACTIVE_MODE_MOTION)
                .asBitmap(new MDVRLibrary.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(MD360BitmapTexture.Callback callback) {
                        // With a null bitmap the callback is never called, so the library never
                        // gets a texture.
                        if(bitmap != null) {
                            // The resize is skipped while vrLibrary is still unassigned, but the
                            // bitmap is still delivered.
                            if(vrLibrary != null) {
                                vrLibrary.onTextureResize(bitmap.getWidth(), bitmap.getHeight());
                            }

                            callback.texture(bitmap);
                            // Sizes the view for the current orientation once a texture exists.
                            adjustLayout();
                        }
                    }
                })
                .gesture(gestureListener == null ? new MDVRLibrary.IGestureListener() {
                    @Override
                    public void onClick(MotionEvent e) {
                        //Nothing to do
                    }
                } : gestureListener)
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        motionSupported = false;
                    }
                })
                .pinchEnabled(true)
                .build(surfaceView);
    }

    /**
     * The provider reads the uri field at the moment it is asked for a bitmap, not at build time,
     * so uri must already hold the image to show.
     */
    private MDVRLibrary createUriLibrary(Context context, MDVRLibrary.IGestureListener gestureListener) {
        return MDVRLibrary.with((Activity) context)
                .displayMode(MDVRLibrary.DISPLAY_MODE_NORMAL)
                .interactiveMode(MDVRLibrary.INTERACTIVE_MODE_MOTION)
                .asBitmap(new MDVRLibrary.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(final MD360BitmapTexture.Callback callback) {
                        loadBitmap(uri, callback);
                    }
                })
                .gesture(gestureListener == null ? new MDVRLibrary.IGestureListener() {
                    @Override
                    public void onClick(MotionEvent e) {
                        //Nothing to do
                    }
                } : gestureListener)
                .pinchEnabled(true)
                .ifNotSupport(new MDVRLibrary.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int mode) {
                        motionSupported = false;
                    }
                })
                .build(surfaceView);
    }

    private void setupView() {
        removeAllViews();

        adjustLayout();

        surfaceView = new GLSurfaceView(context);
        addView(surfaceView);
    }

    /**
     * Decodes the image scaled to fit inside 3072x2048 with its aspect ratio kept, and skips
     * Picasso's memory cache for both reading and writing. For example, a 6000x3000 source scales
     * by min(3072/6000, 2048/3000) = 0.512, which gives 3072x1536.
     */
    private void loadBitmap(Uri uri, final MD360BitmapTexture.Callback callback) {
        picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Sends the texture size before the bitmap, the same order the fixed-bitmap
                // provider uses.
                vrLibrary.onTextureResize(bitmap.getWidth(), bitmap.getHeight());
                callback.texture(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        Picasso.with(context)
                .load(uri)
                .resize(3072, 2048)
                .centerInside()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(picassoTarget);
    }

    /**
     * In portrait the view fills the width, takes half the display height and is centred; for
     * example, a display height of 1920 gives 960 px. Otherwise it fills the parent. Only
     * FrameLayout or RelativeLayout parent params are changed. Null params, which a view not yet
     * attached has, fail both instanceof tests, so the method returns without changing anything.
     */
    private void adjustLayout() {
        Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int display_height = display.getHeight();


        ViewGroup.LayoutParams params = getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams parentParams = (LayoutParams) params;
                parentParams.gravity = Gravity.CENTER;
                parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentParams.height = display_height / 2;
                params = parentParams;
            } else if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) params;
                parentParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentParams.height = display_height / 2;
                params = parentParams;
            } else {
                return;
            }
        } else {
            if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams parentParams = (LayoutParams) params;
                parentParams.gravity = Gravity.CENTER;
                parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params = parentParams;
            } else if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) getLayoutParams();
                parentParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                parentParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params = parentParams;
            } else {
                return;
            }
        }
        setLayoutParams(params);
    }

    /**
     * Casts context to Activity, as the library's mode switch needs one.
     */
    private void refreshInteractiveMode() {
        if (vrLibrary != null) {
            int interactiveMode = vrLibrary.getInteractiveMode();
            // Switches to touch mode and back again so that the current interactive mode is applied
            // afresh after the rotation.
            vrLibrary.switchInteractiveMode((Activity) context, MDVRLibrary.INTERACTIVE_MODE_TOUCH);
            vrLibrary.switchInteractiveMode((Activity) context, interactiveMode);
        }
    }

    /**
     * Returns 0 until an init has built a library.
     */
    public int getDisplayMode() {
        if (vrLibrary != null) {
            return vrLibrary.getDisplayMode();
        }
        return 0;
    }

    public int getInteractiveMode() {
        if (vrLibrary != null) {
            return vrLibrary.getInteractiveMode();
        }
        return 0;
    }

    public boolean getMotionSupport() {
        return motionSupported;
    }


    public int getProjectionMode() {
        if (vrLibrary != null) {
            return vrLibrary.getProjectionMode();
        }
        return 0;
    }

    public MDVRLibrary getVRLibrary() {
        return vrLibrary;
    }

    /**
     * The order matters: the new surface has to exist before createUriLibrary binds the library to
     * it.
     */
    public void init(Context context) {
        this.context = context;

        setupView();

        this.vrLibrary = createUriLibrary(context, null);
    }

    public void init(Context context, Bitmap bitmap) {
        this.context = context;

        setupView();

        this.vrLibrary = createBitmapLibrary(context, bitmap, null);
    }


    /**
     * Acts only when the orientation value really changes, so other configuration changes leave
     * the layout and interactive mode alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            adjustLayout();
            refreshInteractiveMode();
            orientation = newConfig.orientation;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (vrLibrary != null) {
            vrLibrary.handleTouchEvent(event);
        }

        return true;
    }

    public void pause() {
        if (vrLibrary != null) {
            vrLibrary.onPause(context);
        }
    }

    public void play() {
        if (vrLibrary != null) {
            vrLibrary.onResume(context);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        // Builds a new library on a new surface each time, after destroying the old one.
        if (vrLibrary != null) {
            vrLibrary.onDestroy();
        }
        init(context, bitmap);

        // Resumes the new library at once, so no separate play() is needed after setBitmap.
        vrLibrary.onResume(context);
    }

    /**
     * Only destroys the library. To show an image again, setBitmap or init has to build a new one.
     */
    public void stop() {
        if (vrLibrary != null) {
            vrLibrary.onDestroy();
        }
    }

    public void switchDisplayMode(Activity activity, int mode) {
        if (vrLibrary != null) {
            vrLibrary.switchDisplayMode(activity, mode);
        }
    }

    public void switchInteractiveMode(Activity activity, int mode) {
        if (vrLibrary != null) {
            vrLibrary.switchInteractiveMode(activity, mode);
        }
    }

    public void switchProjectionMode(Activity activity, int mode) {
        if (vrLibrary != null) {
            vrLibrary.switchProjectionMode(activity, mode);
        }
    }

}
