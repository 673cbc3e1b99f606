/*
 * Hosts two tab panels, emoticons and charcons, held in mAttachTabs by index, and shows the one
 * that mCurrentTab points at. The emoticon panel is obtained during inflation. The charcon panel
 * is inflated only when its tab is first clicked, and it then gets the popup from
 * getAttachPopup(). initialize, refreshList and onVisible forward to the current tab. onClick
 * switches the tab selection and visibility and updates mCurrentTab.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.domain.AirEmoticon;

public class TalkAttachEmoticonAndCharaconPanel extends TalkAttachPanel implements View.OnClickListener {

	/**
	 * Slot TAB_CHARCCON stays null until the charcon tab is first chosen, so code that touches the
	 * non-current tab checks for null.
	 */
	private TalkAttachPanel[] mAttachTabs;
	/**
	 * Holds 0 or 1, so 1 - mCurrentTab always indexes the other tab.
	 */
	private int mCurrentTab = TAB_EMOTICON;

	private static final int TAB_EMOTICON = 0;
	private static final int TAB_CHARCCON = 1;

	public TalkAttachEmoticonAndCharaconPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(TalkContentAttachMenuPopup attachMenuPopup) {
		super.initialize(attachMenuPopup);
		// Requires that initView has already filled mAttachTabs. Only the current tab receives the
		// popup here; a charcon tab inflated later receives it in onClick.
		mAttachTabs[mCurrentTab].initialize(attachMenuPopup);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}

	private void initialize() {
		initView();
		refreshList();
	}

	private void initView() {

		Context context = getContext();
		View tab = findViewById(R.id.tab_charcon);
		tab.setOnClickListener(this);

		tab = findViewById(R.id.tab_emoticon);
		tab.setOnClickListener(this);
		// The emoticon tab starts out selected, which matches the default of mCurrentTab.
		tab.setSelected(true);

		// emoticon tab의 경우엔 기본적으로 획득해놓고 사용하므로 특정 이모티콘을 고정으로 사용 한다
		AirEmoticon emoticon = AirEmoticonManager.getInstance().getAllEmoticon().get(0);
		// get(0) needs the manager to hold at least one emoticon; an empty list throws
		// IndexOutOfBoundsException.
		ImageView imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageDrawable(emoticon.getDrawable(context));

		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText("(\u25cf\u00af \u2200 \u00af\u25cf)");

		mAttachTabs = new TalkAttachPanel[2];

		// The stub replaces itself with the panel when inflated, so if it is already gone, the
		// panel is looked up by its own id.
		ViewStub emoticonTabStub = (ViewStub) findViewById(R.id.tab_emoticon_stub);
		if (emoticonTabStub != null) {
			mAttachTabs[TAB_EMOTICON] = (TalkAttachPanel) emoticonTabStub.inflate();
		} else {
			mAttachTabs[TAB_EMOTICON] = (TalkAttachPanel) findViewById(R.id.tabEmoticon);
		}
	}

	@Override
	public void refreshList() {
		mAttachTabs[mCurrentTab].refreshList();
	}

	public void refreshList(int refreshType) {
		// Only refreshType 3 reloads the current tab; any other value is ignored.
		if (refreshType == 3) {
			mAttachTabs[mCurrentTab].refreshList();
		}
	}

	@Override
	protected void onVisible() {
		mAttachTabs[mCurrentTab].setVisibility(VISIBLE);
		// The other tab is hidden only if it has been created.
		if (mAttachTabs[1 - mCurrentTab] != null) {
			mAttachTabs[1 - mCurrentTab].setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The clicked tab is marked selected, and the other tab header is deselected in the
		// matching branch below.
		v.setSelected(true);
		if (v.getId() == R.id.tab_emoticon) {
			View tab = findViewById(R.id.tab_charcon);
			tab.setSelected(false);
			mAttachTabs[TAB_EMOTICON].setVisibility(VISIBLE);
			if (mAttachTabs[TAB_CHARCCON] != null) {
				mAttachTabs[TAB_CHARCCON].setVisibility(GONE);
			}
			mCurrentTab = TAB_EMOTICON;
		} else {
			mAttachTabs[TAB_EMOTICON].setVisibility(GONE);
			View tab = findViewById(R.id.tab_emoticon);
			tab.setSelected(false);

			// the charcon tab is inflated lazily on first selection
			if (mAttachTabs[TAB_CHARCCON] == null) {
				ViewStub charconTabStub = (ViewStub) findViewById(R.id.tab_charcon_stub);
				if (charconTabStub != null) {
					mAttachTabs[TAB_CHARCCON] = (TalkAttachPanel) charconTabStub.inflate();
					// The freshly inflated charcon panel is given this panel's popup, because the
					// earlier initialize call reached only the tab that was current then.
					mAttachTabs[TAB_CHARCCON].initialize(getAttachPopup());
					mAttachTabs[TAB_CHARCCON].setVisibility(VISIBLE);
				} else {
					mAttachTabs[TAB_CHARCCON] = (TalkAttachPanel) findViewById(R.id.tabCharcon);
				}
			} else {
				mAttachTabs[TAB_CHARCCON].setVisibility(VISIBLE);
			}
			mCurrentTab = TAB_CHARCCON;
		}
	}
}
