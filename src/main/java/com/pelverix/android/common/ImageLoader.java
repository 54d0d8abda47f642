package com.pelverix.android.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelverix.android.open.NPLog;

import java.io.InputStream;

/**
 * This class enables loading an image from the network with the option to know if it's currently loading and when it's done.
 */
public final class ImageLoader {

    /**
     * Loading callback.
     */
    public interface LoadCallback {
        /**
         * Called when the image URL has finished loading.
         * @param success Flag which indicates if the load was successful.
         */
        void onLoaded(final boolean success);
    }

    /**
     * The singleton instance.
     */
    private static ImageLoader instance = null;

    /**
     * Initialize the application context in order to get access to an active context.
     *
     * @param context
     */
    public static void initialize(Context context) {
        if (instance != null) {
            return;
        }

        instance = new ImageLoader(context);
    }

    /**
     * Retrieve the singleton instance.
     *
     * @return The singleton instance.
     */
    public static ImageLoader getInstance() {
        if (null == instance) {
            NPLog.warnToConsoleInAnyCase("Tried to access " + ImageLoader.class.getSimpleName() + " without initialize it first");
        }

        return instance;
    }

    /**
     * The application context.
     */
    private final Context appContext;

    /**
     * Constructor.
     * @param appContext The application context.
     */
    private ImageLoader(final Context appContext) {
        this.appContext = appContext;

        // Register the stream loader factory for URL models
        com.bumptech.glide.Glide.get(this.appContext).register(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new com.bumptech.glide.load.model.stream.HttpUrlGlideUrlLoader.Factory());
    }

    /**
     * Request a specific image from the network.
     * @param imageUrl The image source URL.
     * @param imageView The target image view.
     */
    public final <T extends ImageView & LoadedUrlTarget> void load(final String imageUrl, final T imageView) {
        load(imageUrl, imageView, 0, false);
    }

    /**
     * Request a specific image from the network.
     * @param imageUrl The image source URL.
     * @param imageView The target image view.
     * @param placeholderResourceId The placeholder resource ID, if 0 then none will be used.
     * @param crop Flag which allows the user to specify whether the image should be cropped or not.
     */
    public final <T extends ImageView & LoadedUrlTarget> void load(final String imageUrl, final T imageView, final int placeholderResourceId, final boolean crop) {
        load(imageUrl, imageView, placeholderResourceId, placeholderResourceId, crop, null);
    }

    /**
     * Request a specific image from the network.
     * @param imageUrl The image source URL.
     * @param imageView The target image view.
     * @param placeholderResourceId The placeholder resource ID, if 0 then none will be used.
     * @param errorResourceId The error resource ID, if 0 then none will be used.
     * @param crop Flag which allows the user to specify whether the image should be cropped or not.
     * @param loadCallback A callback which will be called once done loading.
     */
    public final <T extends ImageView & LoadedUrlTarget> void load(final String imageUrl, final T imageView, final int placeholderResourceId, final int errorResourceId, final boolean crop, final LoadCallback loadCallback) {
        // Validate the image view
        if (imageView == null) {
            if (loadCallback != null) {
                loadCallback.onLoaded(false);
            }

            // Nothing to do here
            return;
        }

        // An empty URL resets the view to the error resource
        if (TextUtils.isEmpty(imageUrl)) {
            if (errorResourceId > 0) {
                imageView.setImageDrawable(appContext.getResources().getDrawable(errorResourceId));
            }

            // This was a reset operation, notify results
            if (loadCallback != null) {
                loadCallback.onLoaded(false);
            }

            // This image view is no longer associated to any URL
            imageView.setLastKnownLoadedUrl(null);
            return;
        }

        // Check if we tried to load the same image again
        final String lastKnownLoadedUrl = imageView.getLastKnownLoadedUrl();
        if ((lastKnownLoadedUrl != null) && (lastKnownLoadedUrl.equalsIgnoreCase(imageUrl))) {
            if (loadCallback != null) {
                loadCallback.onLoaded(true);
            }

            return;
        }

        com.bumptech.glide.DrawableRequestBuilder<String> drawableTypeRequestBuilder = com.bumptech.glide.Glide.with(appContext).load(imageUrl);

        // If the crop flag is set
        if (crop) {
            drawableTypeRequestBuilder = drawableTypeRequestBuilder.centerCrop();
        }

        // Cache the source data
        drawableTypeRequestBuilder = drawableTypeRequestBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE);

        // Setup place holders/error images
        if (placeholderResourceId > 0) {
            drawableTypeRequestBuilder = drawableTypeRequestBuilder.placeholder(placeholderResourceId);
        }

        if (errorResourceId > 0) {
            drawableTypeRequestBuilder = drawableTypeRequestBuilder.error(errorResourceId);
        }

        // Start the load
        if (loadCallback != null) {
            drawableTypeRequestBuilder.into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(imageView) {
                @Override
                protected final void setResource(final com.bumptech.glide.load.resource.drawable.GlideDrawable bitmap) {
                    super.setResource(bitmap);

                    // Was a resource loaded?
                    if (bitmap != null) {
                        loadCallback.onLoaded(true);
                        imageView.setLastKnownLoadedUrl(imageUrl);
                    } else {
                        // This image view is no longer associated to any URL
                        imageView.setLastKnownLoadedUrl(null);
                        loadCallback.onLoaded(false);
                    }
                }

                @Override
                public final void onLoadFailed(final Exception e, final Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);

                    imageView.setLastKnownLoadedUrl(null);
                    loadCallback.onLoaded(false);
                }
            });
        } else {
            // No callback is required, update the last loaded URL first; a failed load forgets it,
            // so that a new load of the same URL tries again
            imageView.setLastKnownLoadedUrl(imageUrl);
            drawableTypeRequestBuilder.listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public final boolean onException(final Exception e, final String model, final com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, final boolean isFirstResource) {
                    imageView.setLastKnownLoadedUrl(null);
                    return false;
                }

                @Override
                public final boolean onResourceReady(final com.bumptech.glide.load.resource.drawable.GlideDrawable resource, final String model, final com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        }
    }
}
