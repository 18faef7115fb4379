/*
 * Stand-in for Dropbox's sign-in page, which can't be reached here. Given the request that the
 * Dropbox SDK started, it answers as the page does when the user agrees: AuthActivity.result
 * carries a new access token that DropboxServer accepts, and the app takes it when it resumes.
 */
package standin.dropbox;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

public final class DropboxSignIn {

    private DropboxSignIn() {
    }

    public static void agree(Intent request) {
        if (request == null || request.getComponent() == null
                || !AuthActivity.class.getName().equals(request.getComponent().getClassName())) {
            throw new IllegalStateException("The app has not started Dropbox's sign-in");
        }
        Intent result = new Intent();
        result.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:");
        result.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, DropboxServer.issueToken());
        // Every sign-in here is user "1".
        result.putExtra(AuthActivity.EXTRA_UID, "1");
        AuthActivity.result = result;
    }
}
