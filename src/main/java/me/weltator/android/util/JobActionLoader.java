/*
 * Checks whether a user's job action is done, asking the server with "job/get" only when the local
 * prefs do not already mark it. The server's answer is stored. When that answer is negative, an
 * optional Precondition set through setPrecondition may still mark the action done locally and
 * report it with a "job" request. Errors from either request are ignored.
 */
package me.weltator.android.util;

import android.content.Context;

import me.weltator.android.bean.type.UserJobAction;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.UserJobPrefs;

public class JobActionLoader {

    /**
     * May stay null, in which case a negative server answer is stored as is.
     */
    Precondition precondition;

    public synchronized void fetchJob(final Context context, final UserJobAction action) {
        boolean isJobAction = UserJobPrefs.isJobAction(context, action);

        if (!isJobAction) {
            ApiClient.requestWithCallback("job/get", ApiClient.newParams().addParam("action", action.toString()), new ResponseCallback() {
                @Override
                public void onSuccess(DataMap response) {
                    boolean result = response.getBoolean("result");
                    UserJobPrefs.setJobAction(context, action, result);

                    // If the server says the job is not done, the local precondition decides. If
                    // it holds, the action is stored as done and reported to "job". The
                    // precondition field is read when the response arrives, not when the request
                    // is made.
                    if (!result && precondition != null) {
                        boolean precondiBool = precondition.isSatisfied();
                        UserJobPrefs.setJobAction(context, action, precondiBool);
                        if (precondiBool) {
                            reportJob(action);
                        }
                    }
                }

                @Override
                public void onError(Meta meta) {
                }
            });
        }
    }

    /**
     * The response and any error are discarded, so a failed report is not retried and the local
     * flag stays true.
     */
    private void reportJob(UserJobAction action) {
        ApiClient.requestWithCallback("job", ApiClient.newParams().addParam("action", action.toString()), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap response) {
            }
            @Override
            public void onError(Meta meta) {
            }
        });
    }

    public void setPrecondition(Precondition precondition) {
        this.precondition = precondition;
    }
}
