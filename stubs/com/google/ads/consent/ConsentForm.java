// Stand-in for the consent SDK's ConsentForm (no consent server here): a plain dialog offers the answers
// that the builder enabled; the pick is saved on this device and handed to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> answers;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        answers = builder.answers;
    }

    /**
     * This stub always reports the form as loaded on the next main-looper turn and never calls
     * onConsentFormError; the SDK fetches its form over the network, and that can fail.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        String[] labels = new String[answers.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = answers.get(i) == ConsentStatus.PERSONALIZED ? "Personalised ads" : "Non-personalised ads";
        }
        final ConsentStatus[] picked = {ConsentStatus.UNKNOWN};
        new AlertDialog.Builder(context)
                .setTitle("Ad privacy")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picked[0] = answers.get(which);
                        ConsentInformation.getInstance(context).setConsentStatus(picked[0]);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onConsentFormClosed(picked[0], false);
                    }
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private final List<ConsentStatus> answers = new ArrayList<>();

        /**
         * privacyUrl is ignored in this stub, whereas the SDK shows it in its form.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** Offers the personalised answer. */
        public Builder c() {
            answers.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        /** Offers the non-personalised answer. */
        public Builder b() {
            answers.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
