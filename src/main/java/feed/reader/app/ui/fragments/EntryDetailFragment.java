/*
 * Shows one stored entry, looked up by the id in the fragment's arguments. It fills the title,
 * date and author views, loads the content into a WebView at the text zoom chosen in settings, and
 * then sets up the related-posts pager or hides it. Each step catches its own exceptions and logs
 * them, so a failure in one leaves the others shown.
 */
package feed.reader.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import feed.reader.app.R;
import feed.reader.app.adapters.RelatedPostPagerAdapter;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.models.Entry;
import feed.reader.app.utils.MyDateUtils;
import feed.reader.app.utils.PrefUtils;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

import timber.log.Timber;

/**
 * One entry: title, date, author, its content in a WebView and the related posts below.
 */
public class EntryDetailFragment extends Fragment {

    // Text zoom in percent for each entry of pref_font_size_titles, smallest first
    private static final int[] FONT_SIZES = new int[]{75, 90, 100, 115, 130};

    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int mEntryId;

    /**
     * The id goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can read it again.
     */
    public static EntryDetailFragment newInstance(int entryId) {
        EntryDetailFragment fragment = new EntryDetailFragment();
        Bundle args = new Bundle();
        args.putInt("entry_id", entryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEntryId = getArguments().getInt("entry_id");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entry_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The entry is read synchronously each time the view is created.
        Entry entry = DatabaseHelper.getInstance(getActivity()).getEntry(mEntryId);
        // With no such row, the layout stays as inflated and the related posts are not set up
        // either.
        if (entry == null) {
            return;
        }

        TextView titleTextView = view.findViewById(R.id.entry_title);
        TextView dateTextView = view.findViewById(R.id.entry_date);
        TextView authorTextView = view.findViewById(R.id.entry_author);
        WebView webView = view.findViewById(R.id.entry_content);

        try {
            // Titles may hold markup or entities, as in the lists
            titleTextView.setText(Jsoup.parse(entry.getTitle(), "", Parser.htmlParser()).text());
        } catch (Exception e) {
            titleTextView.setText(entry.getTitle());
            Timber.e("onViewCreated(0) error= %s", e.getMessage());
        }

        // The date is a relative time when millis are stored, otherwise the parsed or raw date
        // string.
        dateTextView.setText(getDisplayDate(entry));

        if (TextUtils.isEmpty(entry.getAuthor())) {
            // GONE rather than empty text, so the missing author takes no space.
            authorTextView.setVisibility(View.GONE);
        } else {
            authorTextView.setText(entry.getAuthor());
        }

        try {
            // For example, a stored size of "3" gives index 3 and 115 percent, while an invalid
            // value gives 100 percent.
            webView.getSettings().setTextZoom(FONT_SIZES[getFontSizeIndex()]);
            // The entry url is the base, so relative links and images resolve against it
            String content = entry.getContent() != null ? entry.getContent() : "";
            // The last argument is the history URL, which is left null.
            webView.loadDataWithBaseURL(entry.getUrl(), content, "text/html", "UTF-8", null);
        } catch (Exception e) {
            Timber.e("onViewCreated(1) error= %s", e.getMessage());
        }

        setupRelatedPosts(view);
    }

    /**
     * Relative like the lists when date_millis is known, else the parsed date string.
     */
    private String getDisplayDate(Entry entry) {
        String date = entry.getDate();
        try {
            // A zero value means no time in millis was stored, so the date string is used instead.
            if (entry.getDateMillis() != 0) {
                // An entry posted three hours ago gives a string like "3 hours ago". Anything
                // under a minute is rounded at second resolution.
                CharSequence prettyTime = DateUtils.getRelativeTimeSpanString(entry.getDateMillis(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                if (!TextUtils.isEmpty(prettyTime)) {
                    date = prettyTime.toString();
                }
            } else {
                // If parsing yields nothing, the raw date string from the entry is kept.
                String parsedDate = MyDateUtils.parseTimestampToString(date);
                if (!TextUtils.isEmpty(parsedDate)) {
                    date = parsedDate;
                }
            }
        } catch (Exception e) {
            Timber.e("getDisplayDate() error= %s", e.getMessage());
        }
        return date;
    }

    /**
     * The stored font size is an index into pref_font_size_titles; out of range means the default.
     */
    private int getFontSizeIndex() {
        try {
            // A value that is not a number throws, and the method falls through to the default
            // index.
            int index = Integer.parseInt(PrefUtils.getEntryDetailFontSize(getActivity()));
            if (index >= 0 && index < FONT_SIZES.length) {
                return index;
            }
        } catch (Exception e) {
            Timber.e("getFontSizeIndex() error= %s", e.getMessage());
        }
        // Index 2 is 100 percent, the WebView's normal size.
        return 2;
    }

    private void setupRelatedPosts(View view) {
        View relatedLabel = view.findViewById(R.id.related_posts_label);
        ViewPager relatedPager = view.findViewById(R.id.related_posts_pager);
        try {
            RelatedPostPagerAdapter adapter = new RelatedPostPagerAdapter(getActivity(), mEntryId);
            // Only a non-empty adapter is attached. An error while building it falls through to
            // the hiding below, just as an empty result does.
            if (adapter.getCount() > 0) {
                relatedPager.setAdapter(adapter);
                return;
            }
        } catch (Exception e) {
            Timber.e("setupRelatedPosts() error= %s", e.getMessage());
        }
        // No related posts: hide the carousel together with its label
        relatedLabel.setVisibility(View.GONE);
        relatedPager.setVisibility(View.GONE);
    }
}
