/*
 * Shows a failed Strava post on the main thread. Kind 0 hides the spinner, turns the answer's
 * "error" text and the HTTP status into a titled error, and broadcasts it as stravaErrorAction.
 */
package app.core;

import model.ConfigDictionary;

public final class StravaErrorTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    ResortApp.showSpinner(null);
                    String msgText = ((ConfigDictionary) target).getString("error");
                    String errorText;
                    // Status 200 arrives here when a successful answer still carries an error key.
                    // A duplicate-activity message gets its own title and a hint to delete the
                    // Activity first.
                    if (value == 200 && msgText.contains("duplicate of activity")) {
                        errorText = "This log is already posted as an Activity";
                        msgText = " You can repost it after deleting the Activity in Strava.";
                    } else if (value == 429) {
                        errorText = "Unable to post log to Starva";
                        msgText = "Please try later";
                    } else {
                        // Any other status keeps the server's error text as the message.
                        errorText = "Error communicating with Strava";
                    }
                    Exception error = ConfigUtils.createError(errorText, msgText);
                    ResortApp.broadcastWithExtras(StravaUploader.stravaErrorAction, -1, error);
                    return;
                }
        }
    }

    public StravaErrorTask(Object obj, int value, int kind) {
        this.kind = kind;
        this.target = obj;
        this.value = value;
    }
}
