package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import feed.reader.app.R;
import feed.reader.app.enums.Theme;
import feed.reader.app.utils.PrefUtils;

import timber.log.Timber;

/**
 * Lets the user pick the app theme. The pick is only stored; MainActivity's preference listener
 * recreates the activity in it.
 */
public class ThemeDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays 0, the first theme, when the stored name is missing or names no constant.
        int checkedItem = 0;
        try {
            checkedItem = Theme.valueOf(PrefUtils.getAppTheme(getActivity())).ordinal();
        } catch (Exception e) {
            Timber.e("onCreateDialog() error= %s", e.getMessage());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.nav_drawer_themes);
        // theme_titles lists the titles in the enum's order, so the index is the constant
        builder.setSingleChoiceItems(R.array.theme_titles, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed before storing, so the recreated activity does not restore the dialog
                dismiss();
                // Only stored here. The activity picks the new theme up through its preference
                // listener.
                PrefUtils.setAppTheme(getActivity(), Theme.values()[which]);
            }
        });
        // Cancel stores nothing, so the current theme stays.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
