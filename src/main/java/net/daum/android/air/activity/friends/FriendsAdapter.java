/*
 * Binds a list of AirUser rows into reusable friend-list row views, with the row content chosen by
 * a numeric list type. It can also build a map from index-bar sections to the first row position
 * whose chosung falls in each section. The constructor stores the items through setItems, which
 * rebuilds that map when the indexer is enabled. getSections switches between portrait and
 * landscape section sets by window rotation and rebuilds the map whenever the orientation flips.
 * getView reuses the view holder kept as the row's tag, then fills the name, status, photo and
 * per-type buttons; list types 4 and 6 route button clicks to confirmation popups or an unblock
 * task on the parent activity.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.setting.BlockFriendsListActivity;
import net.daum.android.air.activity.task.WasBlockFriendTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.HangulUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;

public class FriendsAdapter extends ArrayAdapter<AirUser> implements FriendSectionIndexer {
  private static final String    FILTER = "mypeople";
  private static final boolean   TR_LOG = false;
  private static final String    TAG    = FriendsAdapter.class.getSimpleName();

  private BaseActivity           mParentActivity;
  private LayoutInflater         mInflater;
  private AirProfileImageLoader  mImageLoader = null;
  /**
   * Returns true for every event, so the row's own view consumes all touches and its pressed and
   * click handling never runs; it is set only on rows of list types 4 and 6, leaving the row
   * button as the interactive part.
   */
  private View.OnTouchListener   mNonePressableTouchListener;

  private int                    mListType;
  /**
   * Looked up in the parent activity's layout, so it is null when that layout has no such view;
   * drawSectionText checks for that.
   */
  private TextView               mIndexScrollText;

  private AirTopic               mTopic;
  // use custom theme
  private AirCustomThemeManager  mCustomThemeManager = AirCustomThemeManager.getInstance();

  /**
   * Starts as the same list handed to ArrayAdapter, but setItems later replaces only this field,
   * and getCount and getView read it rather than the superclass list.
   */
  private ArrayList<AirUser>     mItems;

  // section indexer
  private boolean                mUseSectionIndexer    = false;
  /**
   * Section labels and scope strings are read once from the locale manager when the adapter is
   * created, so a later locale change is not picked up by an existing adapter.
   */
  private String[]               mSectionsPortrait     = AirLocaleManager.getInstance().getSectionsPortrait();
  private String[]               mSectionsLandscape    = AirLocaleManager.getInstance().getSectionsLandscape();
  private String[]               mSectionScopePortrait = AirLocaleManager.getInstance().getSectionScopePortrait();
  private String[]               mSectionScopeLandscape= AirLocaleManager.getInstance().getSectionScopeLandscape();
  /**
   * A section with no matching row has no entry here, which getPositionForSection reports as -1.
   */
  private HashMap<Integer, Integer> mSectionIndexer    = new HashMap<Integer, Integer>(); // section index -> item position
  /**
   * Records which section set the map was last built for, so getSections can tell when the
   * rotation has changed.
   */
  private boolean                mIsSectionLandscape   = false;

  public FriendsAdapter(BaseActivity parentActivity, int rowResourceIds,
      ArrayList<AirUser> items, int listType) {
    // A null topic passed down means isBlueAndWhiteEnabled is always false for adapters built this
    // way.
    this(parentActivity, rowResourceIds, items, listType, false);
  }

  public FriendsAdapter(BaseActivity parentActivity, int viewResourceId,
      ArrayList<AirUser> items, int listType, boolean useSectionIndexer) {
    this(parentActivity, viewResourceId, items, null, listType, useSectionIndexer);
  }

  public FriendsAdapter(BaseActivity parentActivity, int viewResourceId,
      ArrayList<AirUser> items, AirTopic topic, int listType, boolean useSectionIndexer) {
    super(parentActivity, viewResourceId, items);
    // This must be set before setItems runs at the end of the constructor, because setItems uses
    // it to decide whether to build the section map.
    mUseSectionIndexer = useSectionIndexer;
    mParentActivity = parentActivity;
    mInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mListType = listType;
    mIndexScrollText = (TextView)mParentActivity.findViewById(R.id.indexScrollText);
    mTopic = topic;
    mImageLoader = AirProfileImageLoader.getInstance();
    mNonePressableTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    };
    // Called last so the section arrays and map, set up by field initializers, already exist when
    // createSectionIndxer runs.
    setItems(items);
  }

  /**
   * Swaps the list reference and, when the indexer is on, rebuilds the section map; it does not
   * notify the list view, so the caller must refresh the view itself.
   */
  public void setItems(ArrayList<AirUser> items) {
    mItems = items;
    if (mUseSectionIndexer == true) {
      createSectionIndxer();
    }
  }

  @Override
  public int getCount() {
    // A null list counts as zero rows instead of failing.
    return mItems == null ? 0 : mItems.size();
  }

  /**
   * Flags appear only when the lab preference is on, a topic was given and the list type is 2; the
   * topic check also keeps getView from dereferencing a null mTopic.
   */
  private boolean isBlueAndWhiteEnabled() {
    return AirPreferenceManager.getInstance().getLabBlueAndWhiteEnabled()
        && mTopic != null
        && mListType == 2;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view = convertView;
    FriendListChildViewWrapper wrapper = null;
    // A new row gets its holder stored as the tag, and theme backgrounds and colours are applied
    // only here, so recycled rows keep the styling from when they were inflated.
    if (view == null) {
      view = mInflater.inflate(R.layout.friends_list_row, null);
      wrapper = new FriendListChildViewWrapper(view);
      view.setTag(wrapper);

      // The flag view is added only at inflation, so a recycled row has a flag view only if it was
      // created while this condition held.
      if (isBlueAndWhiteEnabled() == true) {
        wrapper.inflateBlueAndWhiteFlag();
      }

      // set theme
      view.findViewById(R.id.rowFrameLayout).setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_common_list_item_bg));
      wrapper.getNameText().setTextColor(mCustomThemeManager.getThemeColorStateList(R.drawable.theme_common_list_item_font_color));
    } else {
      wrapper = (FriendListChildViewWrapper) view.getTag();
    }

    AirUser findUser = null;
    // A position past the end of the list leaves user null, and the view is then returned without
    // rebinding, still showing whatever a recycled row held.
    if (mItems.size() > position) {
      findUser = mItems.get(position);
    }
    final AirUser user = findUser;
    if (user != null) {
      wrapper.getPhotoLayout().setClickable(false);
      // Set only in the type 6 branch when the delete button is chosen, and read later to show the
      // deleted-number note in the status area.
      boolean deletedInContact = false;
      switch (mListType) {
        case 1:
          bindIndexField(position, user, wrapper);
          wrapper.getNameText().setText(user.getName());
          break;
        // The not-friend label is picked in order: unregistered first, then withdrawn or blocked
        // overwrite it, so an unregistered and blocked user shows the blocked label, and withdrawn
        // wins over blocked.
        case 2:
        {
          boolean notFriend = false;
          wrapper.getNameText().setText(user.getName());
          if (user.isUnregisteredUser() == true) {
            wrapper.getBlockOrWithdrawUserText().setText(R.string.bracket_for_unregistered);
            notFriend = true;
          }
          if (user.isWithdrawedUser() == true) {
            wrapper.getBlockOrWithdrawUserText().setText(R.string.bracket_for_exited_friend);
            notFriend = true;
          } else if (user.isBlocked() == true) {
            wrapper.getBlockOrWithdrawUserText().setText(R.string.bracket_for_blocked);
            notFriend = true;
          }
          if (notFriend == true) {
            wrapper.getBlockOrWithdrawUserText().setVisibility(View.VISIBLE);
          } else {
            wrapper.getBlockOrWithdrawUserText().setVisibility(View.GONE);
          }
          // Rows that are not friends get a solid colour, and the others get the theme drawable
          // again, because a recycled row may still carry the colour from an earlier bind.
          if (notFriend == true) {
            view.setBackgroundColor(mParentActivity.getResources().getColor(
                R.color.default_list_not_friend));
          } else {
            view.setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_common_list_item_bg));
          }
          // The topic decides the flag per user key: keys it reports as right-side get the blue
          // flag, and all others get the white one.
          if (isBlueAndWhiteEnabled() == true) {
            if (mTopic.isRightSidePkKey(user.getPkKey()) == true) {
              wrapper.getBlueAndWhiteFlagImage().setImageResource(R.drawable.friend_ico_flag_blue);
            } else {
              wrapper.getBlueAndWhiteFlagImage().setImageResource(R.drawable.friend_ico_flag_white);
            }
          }
        }
          break;
        // This branch lists blocked users: the button's click starts WasBlockFriendTask for the
        // user's key with both flags false, but only when the parent is BlockFriendsListActivity.
        case 4:
          bindIndexField(position, user, wrapper);
          wrapper.getBaseView().setOnTouchListener(mNonePressableTouchListener);
          wrapper.getNameText().setText(user.getName());
          wrapper.getButton().setVisibility(View.VISIBLE);
          wrapper.getButton().setTextColor(wrapper.getButton().getResources().getColorStateList(R.drawable.selector_btn_clear_text_color));
          wrapper.getButton().setText(R.string.settings_block_friends_release_btn_text);
          wrapper.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (mParentActivity instanceof BlockFriendsListActivity) {
                new WasBlockFriendTask((BlockFriendsListActivity) mParentActivity, user.getPkKey(), false, false).execute();
              }
            }
          });
          break;
        // Three button kinds are chosen in order: remove for bot-event buddies or channel-talk
        // keys, delete when the buddy type is not 6, the contact cache is ready and no contact has
        // the user's phone number, and block otherwise. For example, a buddy whose number is
        // missing while the cache is still loading gets block, not delete.
        case 6:
          bindIndexField(position, user, wrapper);
          wrapper.getBaseView().setOnTouchListener(mNonePressableTouchListener);
          wrapper.getNameText().setText(user.getName());
          wrapper.getButton().setVisibility(View.VISIBLE);
          // Each button opens MessagePopup with button type 2 and the user's key, and the result
          // returns to EditMyPeopleListActivity under a remove or block request code; nothing
          // happens for any other parent.
          if ((user.isBotEventBuddy() == true) || (ValidationUtils.isChannelTalk(user.getPkKey()) == true)) {
            wrapper.getButton().setText(R.string.button_remove);
            wrapper.getButton().setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (mParentActivity instanceof EditMyPeopleListActivity) {
                  EditMyPeopleListActivity parentActivity = (EditMyPeopleListActivity) mParentActivity;
                  Intent intent = new Intent(parentActivity, MessagePopup.class);
                  intent.putExtra("message_popup_title", "");
                  intent.putExtra("message_popup_message", parentActivity.getString(R.string.remove_bot_friend_confirm));
                  intent.putExtra("message_popup_buttontype", 2);
                  intent.putExtra("pkKey", user.getPkKey());
                  parentActivity.startActivityForResult(intent, C.ActivityRequest.REMOVE_FRIEND_CONFIRM);
                }
              }
            });
          } else if (user.getBuddyType() != 6
              && ContactManager.getInstance().isContactCacheReady() == true
              && ContactManager.getInstance().getContact(user.getPn()) == null) {
            deletedInContact = true;
            wrapper.getButton().setText(R.string.button_delete);
            wrapper.getButton().setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (mParentActivity instanceof EditMyPeopleListActivity) {
                  EditMyPeopleListActivity parentActivity = (EditMyPeopleListActivity) mParentActivity;
                  Intent intent = new Intent(parentActivity, MessagePopup.class);
                  intent.putExtra("message_popup_title", parentActivity.getResources().getString(R.string.remove_friend));
                  intent.putExtra("message_popup_message", parentActivity.getResources().getString(R.string.remove_friend_desc));
                  intent.putExtra("message_popup_buttontype", 2);
                  intent.putExtra("pkKey", user.getPkKey());
                  parentActivity.startActivityForResult(intent, C.ActivityRequest.REMOVE_FRIEND_CONFIRM);
                }
              }
            });
          } else {
            wrapper.getButton().setText(R.string.button_block);
            wrapper.getButton().setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (mParentActivity instanceof EditMyPeopleListActivity) {
                  EditMyPeopleListActivity parentActivity = (EditMyPeopleListActivity) mParentActivity;
                  Intent intent = new Intent(parentActivity, MessagePopup.class);
                  intent.putExtra("message_popup_title", parentActivity.getResources().getString(R.string.title_block_mypeople));
                  intent.putExtra("message_popup_message", parentActivity.getResources().getString(R.string.block_friend_desc));
                  intent.putExtra("message_popup_buttontype", 2);
                  intent.putExtra("pkKey", user.getPkKey());
                  parentActivity.startActivityForResult(intent, C.ActivityRequest.BLOCK_FRIEND_CONFIRM);
                }
              }
            });
          }
          break;
        default:
          wrapper.getNameText().setText(user.getName());
          break;
      }
      // process status layout
      if (mListType == 6) {
        if (deletedInContact == true) {
          wrapper.getStatusLayout().setVisibility(View.VISIBLE);
          // The bubble background is cleared because a recycled row may still have it from an
          // earlier status bind.
          wrapper.getStatusText().setBackgroundDrawable(null);
          wrapper.getStatusText().setTextColor(Color.rgb(245, 86, 86));
          wrapper.getStatusText().setText(mParentActivity.getResources().getString(R.string.deleted_phone_number2));
          wrapper.getStatusText().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
          wrapper.getStatusText().setMaxLines(2);
        } else {
          wrapper.getStatusLayout().setVisibility(View.GONE);
        }
      } else if (mListType == 4) {
        wrapper.getStatusLayout().setVisibility(View.GONE);
      } else {
        String status = user.getStatus();
        if (ValidationUtils.isEmpty(status) == false) {
          wrapper.getStatusLayout().setVisibility(View.VISIBLE);
          wrapper.getStatusText().setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_friendtab_status_bubble_bg));
          wrapper.getStatusText().setTextColor(mCustomThemeManager.getThemeColor(R.color.theme_friendtab_status_bubble_font_color));
          wrapper.getStatusText().setText(status);
          wrapper.getStatusText().setMaxLines(2);
        } else {
          wrapper.getStatusLayout().setVisibility(View.GONE);
        }
      }

      // The photo is set through the shared loader, and the frame switches to the multi-photo
      // background when the user has more than one photo; for exactly one or zero, the single
      // frame is used.
      mImageLoader.setPhotoField(wrapper.getPhotoImage(), wrapper.getPhotoImageBG(), user, AirProfileImageLoader.FLAG_USER);
      if (user.getPhotoCount() > 1) {
        wrapper.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo_multi);
      } else {
        wrapper.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo);
      }
    }
    return view;
  }

  // shows the chosung header only where it differs from the previous row
  private void bindIndexField(int position, AirUser user, FriendListChildViewWrapper wrapper){
    // The first row always gets a header. A later row compares only the first character of its
    // chosung string with the previous row's, counting an empty string as a space, and a null
    // previous user or name forces a header. For example, chosung strings "AB" then "AC" share
    // 'A', so the second header is hidden.
    if (position == 0) {
      wrapper.getSubIndexLayout().setVisibility(View.VISIBLE);
      wrapper.getSubIndexLayout().setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_common_list_section_bg));
      wrapper.getSubIndex().setText(HangulUtils.getFirstHangulChosungString(user.getName()));
    } else if (position > 0) {
      AirUser prevUser = mItems.get(position - 1);
      if (prevUser != null && prevUser.getName() != null) {
        String prevChosung = HangulUtils.getFirstHangulChosungString(prevUser.getName());
        String curChosung = HangulUtils.getFirstHangulChosungString(user.getName());
        char prevFirstChosung = ' ';
        if (prevChosung.length() > 0) {
          prevFirstChosung = prevChosung.charAt(0);
        }
        char curFirstChosung = ' ';
        if (curChosung.length() > 0) {
          curFirstChosung = curChosung.charAt(0);
        }
        if (prevFirstChosung != curFirstChosung) {
          wrapper.getSubIndexLayout().setVisibility(View.VISIBLE);
          wrapper.getSubIndexLayout().setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_common_list_section_bg));
          wrapper.getSubIndex().setText(HangulUtils.getFirstHangulChosungString(user.getName()));
        } else {
          wrapper.getSubIndexLayout().setVisibility(View.GONE);
        }
      } else {
        wrapper.getSubIndexLayout().setVisibility(View.VISIBLE);
        wrapper.getSubIndexLayout().setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_common_list_section_bg));
        wrapper.getSubIndex().setText(HangulUtils.getFirstHangulChosungString(user.getName()));
      }
    }
  }


  // section indexer
  @Override
  public String[] getSections() {
    // Rotation values 1 and 3 are treated as landscape, and every other value as portrait.
    int rotation = AirApplication.getInstance().getWindowRotation();
    if (rotation == 1 || rotation == 3) {
      if (mIsSectionLandscape == false) {
        // The flag is flipped before rebuilding because createSectionIndxer calls getSections
        // again; that nested call then sees a matching flag and returns the new set without
        // recursing.
        mIsSectionLandscape = true;
        createSectionIndxer();
      }
      return mSectionsLandscape;
    } else {
      if (mIsSectionLandscape == true) {
        mIsSectionLandscape = false;
        createSectionIndxer();
      }
      return mSectionsPortrait;
    }
  }

  @Override
  public int getPositionForSection(int section) {
    // Boxed lookup: a missing key gives null, which becomes -1 instead of an unboxing failure.
    Integer index = mSectionIndexer.get(section);
    return index == null ? -1 : index;
  }

  @Override
  public void drawSectionText(int  section) {
    if (mIndexScrollText != null) {
      // A negative section hides the label. Otherwise the label comes from getSections, which may
      // also rebuild the map if the rotation changed since the last call.
      if (section >= 0) {
        mIndexScrollText.setText(getSections()[section]);
        mIndexScrollText.setVisibility(View.VISIBLE);
      } else {
        mIndexScrollText.setText("");
        mIndexScrollText.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * The first row always tries to claim a section. A later row tries only when its whole chosung
   * string differs from the previous row's, or when the previous row is null. A trying row takes
   * the first unclaimed section whose label equals its chosung or shares a scope entry, and
   * claimed sections are skipped, so each section keeps the earliest position that reached it. For
   * example, labels {"A","B"} with rows "A", "A", "B" give {0→0, 1→2}.
   */
  private void createSectionIndxer() {
    mSectionIndexer.clear();
    if (mItems != null) {
      for (int childIndex = 0; childIndex < mItems.size(); childIndex++) {
        AirUser currentUser = mItems.get(childIndex);
        // Null rows claim nothing, but they still act as a null previous row for the next row.
        if (currentUser != null) {
          if (childIndex == 0) {
            String chosung = HangulUtils.getFirstHangulChosungString(currentUser.getName());
            String[] sections = getSections();
            for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
              String section = sections[sectionIndex];
              if (mSectionIndexer.get(sectionIndex) == null) {
                if (section.equals(chosung) == true
                    || findSectionScope(section, chosung) == true) {
                  mSectionIndexer.put(sectionIndex, childIndex);
                  break;
                }
              }
            }
          } else {
            AirUser prevUser = mItems.get(childIndex - 1);
            String prevChosung = prevUser == null ? null : HangulUtils.getFirstHangulChosungString(prevUser.getName());
            String chosung = HangulUtils.getFirstHangulChosungString(currentUser.getName());
            // Only a missing previous row or a change of chosung from it can claim a section.
            if (prevChosung == null || prevChosung.equals(chosung) == false) {
              String[] sections = getSections();
              for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                String section = sections[sectionIndex];
                if (mSectionIndexer.get(sectionIndex) == null) {
                  if (section.equals(chosung) == true
                      || findSectionScope(section, chosung) == true) {
                    mSectionIndexer.put(sectionIndex, childIndex);
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Empty inputs never match. In landscape, this returns true when some scope entry passes
   * ValidationUtils.isContains with both the section label and the chosung. In portrait, it
   * applies the same test only when both first characters are uppercase A–Z.
   */
  private boolean findSectionScope(String sectionString, String chosungString) {
    if (ValidationUtils.isEmpty(sectionString) == true || ValidationUtils.isEmpty(chosungString) == true) {
      return false;
    } else {
      if (mIsSectionLandscape == true) {
        for (int i = 0; i < mSectionScopeLandscape.length; i++) {
          if (ValidationUtils.isContains(mSectionScopeLandscape[i], sectionString) == true
              && ValidationUtils.isContains(mSectionScopeLandscape[i], chosungString) == true) {
            return true;
          }
        }
        return false;
      } else {
        // 알파벳에 대해서만 scope 를 적용한다
        char sectionChar = sectionString.charAt(0);
        char chosungChar = chosungString.charAt(0);
        
        if ((sectionChar < 'A' || sectionChar > 'Z') || (chosungChar < 'A' || chosungChar > 'Z')) {
          return false;
        }
        
        for (int i = 0; i < mSectionScopePortrait.length; i++) {
          if (ValidationUtils.isContains(mSectionScopePortrait[i], sectionString) == true
              && ValidationUtils.isContains(mSectionScopePortrait[i], chosungString) == true) {
            return true;
          }
        }
        return false;
      }
    }
  }

}
