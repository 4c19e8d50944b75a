/*
 * Keeps at most one controller future at a time in controllerFuture. connect starts an
 * asynchronous build against MusicService's session and hands the controller, or the failure, to
 * the callbacks on the main executor. disconnect releases that future and clears the field so a
 * later connect can start over. The listener compares its own future with the field by identity,
 * so a reply that arrives after a disconnect or a reconnect is ignored.
 */
package top.beldator.musictv.player.session;

import android.content.ComponentName;
import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import top.beldator.musictv.player.service.MusicService;

/**
 * Builds a MediaController for {@link MusicService}. Callbacks run on the main thread and only
 * while isActive says the owner still wants them. One object can connect again after disconnect.
 */
public final class MediaControllerConnection {
    private final Context context;
    private final BooleanSupplier isActive;
    private final Consumer<MediaController> onConnected;
    private final Consumer<Exception> onError;
    /**
     * Null means idle; non-null means a build is pending or a controller is connected.
     */
    private ListenableFuture<MediaController> controllerFuture;

    public MediaControllerConnection(Context context, BooleanSupplier isActive,
                                     Consumer<MediaController> onConnected,
                                     Consumer<Exception> onError) {
        this.context = context;
        this.isActive = isActive;
        this.onConnected = onConnected;
        this.onError = onError;
    }

    public void connect() {
        // Calling connect again while a build is pending or a controller is connected does
        // nothing, so no second controller is created.
        if (controllerFuture != null) {
            return;
        }
        SessionToken token = new SessionToken(context,
                new ComponentName(context.getApplicationContext(), MusicService.class));
        ListenableFuture<MediaController> future =
                new MediaController.Builder(context, token).buildAsync();
        // The future is stored before the listener is added, so the identity check in the listener
        // already sees this future.
        controllerFuture = future;
        future.addListener(() -> {
            // A disconnect before the reply released this future; its result is dropped.
            if (controllerFuture != future) {
                return;
            }
            MediaController controller;
            try {
                controller = future.get();
            } catch (Exception error) {
                // Clearing the field on failure lets a later connect try again.
                controllerFuture = null;
                if (isActive.getAsBoolean()) {
                    onError.accept(error);
                }
                return;
            }
            // When the owner is no longer active, the controller is not delivered but stays held
            // by the future, so disconnect still releases it.
            if (isActive.getAsBoolean()) {
                onConnected.accept(controller);
            }
        }, ContextCompat.getMainExecutor(context));
    }

    public void disconnect() {
        if (controllerFuture != null) {
            // Media3 cancels the future if it is still pending, or releases the controller it
            // produced.
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
        }
    }
}
