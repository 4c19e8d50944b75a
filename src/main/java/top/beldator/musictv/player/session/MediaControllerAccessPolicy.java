package top.beldator.musictv.player.session;

/**
 * Decides which connected controllers may use the session's private custom commands (the sleep
 * timer). Only controllers of this app's own package get them.
 */
public final class MediaControllerAccessPolicy {
    private MediaControllerAccessPolicy() {
    }

    public static boolean grantsPrivateCommands(String ownPackage, String controllerPackage) {
        return ownPackage != null && ownPackage.equals(controllerPackage);
    }
}
