/*
 * Shows a titled grid dialog of share targets and, on a pick, starts an ACTION_SEND text intent
 * built from the fragment's arguments. newInstance stores the bundle as those arguments,
 * onCreateDialog fills the grid with CustomShareAdapter, and a click hands the matching
 * CustomSocial constant to share. share reads title and url, falling back to empty strings when no
 * arguments were set, and then either targets one package or goes through the system chooser.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import feed.reader.app.R;
import feed.reader.app.adapters.CustomShareAdapter;
import feed.reader.app.enums.CustomSocial;

import timber.log.Timber;

/**
 * A grid of share targets for the bundle made by AppUtils.createShareBundle. A pick sends the
 * title and url as text to that app; ANDROID opens the system chooser.
 */
public class ShareDialogFragment extends DialogFragment {

    public static ShareDialogFragment newInstance(Bundle bundle) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_share, null);
        GridView gridView = view.findViewById(R.id.share_grid);
        gridView.setAdapter(new CustomShareAdapter(getActivity()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid position is used as an ordinal, so a click at position n shares through
                // CustomSocial.values()[n]; the dialog closes once the intent has been started.
                share(CustomSocial.values()[position]);
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share_via);
        builder.setView(view);
        return builder.create();
    }

    private void share(CustomSocial social) {
        String title = "";
        String url = "";
        if (getArguments() != null) {
            title = getArguments().getString("title", "");
            url = getArguments().getString("url", "");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // With title "News" and url "u/a" the text is "News u/a"; with an empty title it is just
        // "u/a", with no leading space.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(title) ? url : title + " " + url);

        // A constant without a package name goes straight to the chooser and never reaches the
        // targeted send below.
        if (social.getPackageName() == null) {
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
            return;
        }
        try {
            intent.setPackage(social.getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            // That app is not installed: let the user pick another one
            Timber.e("share() error= %s", e.getMessage());
            // The package must be cleared first, or the chooser would still be limited to the
            // package whose start just failed.
            intent.setPackage(null);
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        }
    }
}
