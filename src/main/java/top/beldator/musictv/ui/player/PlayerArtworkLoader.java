/*
 * Loads one artwork reference twice through Glide: once as a square bitmap for the turntable, and
 * once as a small blurred bitmap for the background. Each load gets callback targets bound to a
 * request binding from the shared request state. Every callback checks that binding before
 * touching a view, so results from a superseded request are dropped. The turntable bitmap also
 * feeds an asynchronous palette pass that sets the ribbon's ambient color. The clear and close
 * methods reset the views to a placeholder, the default color and black.
 */
package top.beldator.musictv.ui.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import jp.wasabeef.glide.transformations.BlurTransformation;

import top.beldator.musictv.R;
import top.beldator.musictv.player.artwork.ArtworkRequestState;
import top.beldator.musictv.player.visual.AsciiRibbonView;
import top.beldator.musictv.player.visual.VinylTurntableView;

/**
 * Loads artwork into the player's turntable, ambient ribbon color and blurred background layers.
 */
final class PlayerArtworkLoader implements AutoCloseable {
    /**
     * Pixel size of the square turntable bitmap; it is used for both the Glide override and the
     * target size.
     */
    private static final int PRIMARY_SIZE = 720;
    /**
     * The background is decoded at this small size before blurring, which keeps the blur pass
     * cheap.
     */
    private static final int BLURRED_WIDTH = 640;
    private static final int BLURRED_HEIGHT = 360;
    private static final int DEFAULT_AMBIENT_COLOR = 0xFF845F52;

    private final Activity activity;
    private final ImageView backgroundView;
    private final VinylTurntableView turntableView;
    private final AsciiRibbonView ribbonView;
    /**
     * Shared by all targets; each callback compares its own binding against this state to decide
     * whether it may still update the views.
     */
    private final ArtworkRequestState requestState = new ArtworkRequestState();

    /**
     * Binding of the latest request; the scraped path reuses it while it is still current.
     */
    private ArtworkRequestState.Binding binding;
    private CustomTarget<Bitmap> artworkTarget;
    private CustomTarget<Bitmap> blurredArtworkTarget;

    PlayerArtworkLoader(Activity activity,
                        ImageView backgroundView,
                        VinylTurntableView turntableView,
                        AsciiRibbonView ribbonView) {
        this.activity = activity;
        this.backgroundView = backgroundView;
        this.turntableView = turntableView;
        this.ribbonView = ribbonView;
    }

    /**
     * Starts a fresh request and resets the visuals first, so the old track's artwork is not shown
     * while the new one loads.
     */
    void loadMetadata(Object artworkRef) {
        if (artworkRef == null || !isHostUsable()) {
            return;
        }
        binding = requestState.begin(true);
        load(artworkRef, binding, true);
    }

    /**
     * Opens a binding without loading, so a later loadScraped can join it instead of starting
     * over.
     */
    void prepareScrapedFallback() {
        binding = requestState.begin(false);
    }

    void loadScraped(Object artworkRef) {
        if (artworkRef == null || !isHostUsable()) {
            return;
        }
        // A binding that is missing or no longer current is replaced; otherwise the scraped load
        // shares the binding of the earlier request.
        if (binding == null || !requestState.isCurrent(binding)) {
            binding = requestState.begin(false);
        }
        // With no reset, the current picture stays up until the scraped bitmap arrives.
        load(artworkRef, binding, false);
    }

    void clear() {
        requestState.clear();
        binding = null;
        // Glide.with rejects a destroyed activity, so in that case only the references are
        // dropped.
        if (activity.isDestroyed()) {
            artworkTarget = null;
            blurredArtworkTarget = null;
            return;
        }
        Glide.with(activity).clear(artworkTarget);
        Glide.with(activity).clear(blurredArtworkTarget);
        Glide.with(activity).clear(backgroundView);
        turntableView.setArtworkDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_album_placeholder));
        ribbonView.setAmbientColor(DEFAULT_AMBIENT_COLOR);
        backgroundView.setImageResource(android.R.color.black);
    }

    @Override
    public void close() {
        // The views are reset before the request state itself is closed.
        clear();
        requestState.close();
    }

    private void load(Object artworkRef,
                      ArtworkRequestState.Binding requestBinding,
                      boolean resetVisualsBeforeLoad) {
        if (resetVisualsBeforeLoad) {
            turntableView.setArtworkDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_album_placeholder));
            ribbonView.setAmbientColor(DEFAULT_AMBIENT_COLOR);
        }
        // Clearing the previous targets fires their onLoadCleared, but their bindings are stale by
        // now, so the views are left as they are.
        Glide.with(activity).clear(artworkTarget);
        Glide.with(activity).clear(blurredArtworkTarget);
        artworkTarget = createArtworkTarget(requestBinding);
        blurredArtworkTarget = createBlurredArtworkTarget(requestBinding);

        Glide.with(activity)
                .asBitmap()
                .load(artworkRef)
                .override(PRIMARY_SIZE, PRIMARY_SIZE)
                .centerCrop()
                .error(R.drawable.ic_album_placeholder)
                .into(artworkTarget);

        // Drops any request Glide tied directly to the background view, so it cannot overwrite the
        // blurred target's result.
        Glide.with(activity).clear(backgroundView);
        Glide.with(activity)
                .asBitmap()
                .load(artworkRef)
                .override(BLURRED_WIDTH, BLURRED_HEIGHT)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .transform(new CenterCrop(), new BlurTransformation(20, 3))
                .error(android.R.color.black)
                .into(blurredArtworkTarget);
    }

    private CustomTarget<Bitmap> createArtworkTarget(ArtworkRequestState.Binding requestBinding) {
        return new CustomTarget<Bitmap>(PRIMARY_SIZE, PRIMARY_SIZE) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // Also fails once the activity is finishing or destroyed, so no bitmap reaches a
                // view that is going away.
                if (!isCurrent(requestBinding)) {
                    return;
                }
                // Glide takes the resource back when this target is cleared, while a stale clear
                // leaves the picture shown, so the views keep a copy of their own.
                Bitmap artwork = resource.copy(Bitmap.Config.ARGB_8888, false);
                turntableView.setArtwork(artwork);
                // The palette is built asynchronously on a downsampled area, so its callback
                // rechecks the binding. The color falls back from vibrant to muted to dominant,
                // and finally to the default.
                Palette.from(artwork).resizeBitmapArea(112 * 112).generate(palette -> {
                    if (palette != null && isCurrent(requestBinding)) {
                        int color = palette.getVibrantColor(
                                palette.getMutedColor(palette.getDominantColor(DEFAULT_AMBIENT_COLOR)));
                        ribbonView.setAmbientColor(color);
                    }
                });
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                // This checks only the binding, not the host, so a current request still resets
                // its visuals while the activity is finishing.
                if (!requestState.isCurrent(requestBinding)) {
                    return;
                }
                turntableView.setArtworkDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_album_placeholder));
                ribbonView.setAmbientColor(DEFAULT_AMBIENT_COLOR);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // A failed load ends in the same placeholder and default color as a cleared one.
                onLoadCleared(errorDrawable);
            }
        };
    }

    private CustomTarget<Bitmap> createBlurredArtworkTarget(ArtworkRequestState.Binding requestBinding) {
        return new CustomTarget<Bitmap>(BLURRED_WIDTH, BLURRED_HEIGHT) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // The copy lets the background keep showing the image after Glide takes back its
                // resource.
                if (isCurrent(requestBinding)) {
                    backgroundView.setImageBitmap(resource.copy(Bitmap.Config.ARGB_8888, false));
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                if (requestState.isCurrent(requestBinding)) {
                    backgroundView.setImageResource(android.R.color.black);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                onLoadCleared(errorDrawable);
            }
        };
    }

    private boolean isCurrent(ArtworkRequestState.Binding requestBinding) {
        return requestState.isCurrent(requestBinding) && isHostUsable();
    }

    private boolean isHostUsable() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
