/*
 * Runs the search page for the chosen source. Hot searches load when the page opens and on each
 * source change. Each edit of the field asks for suggestions, and any submission goes through
 * search. Submissions come from the keyboard, the search button, a hot search, a suggestion or a
 * phone form. search records the keyword, closes the suggestions and requests one page of
 * PAGE_SIZE songs. The shown page number changes only when that page's answer arrives. The phone
 * form is a local RemoteFormServer that runs only while its dialog is open.
 */
package top.beldator.musictv.ui.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import top.beldator.musictv.R;
import top.beldator.musictv.catalog.LxApiService;
import top.beldator.musictv.catalog.MusicApiProvider;
import top.beldator.musictv.catalog.SearchCatalogActions;
import top.beldator.musictv.catalog.SearchSuggestionActions;
import top.beldator.musictv.catalog.model.MusicInfo;
import top.beldator.musictv.remote.LocalIpv4Address;
import top.beldator.musictv.remote.RemoteFormServer;
import top.beldator.musictv.remote.RemoteWebContract;
import top.beldator.musictv.ui.common.SongListAdapter;
import top.beldator.musictv.ui.common.SourceSwitch;
import top.beldator.musictv.ui.common.TextListAdapter;
import top.beldator.musictv.ui.main.MainActivity;
import top.beldator.musictv.ui.player.PlayerActivity;

/** The Search tab: hot searches, suggestions while typing, paged results; a keyword may come from a phone. */
public class SearchFragment extends Fragment implements MainActivity.PrimaryPageKeyHandler {
    /**
     * Songs per request; it also sets the first row number of a page and decides whether a next
     * page may exist.
     */
    private static final int PAGE_SIZE = 20;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Back the two keyword adapters; clicked indexes are looked up here.
     */
    private final List<String> hotSearches = new ArrayList<>();
    private final List<String> suggestions = new ArrayList<>();
    private SearchCatalogActions searchActions;
    private SearchSuggestionActions suggestionActions;
    /**
     * Each pending request is cancelled before a new one of its kind starts and when the view is
     * destroyed.
     */
    private SearchCatalogActions.Operation hotOperation;
    private SearchCatalogActions.Operation searchOperation;
    private SearchSuggestionActions.Operation suggestionOperation;
    private SourceSwitch source;
    private EditText searchField;
    private RecyclerView suggestionList;
    private TextListAdapter hotAdapter;
    private TextListAdapter suggestionAdapter;
    private SongListAdapter resultAdapter;
    private TextView message;
    private TextView pageNumber;
    private View prevPage;
    private View nextPage;
    /**
     * The last searched text, null until the first search. Suggestions are skipped when the field
     * equals it, and a source change searches it again.
     */
    private String keyword;
    /**
     * The page on screen; it changes only when a search succeeds, so a failed page request keeps
     * the old number.
     */
    private int page = 1;
    /**
     * Set only while a started server and its dialog are open; the phone callback checks it to
     * drop late submissions.
     */
    private RemoteFormServer phoneForm;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchField = view.findViewById(R.id.etSearch);
        suggestionList = view.findViewById(R.id.rvTipSuggestions);
        message = view.findViewById(R.id.tvNoResults);
        pageNumber = view.findViewById(R.id.tvSearchPageNumber);
        prevPage = view.findViewById(R.id.btnSearchPrevPage);
        nextPage = view.findViewById(R.id.btnSearchNextPage);

        // With no configured API only the message is shown and nothing else is wired.
        LxApiService api = MusicApiProvider.get(requireContext());
        if (api == null) {
            showMessage(SourceSwitch.notConfigured(requireContext()));
            return;
        }
        searchActions = new SearchCatalogActions(api);
        suggestionActions = new SearchSuggestionActions(api);
        source = new SourceSwitch(view.findViewById(R.id.tvSource), changed -> {
            loadHotSearches();
            // A source change repeats the current keyword from page 1; before the first search
            // there is nothing to repeat.
            if (keyword != null) search(keyword, 1);
        });

        // Keywords sit in rows of chips; item_ranking_board is the app's one-line text row.
        hotAdapter = new TextListAdapter(R.layout.item_ranking_board, R.id.tvBoardName,
                index -> chooseKeyword(hotSearches.get(index)));
        RecyclerView hotList = view.findViewById(R.id.rvHotSearch);
        // Hot searches are laid out five per row.
        hotList.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        hotList.setAdapter(hotAdapter);
        suggestionAdapter = new TextListAdapter(R.layout.item_ranking_board, R.id.tvBoardName,
                index -> chooseKeyword(suggestions.get(index)));
        // Suggestions are laid out four per row.
        suggestionList.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        suggestionList.setAdapter(suggestionAdapter);
        resultAdapter = new SongListAdapter((songs, index) ->
                PlayerActivity.play(requireContext(), songs, index));
        RecyclerView results = view.findViewById(R.id.rvSearchResults);
        results.setLayoutManager(new LinearLayoutManager(requireContext()));
        results.setAdapter(resultAdapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including the setText made by chooseKeyword.
                loadSuggestions(s.toString().trim());
            }
        });
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false, so the system handles them.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            submitField();
            return true;
        });
        view.findViewById(R.id.btnSearch).setOnClickListener(v -> submitField());
        view.findViewById(R.id.btnScan).setOnClickListener(v -> openPhoneForm());
        // The neighbour of the shown page is requested; page itself changes only when that answer
        // succeeds.
        prevPage.setOnClickListener(v -> search(keyword, page - 1));
        nextPage.setOnClickListener(v -> search(keyword, page + 1));
        loadHotSearches();
    }

    @Override
    public void onDestroyView() {
        cancel(hotOperation);
        cancel(searchOperation);
        // The suggestion request has its own Operation type, so the cancel helper does not take
        // it.
        if (suggestionOperation != null) suggestionOperation.cancel();
        // Stops a running phone server together with the view.
        stopPhoneForm();
        super.onDestroyView();
    }

    /**
     * Returns true only for the search key when the field takes focus; other keys are left to the
     * caller.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The remote's search key goes to the keyword field.
        return keyCode == KeyEvent.KEYCODE_SEARCH && searchField.requestFocus();
    }

    private void loadHotSearches() {
        // A pending hot-search request from the old source is dropped first.
        cancel(hotOperation);
        hotOperation = searchActions.loadHotSearch(source.current(), new SearchCatalogActions.Callback<>() {
            @Override
            public void onSuccess(List<String> value) {
                onMain(() -> {
                    replace(hotSearches, value);
                    hotAdapter.setItems(hotSearches);
                });
            }

            @Override
            public void onFailure(SearchCatalogActions.Failure failure) {
                onMain(() -> {
                    // On failure the chips are emptied instead of keeping the previous source's
                    // words.
                    replace(hotSearches, new ArrayList<>());
                    hotAdapter.setItems(hotSearches);
                });
            }
        });
    }

    private void loadSuggestions(String text) {
        // The pending request is cancelled even when no new one follows, so an old answer cannot
        // reopen the list.
        if (suggestionOperation != null) suggestionOperation.cancel();
        // Empty text, or text equal to the searched keyword such as the one set by chooseKeyword,
        // closes the list.
        if (text.isEmpty() || text.equals(keyword)) {
            suggestionList.setVisibility(View.GONE);
            return;
        }
        // The text is kept for the check made when the answer arrives.
        suggestionOperation = suggestionActions.load(text, source.current(), new SearchSuggestionActions.Callback() {
            @Override
            public void onSuccess(List<String> value) {
                onMain(() -> {
                    replace(suggestions, value);
                    suggestionAdapter.setItems(suggestions);
                    // A search started since then has closed the suggestions.
                    boolean open = !value.isEmpty() && !text.equals(keyword);
                    suggestionList.setVisibility(open ? View.VISIBLE : View.GONE);
                });
            }

            @Override
            public void onFailure(SearchSuggestionActions.Failure failure) {
                // A failure only hides the list; the adapter keeps its old items.
                onMain(() -> suggestionList.setVisibility(View.GONE));
            }
        });
    }

    private void submitField() {
        // The field is trimmed, and blank text starts no search.
        String text = searchField.getText().toString().trim();
        if (!text.isEmpty()) search(text, 1);
    }

    private void chooseKeyword(String chosen) {
        // The keyword is set first, so the field's change asks for no suggestions.
        keyword = chosen;
        // setText fires afterTextChanged, and loadSuggestions then finds the text equal to keyword
        // and keeps the list closed.
        searchField.setText(chosen);
        search(chosen, 1);
    }

    private void search(String text, int requestedPage) {
        // The keyword is recorded when the request starts, before any answer.
        keyword = text;
        if (suggestionOperation != null) suggestionOperation.cancel();
        // A chosen suggestion's focus goes to the search button before the suggestions close.
        if (suggestionList.hasFocus()) requireView().findViewById(R.id.btnSearch).requestFocus();
        // Closing the list here also hides suggestions whose answer is still pending.
        suggestionList.setVisibility(View.GONE);
        // An earlier request is cancelled, so a slower earlier answer cannot overwrite this page.
        cancel(searchOperation);
        searchOperation = searchActions.search(text, source.current(), requestedPage, PAGE_SIZE,
                new SearchCatalogActions.Callback<>() {
                    @Override
                    public void onSuccess(List<MusicInfo> songs) {
                        onMain(() -> {
                            // page is updated only on success.
                            page = requestedPage;
                            // For page 3 the second argument is (3 - 1) * 20 + 1 = 41, the
                            // position of that page's first song in the whole result.
                            resultAdapter.setSongs(songs, (page - 1) * PAGE_SIZE + 1);
                            pageNumber.setText(String.valueOf(page));
                            // The previous button is enabled only beyond page 1.
                            prevPage.setEnabled(page > 1);
                            // A full page may have a next one; a short page is the last.
                            nextPage.setEnabled(songs.size() == PAGE_SIZE);
                            if (songs.isEmpty()) {
                                showMessage(getString(R.string.search_empty));
                            } else {
                                message.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(SearchCatalogActions.Failure failure) {
                        // A failure leaves the earlier results, page number and buttons as they
                        // were.
                        onMain(() -> showMessage(getString(R.string.library_operation_failed)));
                    }
                });
    }

    /** Runs the phone form while its dialog is shown; a keyword sent from the phone is searched. */
    private void openPhoneForm() {
        // A server still running from an earlier dialog is stopped first.
        stopPhoneForm();
        // find may return null; the dialog then shows a loopback address.
        String host = LocalIpv4Address.find();
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialog)
                .setTitle(R.string.search_title)
                .setMessage(getString(R.string.search_subtitle,
                        RemoteWebContract.url(host == null ? "127.0.0.1" : host, RemoteWebContract.SEARCH_PATH)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The server serves a form with one text field named keyword at SEARCH_PATH and takes
        // submissions at SEARCH_SUBMIT_PATH.
        RemoteFormServer server = new RemoteFormServer(getString(R.string.search_title),
                RemoteWebContract.SEARCH_PATH, RemoteWebContract.SEARCH_SUBMIT_PATH,
                values -> mainHandler.post(() -> {
                    // A submission that arrives after the dialog closed or the view went away is
                    // ignored.
                    if (phoneForm == null || getView() == null) return;
                    // Dismissing runs the dismiss listener, which stops the server and clears
                    // phoneForm.
                    dialog.dismiss();
                    // The trimmed keyword is set into the field and searched from page 1.
                    chooseKeyword(values.get("keyword").trim());
                }),
                new RemoteFormServer.Field("keyword", getString(R.string.search_hint), "text"));
        // If the server cannot start, only the failure message is shown: no dialog opens and
        // phoneForm stays null.
        try {
            server.start();
        } catch (IOException error) {
            showMessage(getString(R.string.library_operation_failed));
            return;
        }
        // Assigned only once the server has started.
        phoneForm = server;
        // Every way the dialog closes, whether cancel, back or a phone submission, stops the
        // server.
        dialog.setOnDismissListener(d -> stopPhoneForm());
        dialog.show();
    }

    private void stopPhoneForm() {
        // Clearing the field afterwards makes repeated calls do nothing.
        if (phoneForm != null) phoneForm.stop();
        phoneForm = null;
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * The list is cleared and refilled rather than replaced, because each adapter was handed this
     * same list object.
     */
    private static void replace(List<String> target, List<String> values) {
        target.clear();
        target.addAll(values);
    }

    /**
     * A request is still null before its first start.
     */
    private static void cancel(SearchCatalogActions.Operation operation) {
        if (operation != null) operation.cancel();
    }

    /** Answers may come on a network thread: the page changes on the main thread, while it has a view. */
    private void onMain(Runnable change) {
        // A change posted after onDestroyView finds no view and is dropped.
        mainHandler.post(() -> {
            if (getView() != null) change.run();
        });
    }
}
