/*
 * Decides on each call whether to show a rating prompt and, when shown, sends the user to the
 * store page or to an email composer depending on the stars given. initializeAppRater increments a
 * persisted launch counter, records the first-launch time once, and calls showRateDialog only when
 * both thresholds are met. The OK button and a high rating on the bar both lead to
 * onRateAppClicked, which reads mRatingBar and dismisses mAlertDialog, so showRateDialog must set
 * both fields first. A persisted disable flag, set by "no thanks" or by rating while online, stops
 * later checks unless forced.
 */
package feed.reader.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import feed.reader.app.utils.NetworkUtils;
import feed.reader.app.utils.PrefUtils;

/**
 * Display an app rater dialog box
 */
public class AppRater {

    /**
     * Minimum whole days after the first recorded launch before the prompt may appear.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;
    /**
     * Minimum count of calls that pass the disabled check before the prompt may appear.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    private Context mContext;
    private AlertDialog mAlertDialog;
    private RatingBar mRatingBar;

    public AppRater() {

    }

    /**
     * The no-argument constructor leaves mContext null, and every method here passes mContext on.
     */
    public AppRater(Context context) {
        this.mContext = context;
    }

    /**
     * Display an app rater if user has satisfied some conditions
     *
     * @param force will just force display app rater regardless of satisfied conditions
     */
    public void initializeAppRater(boolean force) {
        // force only skips this check: the counter is still incremented and both thresholds below
        // must still pass, so a forced call does not always show the dialog.
        if (!force && PrefUtils.isDisableAppRater(mContext)) {
            return;
        }

        // The counter is persisted before the threshold test, so each call counts even when no
        // dialog appears.
        long launch_count = PrefUtils.getAppRaterLaunchCount(mContext);
        launch_count++;
        PrefUtils.setAppRaterLaunchCount(mContext, launch_count);

        // Get date of first launch
        Long date_firstLaunch = PrefUtils.getAppRaterDateFirstLaunch(mContext);
        // A stored 0 means the time was never recorded, so the first call stamps the current time
        // and the day threshold runs from then.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            PrefUtils.setAppRaterDateFirstLaunch(mContext, date_firstLaunch);
        }

        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The 1000L makes the product long arithmetic; 3 days gives 259,200,000 ms after the
            // first launch.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
                showRateDialog();
            }
        }
    }

    /**
     * Display app rater dialog box
     */
    @SuppressLint("InflateParams")
    private void showRateDialog() {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with a null parent because the dialog supplies its own container; the lint
        // warning for this is suppressed above.
        View view = inflater.inflate(R.layout.rating_bar, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        if (view != null) {
            mRatingBar = view.findViewById(R.id.rating_bar);
            if (mRatingBar != null) {
                mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Choosing 4 or more stars acts like OK at once; lower ratings wait for a
                        // button.
                        if (rating >= 4) {
                            onRateAppClicked();
                        }
                    }
                });
            }
            builder.setView(view);
        }

        builder.setTitle(mContext.getString(R.string.apprater_rate_this_app));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRateAppClicked();
            }
        });

        // "Not now" only dismisses, leaving counter and flag unchanged, so the dialog returns on
        // the next qualifying call.
        builder.setNeutralButton(R.string.apprater_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {

                }
            }
        });

        builder.setNegativeButton(R.string.apprater_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The persisted flag ends all later non-forced prompts.
                PrefUtils.setIsDisableAppRater(mContext, true);
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {

                }
            }
        });

        mAlertDialog = builder.create();
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    private void onRateAppClicked() {
        // Prompting is disabled only when online, so an offline user who rates is asked again
        // later.
        if (NetworkUtils.isConnected(mContext)) {
            PrefUtils.setIsDisableAppRater(mContext, true);
        }

        if (mRatingBar != null) {
            try {
                // The rating is truncated, so 3.5 stars counts as 3 and leads to email feedback,
                // while 4 or more opens the store.
                int rating = (int) mRatingBar.getRating();
                if (rating >= 4) {
                    openAppStore();
                } else {
                    sendEmail();
                }
            } catch (Exception e) {
                // A failure reading the rating falls back to the store page, as does a missing
                // rating bar below.
                openAppStore();
            }
        } else {
            openAppStore();
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    private void openAppStore() {
        try {
            // market: URI built from this app's package name; if no app handles it the exception
            // is swallowed and nothing happens.
            String url = String.format("market://details?id=%s", mContext.getPackageName());
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {

        }
    }

    private void sendEmail() {
        try {
            String url = String.format("mailto:%s", "feedback@mail.example");
            // ACTION_SENDTO with a mailto URI is offered only to email apps.
            mContext.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
        } catch (Exception ignored) {

        }
    }
}
