/*
 * Lets the user look up a place by keyword and returns the chosen PlaceInfo to its caller as the
 * activity result. Each text change puts the trimmed text on a shared queue. A background
 * SearchSuggester thread takes only the newest queued keyword, fetches suggestions and posts them
 * to mMessageHandler, which refreshes the list on the UI thread. A search from the keyboard or a
 * tapped suggestion runs SearchTask. One match is returned at once; several open
 * SearchLocationResultActivity, whose OK result is passed straight back.
 */
package net.daum.android.air.activity.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.SearchEditText;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.MapDao;

public final class SearchLocationActivity extends BaseActivity {
	private static final String TAG = SearchLocationActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final int MESSAGE_SUGGEST_NETWORK_ERROR = 1;
	private static final int MESSAGE_SUGGEST_RESULT = 2;
	private static final String FILTER = "mypeople";

	private Activity mThis = this;
	private SearchEditText mSearchEditText;
	private ListView mSearchResultListView;
	private SearchLocationAdapter mAdapter;
	private Toast mNetworkErrorToast;
	/**
	 * Unbounded queue between two threads: the UI thread adds keywords in the TextWatcher and the
	 * suggester thread removes them.
	 */
	private LinkedBlockingQueue<String> mKeywordQueue = new LinkedBlockingQueue<String>();
	private Thread mSuggesterThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_location_main);
		setHeaderTitle(R.string.title_search_location, 1);
		initialize();
		wireUpControls();
		startSearchSuggester();
	}

	@Override
	protected void onDestroy() {
		if (mSuggesterThread != null) {
			// Interrupting ends the suggester loop through InterruptedException from take(). If
			// the thread is inside a network call, the interrupt flag stays set and the next
			// take() throws at once.
			mSuggesterThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// The result list's OK data already holds PLACE_INFO, so it becomes this
				// activity's result unchanged.
				case C.ActivityRequest.SHOW_SEARCH_RESULT_LIST:
					setResult(resultCode, data);
					finish();
					break;
			}
		}
	}

	private void initialize() {
		mNetworkErrorToast = AirToastManager.getToastMessageCustom(R.string.error_message_network_short, Toast.LENGTH_SHORT);
		mSearchEditText = (SearchEditText) findViewById(R.id.searchEdit);
		mSearchResultListView = (ListView) findViewById(R.id.searchResultListView);
	}

	private void wireUpControls() {
		mAdapter = new SearchLocationAdapter(getApplicationContext());
		mSearchResultListView.setAdapter(mAdapter);
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence cs, final int start, final int before, final int count) {
				String keyword = cs.toString()
						.trim();
				// Every change is queued, including an empty string after the field is cleared;
				// the suggester turns that into an empty suggestion list.
				mKeywordQueue.add(keyword);
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});

		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				boolean consumed = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearchAction();
					consumed = true;
				}
				// Returning false for any other action lets the editor do its default handling.
				return consumed;
			}
		});

		mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				String keyword = mAdapter.getItem(position);
				if (ValidationUtils.isEmpty(keyword) == false) {
					new SearchTask(keyword).execute();
				}
			}
		});
	}

	private void onSearchAction() {
		String inputText = mSearchEditText.getText()
				.toString()
				.trim();
		if (inputText.length() > 0) {
			new SearchTask(inputText).execute();
		}
	}

	/**
	 * Runs one place search off the UI thread and maps the outcome to SUCCESS, FAIL_NETWORK or
	 * FAIL_SEARCH_NO_RESULT for onPostExecute.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Integer> {
		private static final int SUCCESS = 0;
		private static final int FAIL_NETWORK = 1;
		private static final int FAIL_SEARCH_NO_RESULT = 3;

		private String mKeyword;
		private ArrayList<PlaceInfo> mResult;

		private ProgressDialog mProgressDialog;
		/**
		 * Set when the user backs out of the progress dialog. The background search still
		 * completes, but its result is then ignored.
		 */
		private boolean isCancel = false;

		public SearchTask(final String keyword) {
			this.mKeyword = keyword;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = beginBusy(R.string.map_finding_location, new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
					boolean handled = false;
					// The back key is consumed on both down and up, but only ACTION_UP cancels, so
					// one press cancels once.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							try {
								mProgressDialog.cancel();
							} catch (Exception e) {
							}
							isCancel = true;
						}
						handled = true;
					}

					return handled;
				}
			});
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			try {
				mResult = MapDao.searchQuery(mKeyword, 0.0, 0.0);
			} catch (Exception e) {
				// Any exception from the query is reported as a network failure.
				return FAIL_NETWORK;
			}
			if (mResult.size() == 0) {
				return FAIL_SEARCH_NO_RESULT;
			}
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			if (isCancel == false) {
				endBusy();
				switch (result.intValue()) {
					case SUCCESS:
						// With exactly one match, the place is returned without showing a list;
						// with two or more, the list activity is opened.
						if (mResult.size() == 1) {
							// Reusing the launching intent sends the caller's own extras back
							// along with PLACE_INFO.
							Intent intent = getIntent();
							intent.putExtra("PLACE_INFO", mResult.get(0));
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							Intent intent = new Intent(mThis, SearchLocationResultActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("SEARCH_KEYWORD", mKeyword);
							intent.putExtra("SEARCH_RESULT", mResult);
							startActivityForResult(intent, C.ActivityRequest.SHOW_SEARCH_RESULT_LIST);
						}
						break;
					case FAIL_NETWORK:
						showMessage(R.string.error_title_network, R.string.error_message_network);
						break;
					case FAIL_SEARCH_NO_RESULT:
						showMessage(R.string.error_title_no_search_result, R.string.error_message_no_search_result);
						break;
				}
			}
		}
	}

	private void startSearchSuggester() {
		mSuggesterThread = new Thread(new SearchSuggester());
		mSuggesterThread.start();
	}

	/**
	 * Takes typed keywords from the queue, keeping only the latest one, and posts suggestions to the handler.
	 */
	private class SearchSuggester implements Runnable {
		private ArrayList<String> mKeywordListForDrain = new ArrayList<String>();
		private String mKeyword;

		@Override
		public void run() {
			while (true) {
				try {
					// take() blocks until a keyword arrives; drainTo then empties the backlog so
					// only the newest is queried. Example: if "s", "se" and "seo" are queued, take
					// gives "s", the drain gets ["se", "seo"], and "seo" is used.
					mKeyword = mKeywordQueue.take();
					mKeywordListForDrain.clear();
					mKeywordQueue.drainTo(mKeywordListForDrain);
					if (mKeywordListForDrain.size() > 0) {
						mKeyword = mKeywordListForDrain.get(mKeywordListForDrain.size() - 1);
					}
					ArrayList<String> result = null;
					try {
						// An empty keyword produces an empty list without a network call, which
						// clears the suggestions.
						if (mKeyword.length() == 0) {
							result = new ArrayList<String>();
						} else {
							result = MapDao.suggestQuery(mKeyword);
						}
						// A null result from suggestQuery posts nothing, so the list keeps its
						// current items.
						if (result != null) {
							Message message = Message.obtain(mMessageHandler, MESSAGE_SUGGEST_RESULT, result);
							mMessageHandler.sendMessage(message);
						}
					} catch (Exception e) {
						// Any failure of the suggestion query is reported to the UI thread as a
						// network error; the loop then waits for the next keyword.
						Message message = Message.obtain(mMessageHandler, MESSAGE_SUGGEST_NETWORK_ERROR, null);
						mMessageHandler.sendMessage(message);
					}
				} catch (InterruptedException ignore) {
					return;
				}
			}
		}
	}

	/**
	 * Created along with the activity, so this Handler uses that thread's looper; the adapter is
	 * therefore changed only there.
	 */
	private Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MESSAGE_SUGGEST_NETWORK_ERROR:
				// Toggles the toast: a second error while it is still showing hides it instead of
				// showing it again.
				if (mNetworkErrorToast != null) {
					if (mNetworkErrorToast.getView()
							.isShown()) {
						mNetworkErrorToast.cancel();
					} else {
						mNetworkErrorToast.show();
					}
				}
				break;
			case MESSAGE_SUGGEST_RESULT:
				ArrayList<String> result = (ArrayList<String>) msg.obj;
				if (result != null) {
					mAdapter.changeDataSet(result);
				}
				break;
			}
		}
	};
}
// ~ END OF FILE
