package app.core;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import c6.ConfigDictionary;
import g7.ResultHolder;
import i0.IntCallback;
import n1.InitCallback;
import p5.ScrollList;
import u8.DetailDialogFragment;
import ya.Preconditions;

public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public MainThreadTask(List initCallbacks, int reason, Throwable result) {
        this.kind = 3;
        Preconditions.checkNotNull(initCallbacks, "initCallbacks cannot be null");
        this.target = new ArrayList<>(initCallbacks);
        this.value = reason;
    }

    public MainThreadTask(int result, ScrollList list) {
        this.kind = 4;
        this.value = result;
        this.target = list;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    ResortApp.showSpinner(null);
                    String msgText = ((ConfigDictionary) target).getString("error");
                    int code = value;
                    String errorText;
                    if (code == 200 && msgText.contains("duplicate of activity")) {
                        errorText = "This log is already posted as an Activity";
                        msgText = " You can repost it after deleting the Activity in Strava.";
                    } else if (code == 429) {
                        errorText = "Unable to post log to Starva";
                        msgText = "Please try later";
                    } else {
                        errorText = "Error communicating with Strava";
                    }
                    Exception error = ConfigUtils.createError(errorText, msgText);
                    ResortApp.broadcastWithExtras(StravaUploader.stravaErrorAction, -1, error);
                    return;
                }
            case 1:
                ((com.google.android.gms.common.api.internal.i0_2) target).h(value);
                return;
            case 2:
                ((com.google.android.material.datepicker.m_2) target).h.l0(value);
                return;
            case 3:
                {
                    ArrayList callbacks = (ArrayList) target;
                    int size = callbacks.size();
                    int i = 0;
                    if (value != 1) {
                        for (; i < size; i++) {
                            ((InitCallback) callbacks.get(i)).onFailed();
                        }
                    } else {
                        for (; i < size; i++) {
                            ((InitCallback) callbacks.get(i)).onInitialized();
                        }
                    }
                    return;
                }
            case 4:
                ((RecyclerView) target).l0(value);
                return;
            case 5:
                {
                    IntCallback callback = (IntCallback) ((ResultHolder) target).value;
                    if (callback != null) {
                        callback.onValue(value);
                    }
                    return;
                }
            default:
                ((DetailDialogFragment) target).update(value);
                return;
        }
    }

    public MainThreadTask(Object obj, int value, int kind) {
        this.kind = kind;
        this.target = obj;
        this.value = value;
    }
}
