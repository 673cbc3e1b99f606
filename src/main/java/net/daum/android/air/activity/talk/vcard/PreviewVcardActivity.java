/*
 * Shows a read-only preview of one contact card and then either sends it as a chat message or
 * hands it to the system contact editor. onCreate reads a mode from the intent and builds a
 * VcardStruct from the user's profile, a vCard file or stream, or a contact row in the contacts
 * provider; initView then flattens it with buildItems into list rows. In the two send modes the OK
 * button writes the struct as vCard 3.0 text to a file and returns an AirMessage to the caller; in
 * the save mode it opens a prefilled contact-insert screen. Tapping a row opens a context menu
 * activity (request 30), whose result may lead to SMS, email, copy, or a confirmation popup
 * (request 57) before a phone call.
 */
package net.daum.android.air.activity.talk.vcard;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.common.CommonUtils;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

/**
 * <pre>
 * PreviewVcardActivity.java
 * @desc  : vCard 미리보기 액티비티
 * </pre>
 * @filename : PreviewVcardActivity.java
 */
public class PreviewVcardActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = PreviewVcardActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;

	/**
	 * Stays null until initView runs, so onResume has to check it before refreshing the list.
	 */
	private VcardAdapter mSettingsAdapter;
	private static final String FILTER = "mypeople";

	/**
	 * Group id copied unchanged into the outgoing message in onClick.
	 */
	private String mGid;
	/**
	 * Source of the card in modes 1 and 2: a file URI, a content stream URI, or a contact URI
	 * whose last segment is the contact id.
	 */
	private Uri    mData;
	/**
	 * Stays null if building fails or the mode is not 0, 1 or 2; onCreate then shows the fault
	 * toast and closes.
	 */
	private VcardStruct mVcardStruct;

	/**
	 * These ids are also indexes into the R.array.context_menu_vcard string array, so that array
	 * needs at least six entries for ITEM_ID_COPY_TEXT to resolve.
	 */
	private static final int ITEM_ID_CALL 		= 0;
	private static final int ITEM_ID_SMS 		= 1;
	private static final int ITEM_ID_EMAIL 		= 2;
	private static final int ITEM_ID_COPY_TEXT	= 5;


    /** 호스트 정보 **/
    private int mAttachType;

    /** 일회성 3G통화를 위한 전화번호 **/
    private String m3GCallPhoneNumber = null;

    // ====================================================================================================
	// Lifecycle
	// ====================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_vcard);
		setHeaderTitle(R.string.send_vcard);

		Intent intent = getIntent();
        // A missing extra gives 0, so the profile card is the default.
        mAttachType = intent.getIntExtra("PREVIEW_VCARD_TYPE", 0);
		mGid = intent.getStringExtra("gid");
		mData = intent.getData();

		// Any exception thrown while building happens before mVcardStruct is assigned, so it
		// leaves the field null and lands in the fault branch below.
		try {
			initVcardStruct();
		} catch (Exception e) {
		}

		if (null == mVcardStruct) {
			AirToastManager.showToastMessageCustom(R.string.fault_data, 0);
			finish();
		} else if (true == mVcardStruct.isEmpty()) {
			AirToastManager.showToastMessageCustom(R.string.vcard_empty_data, 0);
			finish();
		} else {
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (null != mSettingsAdapter) {
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	// ====================================================================================================

	// ====================================================================================================
	// 변수 초기화
	// ====================================================================================================
	/**
	 * 프로파일/vCard URI/VCARD Query URI에서 struct를 채운다.
	 */
	private void initVcardStruct() {
		// An unknown mode matches no case and leaves mVcardStruct null.
		switch (mAttachType) {
			case 0: // 프로필
				mVcardStruct = createVcardStructFromProfile();
				break;
			case 1: // 주소록(VCARD Query URI/File URI)
				// A file scheme is read as vCard text; any other URI, including a null one, takes
				// the contacts-provider query path.
				if (null != mData && mData.getScheme().equals("file")) {
					mVcardStruct = createVcardStructFromVcardUri(mData); // File URI
				} else {
					mVcardStruct = createVcardStructFromQuery(mData); // VCARD Query URI
				}
				break;
			case 2: // vCard URI
				mVcardStruct = createVcardStructFromVcardUri(mData);
				break;
		}
	}

	/**
	 * 화면 설정
	 */
	private void initView() {
		// - list 구성
		ListView lv = (ListView) findViewById(R.id.settingsList);

		// - buttons
		final TextView okButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
		final TextView cancelButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
		// Modes 0 and 1 offer send and cancel; mode 2 hides cancel and turns OK into a
		// save-to-contacts button, which onClick handles through invokeInsertContact.
		switch (mAttachType) {
		case 0:
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			okButton.setText(R.string.send_to);
			cancelButton.setText(R.string.cancel);
			break;
		case 1:
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			okButton.setText(R.string.send_to);
			cancelButton.setText(R.string.cancel);
			break;
		case 2:
			okButton.setOnClickListener(this);
			okButton.setText(R.string.save_contact);
			cancelButton.setVisibility(View.GONE);
			break;
		}

		// - user info
		if (!ValidationUtils.isEmpty(mVcardStruct.mUserName)) {
			((TextView) findViewById(R.id.user_name)).setText(mVcardStruct.mUserName);
		} else {
			((TextView) findViewById(R.id.user_name)).setText(R.string.noname);
		}

		// The list is built once here; later changes to mVcardStruct do not reach the adapter.
		mSettingsAdapter = new VcardAdapter(this, R.layout.setting_list_row, buildItems(mVcardStruct));
		lv.setAdapter(mSettingsAdapter);

		// click event
		lv.setOnItemClickListener(this);
	}
	// ====================================================================================================

	// ====================================================================================================
	// struct
	// ====================================================================================================
	/**
	 * 프로파일에서 VcardStruct 생성
	 *
	 * @return
	 */
	private VcardStruct createVcardStructFromProfile() {
		// Name, mobile number, email and birthday come from the stored profile preferences; the
		// name parts stay empty strings, so createVCard still writes an N line with only
		// separators.
		VcardStruct vcardstruct = new VcardStruct();
        AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();

		// - 이름
        if (ValidationUtils.isEmpty(mPreferenceManager.getName())) {
            // With no profile name, the account id is shown as the name.
            vcardstruct.mUserName = AirAccountManager.getInstance().getDaumId(); // 다음아이디
        } else {
		    vcardstruct.mUserName = mPreferenceManager.getName(); // 프로필의 기본 이름
        }

		// - 휴대전화
	    vcardstruct.mPhones.add(
		        new TypedValue(Phone.TYPE_MOBILE,
		                       mPreferenceManager.getPn()));

		// - 이메일 : 프로필의 기본 이메일 또는 다음아이디
		String email = mPreferenceManager.getEmail();
		// With no profile email, the account id is used; an id without '@' gets a fixed mail
		// domain appended, e.g. "abc" becomes "abc@" plus that domain.
		if (ValidationUtils.isEmpty(email)) {  // 기본 이메일 없으면 다음아이디
            String daumNetEmail = AirAccountManager.getInstance().getDaumId();
            if (!ValidationUtils.isEmpty(daumNetEmail) && !ValidationUtils.isContains(daumNetEmail, "@")) {
            	daumNetEmail += "@daum.net"; // '@'가 없으면 @daum.net 붙여줌
            }

            email = daumNetEmail;
        }
		if (!ValidationUtils.isEmpty(email)) {
		    vcardstruct.mEmails.add(
		            new TypedValue(Email.TYPE_HOME,
		                           email));
		}

		// - 생년월일 : "yyyy-MM-dd" 포맷
		if (!ValidationUtils.isEmpty(mPreferenceManager.getBirthDayYyyyMmDd())) {
			// A dotted date is normalized, e.g. "1990.05.17" becomes "1990-05-17".
			vcardstruct.mBirthday = (mPreferenceManager.getBirthDayYyyyMmDd()).replaceAll("\\.", "-");
        } else {
        	if (!ValidationUtils.isEmpty(mPreferenceManager.getBirthDay())) {
        		// The fallback birthday is a count of seconds; multiplying by 1000 in long
        		// arithmetic gives the milliseconds Date expects before formatting as yyyy-MM-dd.
        		long birthdayLong = Long.valueOf(mPreferenceManager.getBirthDay());
        		Date birthDate = new Date();
        		birthDate.setTime(1000 * birthdayLong);
                vcardstruct.mBirthday = DateTimeUtils.convertDateToString(birthDate, "yyyy-MM-dd");
        	}
        }

		// - 생년월일이 있고 연도표시 가림설정이면 월/일 만 사용한다.
		// [!] "yyyy-MM-dd"일 때, 월, 일 부분만 남김
		if (mPreferenceManager.getHideBirthdayYear()
				&& !ValidationUtils.isEmpty(vcardstruct.mBirthday)
				&& (vcardstruct.mBirthday).length() > 5) {
		    // Drops the year and its dash, e.g. "1990-05-17" becomes "05-17"; the length check
		    // skips values of five characters or fewer.
		    vcardstruct.mBirthday = (vcardstruct.mBirthday).substring(5);
		}

		return vcardstruct;
	}

	/**
	 * VCARD URI에서 VcardStruct 생성. 화면출력을 위해서는 타이틀과 구분할 수 있는 필요한 포맷은 모두 분리하여 필드에 준비해 놓는다.
	 *
	 * @param targetUri
	 * @return
	 */
	private VcardStruct createVcardStructFromVcardUri(Uri targetUri) {
		// The whole stream is read into one string, parsed with VCardParser into VDataBuilder
		// nodes, and every property of every node is merged into one struct.
		VcardStruct vcardstruct = new VcardStruct();
		VCardParser VParser = new VCardParser();
		VDataBuilder VBuilder = new VDataBuilder();
		String VString = "";
		BufferedReader reader = null;

		// - VCARD 데이터 읽기
		try {
			reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(targetUri), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line is rejoined with a newline because readLine strips the line endings
				// the parser needs.
				VString += line + "\n";
			}
			reader.close();
		} catch (IOException e) {
			// A read failure returns null, which onCreate reports as faulty data.
			return null;
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		// - VCARD 데이터 파싱
		try {
			// Parse errors also return null rather than a partly filled struct.
			VParser.parse(VString, "UTF-8", VBuilder);
		} catch (VCardException e) {
			return null;
		}

		// - parser 로 부터 해당 field 값 추출
		PropertyNode targetProp = null;
		Iterator<VNode> itr = VBuilder.vNodeList.iterator();
		while (itr.hasNext()) {
			// Properties from all nodes accumulate: phones and emails are appended, while FN, ORG
			// and BDAY keep the last value seen.
			Iterator<PropertyNode> propIt = (((VNode) itr.next()).propList).iterator();
			while (propIt.hasNext()) {
				targetProp = (PropertyNode) propIt.next();

				if ("FN".equals(targetProp.propName)) {
					vcardstruct.mUserName = targetProp.propValue;
				} else if ("N".equals(targetProp.propName)) {
					// - 위치(index)에 따라 N속성값
					// Family Name;Given Name;Middle Name;Prefixes;Suffixes
					String tempValue = targetProp.propValue;
					// split drops trailing empty fields, so "Hong;Gil-dong;;;" yields two parts
					// and only last and first names are set, leaving the rest as they were.
					String [] strArr = tempValue.split(";");
					for (int i = 0; i < strArr.length; i++) {
                        switch (i) {
                            case 0: // Family Name
                                vcardstruct.mLastName = strArr[i];
                                break;
                            case 1:// Given Name
                                vcardstruct.mFirstName = strArr[i];
                                break;
                            case 2:// Middle Name
                                vcardstruct.mMiddleName = strArr[i];
                                break;
                            case 3:// Prefixes
                                vcardstruct.mPrefix = strArr[i];
                                break;
                            case 4:// Suffixes
                                vcardstruct.mSubfix = strArr[i];
                                break;
                        }
					}
				} else if ("TEL".equals(targetProp.propName)) {
					boolean fax = false;
					int type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;// 기타 타입

					// - vCard 스펙으로 타입을 파싱하고, contact DB 타입과 매핑함.
					Iterator<String> typeParamIt = (targetProp.paramMap_TYPE).iterator();
					// TYPE parameters are scanned in order: CELL, IPHONE or PAGER settle the type
					// at once, HOME and WORK can be overwritten by a later parameter, and FAX only
					// sets a flag. For example, [WORK, FAX] ends as work with the fax flag, while
					// [CELL, FAX] stops at CELL and never sees FAX.
					while ( typeParamIt.hasNext() ) {
						String typeValue = (String) typeParamIt.next();
						if ("HOME".equals(typeValue)) {
							type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
						} else if ("CELL".equals(typeValue) || "IPHONE".equals(typeValue)) {
							type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
							break;
						} else if ("WORK".equals(typeValue)){
							type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
						} else if("PAGER".equals(typeValue)) {
							type = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
							break;
						} else if ("FAX".equals(typeValue)) {
						    fax = true;       // fax 여부
						}
					}

					// - Fax
					if ( fax ) {
						// vCard 스펙은 1차,2차,3차로 Fax 번호 중 집,사무실 번호가 같이 들어올 수 있는데, 이를 Android 스펙인
						// 집Fax, 사무실Fax로 분리해 준다.
						switch ( type ) {
						// Only home and work combine with the fax flag; a fax number with any
						// other type keeps that type.
						case Phone.TYPE_HOME:
							type = Phone.TYPE_FAX_HOME;
							break;
						case Phone.TYPE_WORK:
							type = Phone.TYPE_FAX_WORK;
							break;
						} // switch
					}

					// Dashes are removed before storing, so "010-1234-5678" becomes "01012345678".
					vcardstruct.mPhones.add(
					        new TypedValue(type,
					                       (targetProp.propValue).replace("-",
					                                                      "")));
				} else if ("EMAIL".equals(targetProp.propName)) {
					// - vCard 스펙으로 타입을 파싱하고, contact DB 타입과 매핑
					int type = ContactsContract.CommonDataKinds.Email.TYPE_OTHER; // 기타 타입
					Iterator<String> typeParamIt = (targetProp.paramMap_TYPE).iterator();
					// The first HOME or WORK parameter decides the type; with neither, the email
					// stays TYPE_OTHER.
					while ( typeParamIt.hasNext() ) {
						String typeValue = (String) typeParamIt.next();

						if ("HOME".equals(typeValue)) {
							type = Email.TYPE_HOME;
							break;
						} else if ("WORK".equals(typeValue)) {
							type = Email.TYPE_WORK;
							break;
						}
					}


					vcardstruct.mEmails.add(
					        new TypedValue(type,
					                       targetProp.propValue));
				} else if ("ORG".equals(targetProp.propName)) {
					vcardstruct.mOrganization = targetProp.propValue;
				} else if ("BDAY".equals(targetProp.propName)) {
					vcardstruct.mBirthday = targetProp.propValue;
				}
			}
		}

		// - 이름데이터가 없으면 이름,성을 복합하여 이름 구성
		if (ValidationUtils.isEmpty(vcardstruct.mUserName)) {
			// With no FN, the name is built first-then-last from the empty starting string, e.g.
			// first "Gil-dong" and last "Hong" give "Gil-dong Hong"; a single part is used alone
			// with no space.
			if (!ValidationUtils.isEmpty(vcardstruct.mFirstName)) {
			    vcardstruct.mUserName += vcardstruct.mFirstName;
			}
			if (!ValidationUtils.isEmpty(vcardstruct.mLastName)) {
				if (!ValidationUtils.isEmpty(vcardstruct.mUserName)) {
				    vcardstruct.mUserName += " ";
				}
				vcardstruct.mUserName += vcardstruct.mLastName;
			}
		}

		return vcardstruct;
	}

	/**
	 * VCARD Query URI에서 VcardStruct 생성
	 *
	 * @param targetUri
	 * @return
	 */
	private VcardStruct createVcardStructFromQuery(Uri targetUri) {
		VcardStruct vcardstruct = new VcardStruct();

		// - Get contactId
		long contactId = ContentUris.parseId(targetUri);

		// - Select string
		String selectString = ContactsContract.RawContactsEntity.CONTACT_ID + "=" + contactId;

		// - Query
		Cursor cr = getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI,
				new String[] {
                        ContactsContract.RawContactsEntity.MIMETYPE,
                        ContactsContract.RawContactsEntity.DATA1,
                        ContactsContract.RawContactsEntity.DATA2,
                        ContactsContract.RawContactsEntity.DATA3,
                        ContactsContract.RawContactsEntity.DATA4,
                        ContactsContract.RawContactsEntity.DATA5,
                        ContactsContract.RawContactsEntity.DATA6
				},
				selectString, null, null);

		try {
			// Column 0 is the mime type, column 1 is DATA1 and columns 2 to 6 are DATA2 to DATA6;
			// which meaning each column has depends on the row's mime type.
			while (cr.moveToNext()) {
				String mimeType = cr.getString(0);

				if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				    vcardstruct.mPhones.add(
				            new TypedValue(
				                       cr.getInt(2), // type
				                       cr.getString(1))); // value
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcardstruct.mEmails.add(
                            new TypedValue(
                                       cr.getInt(2), // type
                                       cr.getString(1))); // value
                } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)
						&& cr.getInt(2) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    vcardstruct.mBirthday = cr.getString(1);
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcardstruct.mOrganization = cr.getString(1);
                } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Rows of the same kind from several raw contacts overwrite one another, so
                    // the last row read wins for names, organization and birthday.
                    vcardstruct.mUserName = cr.getString(1); // DISPLAY_NAME
                    vcardstruct.mFirstName = cr.getString(2); // GIVEN_NAME
                    vcardstruct.mLastName = cr.getString(3); // FAMILY_NAME
                    vcardstruct.mMiddleName = cr.getString(5); // MIDDLE_NAME
                    vcardstruct.mPrefix = cr.getString(4); // PREFIX
                    vcardstruct.mSubfix = cr.getString(6); // SUFFIX
				}
			}
		} finally {
			// The cursor is closed even when reading a row throws.
			cr.close();
		}

		return vcardstruct;
	}
	// ====================================================================================================

	// ====================================================================================================
	// data
	// ====================================================================================================
	/**
	 * VcardStruct 에서 item(title - text 쌍) 목록 생성
	 *
	 * @param vcardStruct
	 * @return
	 */
	private ArrayList<VcardItem> buildItems(VcardStruct vcardStruct) {
		// Rows come out in a fixed order: all phones, then all emails, then organization, then
		// birthday.
		Resources rs = getResources();

		ArrayList<VcardItem> items = new ArrayList<VcardItem>();

		// - phones
		for (int i = 0; i < vcardStruct.mPhones.size(); i++) {
			TypedValue typedValue = vcardStruct.mPhones.get(i);

			// Only the first phone carries the section header; later phones get null, so the
			// adapter hides the header and they read as one group.
			String headerText = (i == 0) ? rs.getString(R.string.vcard_phone_number) : null;
			String titleText = null;
			// A type of -1 gives no label, and the adapter then hides the label view.
			if (typedValue.mType != -1) {
			    titleText = rs.getString(Phone.getTypeLabelResource(typedValue.mType));
			}

			items.add(new VcardItem(headerText, titleText, typedValue.mValue, VcardItem.TYPE_PHONE));
		}

		// - emails
		for (int i = 0; i < vcardStruct.mEmails.size(); i++) {
			TypedValue typedValue = vcardStruct.mEmails.get(i);

			String headerText = (i == 0) ? rs.getString(R.string.vcard_email) : null;
			String titleText = null;
			if (typedValue.mType != -1) {
			    // Labels come from the platform's type labels, so an unknown type code turns into
			    // the platform's custom label.
			    titleText = rs.getString(Email.getTypeLabelResource(typedValue.mType));
			}

			items.add(new VcardItem(headerText, titleText, typedValue.mValue, VcardItem.TYPE_EMAIL));
		}

		// - Work paragraph
		if (null != vcardStruct.mOrganization) {
		    items.add(new VcardItem(rs.getString(R.string.vcard_work), vcardStruct.mOrganization));
		}

		// - Birthday paragraph
		if (null != vcardStruct.mBirthday) {
		    items.add(new VcardItem(rs.getString(R.string.vcard_birthday), vcardStruct.mBirthday));
		}

		return items;
	}
	// ====================================================================================================

	// ====================================================================================================
	// Write
	// ====================================================================================================

	/**
	 * vCard file을 생성한다.
	 *
	 * @param vcardstruct
	 * @return
	 */
	private String makeVcardFile(VcardStruct vcardstruct) {
		// Write errors return null; otherwise the URI string is returned.
		String filePath = FileUtils.generateVcardFilePath();
		// The file is opened through the content resolver using the URI form of the new path.
		Uri vcardImageUri = FileUtils.convertFilePathToUri(filePath);

		OutputStream outstream = null;

		try {
			outstream = getContentResolver().openOutputStream(vcardImageUri);
			// getBytes uses the platform default charset, while the reader side decodes vCard
			// streams as UTF-8.
			outstream.write(vcardstruct.createVCard().getBytes());
		} catch (Exception e) {
			return null;
		} finally {
			if (null != outstream) {
				try {
					outstream.close();
				} catch (IOException e) {
				}
			}
		}

		// The caller gets the URI string, not the plain file path.
		return vcardImageUri.toString();
	}
	// ====================================================================================================


    // ====================================================================================================
    // Click event
    // ====================================================================================================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okButton:
			// In send mode the activity always finishes after this; when the file cannot be
			// written only a toast is shown, no result is set, and the caller sees the default
			// canceled result.
			if (2 != mAttachType) { // 전송
				String vcardImageFilePath = makeVcardFile(mVcardStruct);

				if (null != vcardImageFilePath) {
					// - vCard 전송 정보
					String content = ((ValidationUtils.isEmpty(mVcardStruct.mUserName)) ? "" : mVcardStruct.mUserName) + "\n";
					content += (mVcardStruct.mPhones.size() > 0) ? mVcardStruct.mPhones.get(0).mValue : "";

					// - 메시지 객체 생성
				    AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();
					// The message is only built here; sending it is left to the activity that
					// receives the result.
					final AirMessage message = AirMessage.buildVcardMessageForSend(mPreferenceManager.getPkKey(),
							                                               mGid,
							                                               vcardImageFilePath,
							                                               content,
							                                               mPreferenceManager.getClientSequence());

					// - 호출한 클래스에서 전송해주도록 결과전달
					Intent intent = new Intent();
					intent.putExtra("MESSAGE", message);
					setResult(RESULT_OK, intent);
				} else {
					AirToastManager.showToastMessageCustom(R.string.error_message_sdcard_is_not_mounted, 0);
				}
			} else { // 주소록 추가
				invokeInsertContact(mVcardStruct);
			}

			finish();
			break;
		case R.id.cancelButton:
			finish();
			break;
		}
	}

	/**
	 * 연락처 추가
	 *
	 * @param vcardstruct
	 */
	private void invokeInsertContact(VcardStruct vcardstruct) {
		// Any failure while building or launching the insert intent ends in a long toast instead
		// of a crash.
		try {
			// Insert intent
			Intent insert = new Intent(Intent.ACTION_INSERT);
			insert.setData(ContactsContract.Contacts.CONTENT_URI);

			insert.putExtra(ContactsContract.Intents.Insert.NAME, vcardstruct.mUserName);

			for (int i = 0; i < vcardstruct.mPhones.size(); i++) {
				TypedValue contactsPhone = vcardstruct.mPhones.get(i);

				// The insert extras have only primary, secondary and tertiary slots, so phones or
				// emails past the third are dropped.
				switch (i) {
				case 0:
					insert.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, contactsPhone.mType);
					insert.putExtra(ContactsContract.Intents.Insert.PHONE, contactsPhone.mValue);
					break;
				case 1:
					insert.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, contactsPhone.mType);
					insert.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contactsPhone.mValue);
					break;
				case 2:
					insert.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, contactsPhone.mType);
					insert.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, contactsPhone.mValue);
					break;
				}
			}

			for (int i = 0; i < vcardstruct.mEmails.size(); i++) {
				TypedValue contactsEmail = vcardstruct.mEmails.get(i);

				switch (i) {
				case 0:
					insert.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, contactsEmail.mType);
					insert.putExtra(ContactsContract.Intents.Insert.EMAIL, contactsEmail.mValue);
					break;
				case 1:
					insert.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, contactsEmail.mType);
					insert.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, contactsEmail.mValue);
					break;
				case 2:
					insert.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE, contactsEmail.mType);
					insert.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, contactsEmail.mValue);
					break;
				}
			}

			if (null != vcardstruct.mOrganization) {
			    insert.putExtra(ContactsContract.Intents.Insert.COMPANY, vcardstruct.mOrganization);
			}
			// 생일은 특정 단말(device ID 8197)을 제외하고 메모로 추가
			if (null != vcardstruct.mBirthday && AirDeviceManager.getInstance().getDeviceID() != AirDeviceManager.DEVICE.LG_OPTIMUS_BLACK_KT) {
			    // Other fields go into their own extras, but the birthday goes into the notes text
			    // as "(label) value"; the device check leaves it out for one device id defined in
			    // AirDeviceManager.
			    insert.putExtra(ContactsContract.Intents.Insert.NOTES, "(" + getResources().getString(R.string.vcard_birthday) + ") " + vcardstruct.mBirthday);
			}

			startActivity(insert);

			// These run only after startActivity returns without throwing.
			ContactManager.getInstance().registerOneTimeContactChangeObserver();
			AirLaunchManager.getInstance().setIgnoreKey(getIntent());
		} catch (Exception e) {
			AirToastManager.showToastMessageCustom(R.string.error_cannot_add_to_contact, Toast.LENGTH_LONG);
		}
	}
	// ====================================================================================================

	// ====================================================================================================
	// item click
	// ====================================================================================================
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		// A missing item (null) opens no menu.
		VcardItem item = (VcardItem) parent.getItemAtPosition(position);

		if (null != item) {
			int []itemsIdInt = null;
			String []menuItems = getResources().getStringArray(R.array.context_menu_vcard);
			final String title = item.mText;

			// - 컨텍스트메뉴 종류 결정
			if (VcardItem.TYPE_PHONE == item.mType && ValidationUtils.isPhoneNumber(title)) {
				// A phone row offers call and SMS only when the text passes the phone-number
				// check, and an email row offers email only when the text passes the address
				// check; otherwise just copy is offered.
				itemsIdInt = new int[] { ITEM_ID_CALL, ITEM_ID_SMS, ITEM_ID_COPY_TEXT };
			} else if (VcardItem.TYPE_EMAIL == item.mType && ValidationUtils.isEmailAddress(title)) {
				itemsIdInt = new int[] { ITEM_ID_EMAIL, ITEM_ID_COPY_TEXT };
			} else {
				itemsIdInt = new int[] { ITEM_ID_COPY_TEXT };
			}

			ArrayList<String> itemsTitleString = new ArrayList<String>();
			// Titles are picked from the string array by the same ids, so ids and titles stay in
			// matching order for the menu.
			for (int i : itemsIdInt) {
				itemsTitleString.add(menuItems[i]);
			}

			// - 연결된 메시지 처리 컨텍스트 메뉴 생성
			Intent intent = new Intent();
			intent.setClass(this, CustomContextMenu.class);
			intent.putExtra("context_menu_position", 0);
			intent.putExtra("context_menu_title", title);
			intent.putExtra("context_menu_item_id", itemsIdInt);
			intent.putExtra("context_menu_item_title", itemsTitleString.toArray(new String[itemsTitleString.size()]));
			// The row text rides along under "MESSAGE", and the menu is expected to send it back
			// so onActivityResult knows what to act on.
			intent.putExtra("MESSAGE", item.mText);
			this.startActivityForResult(intent, 30);
		}
	}
	// ====================================================================================================

	// ====================================================================================================
	// On activity result
	// ====================================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result is ignored for both request codes, and a canceled call popup leaves
		// m3GCallPhoneNumber set until the next start3GCall overwrites it.
		if (RESULT_OK != resultCode) return;

		switch (requestCode) {
		case 30: // 컨텍스트 메뉴
			// -1 is the fallback for a missing selection and matches none of the cases.
			final int seletedId = data.getIntExtra("context_menu_selected_id", -1);
			final String message = data.getStringExtra("MESSAGE");

			// An empty returned text stops every action, including copy.
			if (ValidationUtils.isEmpty(message)) break;

			switch (seletedId) {
			case ITEM_ID_CALL:
				start3GCall(message);
				break;
			case ITEM_ID_SMS:
				startMessageClient("smsto:", message);
				break;
			case ITEM_ID_EMAIL:
				startMessageClient("mailto:", message);
				break;
			case ITEM_ID_COPY_TEXT:
				CommonUtils.copyToClipboard(this, message, R.string.complete_copy_text);
				break;
			}
			break;
		case 57: // 전화 확인 팝업
		    // The number saved by start3GCall is used once here and cleared so a later popup
		    // result cannot redial it.
		    if (!ValidationUtils.isEmpty(m3GCallPhoneNumber)) {
		        // 3G전화 인텐트 생성
		        final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + m3GCallPhoneNumber));

                startActivity(intent);
                // Called after each external launch in this file, so that launch does not go
                // through the app's usual relaunch handling.
                AirLaunchManager.getInstance().setIgnoreKey(getIntent());

                // 전화번호 삭제
                m3GCallPhoneNumber = null;
		    }
		    break;
		}
	}

	/**
	 * Email, SMS send
	 *
	 * @param address
	 */
	private void startMessageClient(String schemeStr, String address) {
		try {
			Intent messageClientInvoke = new Intent();
			messageClientInvoke.setAction(Intent.ACTION_SENDTO);
			// The scheme is prepended directly to the raw text, e.g. "smsto:" plus "01012345678".
			messageClientInvoke.setData(Uri.parse(schemeStr + address));
			startActivity(messageClientInvoke);
			AirLaunchManager.getInstance().setIgnoreKey(getIntent());
		} catch (ActivityNotFoundException e) {
			AirToastManager.showToastMessageCustom(R.string.error_toast_email_client_is_not_found, Toast.LENGTH_SHORT);
		}
	}

	// - 3G call maker
    private void start3GCall(String phoneNumber) {
        // The number is kept in a field because the popup result in onActivityResult does not
        // carry it back.
        this.m3GCallPhoneNumber = phoneNumber;

        Intent intent = new Intent(this, MessagePopup.class);
        intent.putExtra("message_popup_title", getResources().getString(R.string.phone_call));
        intent.putExtra("message_popup_message", getResources().getString(R.string.phone_call_confirm_text));
        // Button type 2 is passed unchanged to MessagePopup; only an OK result from it proceeds to
        // the call.
        intent.putExtra("message_popup_buttontype", 2);
        startActivityForResult(intent, 57);
    }
	// ====================================================================================================

	// ====================================================================================================
	// Inner Class
	// ====================================================================================================
	private class VcardStruct {
		/**
		 * Name parts start as empty strings, but the query path can set them to null, which is why
		 * createVCard checks for null.
		 */
		public String mUserName = "";
		public String mFirstName = "";
		public String mMiddleName = "";
		public String mLastName = "";
		public String mPrefix = "";
		public String mSubfix = "";

		public ArrayList<TypedValue> mPhones = new ArrayList<TypedValue>();
		public ArrayList<TypedValue> mEmails = new ArrayList<TypedValue>();

		public String mOrganization = null; // null:존재하지 않음, ""(0-length string):공백
		public String mBirthday = null;

		/**
		 * VCard(3.0)를 생성한다.
		 *
		 * @return vCard string.
		 */
		public String createVCard() {
			// Writes BEGIN and VERSION, an N line if any name part is non-null, FN if the display
			// name is non-empty, one TEL line per phone, one EMAIL line per email, optional ORG
			// and BDAY, then END, each ended with a newline.
			StringBuffer mBuffer = new StringBuffer();

			mBuffer.append("BEGIN:VCARD\n");
			mBuffer.append("VERSION:3.0\n");

			// Prefix and suffix do not decide whether N is written, though they are written when
			// it is.
			if ((null != mFirstName) || (null != mLastName) || (null != mMiddleName)) {
			    mBuffer.append("N:");

			    if(null != mLastName)
			    	mBuffer.append(mLastName);
			    mBuffer.append(";");

			    if(null != mFirstName)
			    	mBuffer.append(mFirstName);
			    mBuffer.append(";");

			    if(null != mMiddleName)
			        mBuffer.append(mMiddleName);
			    mBuffer.append(";");
			    if(null != mPrefix)
			    	mBuffer.append(mPrefix);
			    mBuffer.append(";");

			    if(null != mSubfix)
			    	mBuffer.append(mSubfix);
			    mBuffer.append("\n");
			}

			if (!ValidationUtils.isEmpty(mUserName)) {
				mBuffer.append("FN:").append(mUserName).append("\n");
			}

			// - Phones
			for (int i = 0; i < mPhones.size(); i++) {
				TypedValue contactsPhone = (TypedValue) mPhones.get(i);

				mBuffer.append("TEL;");
				// Types with no case here, such as TYPE_OTHER or a fax type not listed, are
				// written as OTHER.
				switch (contactsPhone.mType) {
					case (ContactsContract.CommonDataKinds.Phone.TYPE_HOME):
						mBuffer.append("HOME;VOICE");
						break;
					case (ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME):
						mBuffer.append("HOME;FAX");
						break;
					case (ContactsContract.CommonDataKinds.Phone.TYPE_WORK):
						mBuffer.append("WORK;VOICE");
						break;
					case (ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK):
						mBuffer.append("WORK;FAX");
						break;
					case (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE):
						mBuffer.append("CELL");
						break;
					case (ContactsContract.CommonDataKinds.Phone.TYPE_PAGER):
						mBuffer.append("PAGER");
						break;
					default:
						mBuffer.append("OTHER");
						break;
				}

				mBuffer.append(":");
				mBuffer.append(contactsPhone.mValue);
				mBuffer.append("\n");
			}

			// - Emails
			for (int i = 0; i < mEmails.size(); i++) {
				TypedValue contactsEmail = (TypedValue) mEmails.get(i);

				mBuffer.append("EMAIL;type=");
				switch (contactsEmail.mType) {
					case (ContactsContract.CommonDataKinds.Email.TYPE_HOME):
						mBuffer.append("HOME");
						break;
					case (ContactsContract.CommonDataKinds.Email.TYPE_WORK):
						mBuffer.append("WORK");
						break;
					// Anything but home or work is written as INTERNET, so TYPE_OTHER does not
					// survive a write-then-read round trip.
					default:
						mBuffer.append("INTERNET");
						break;
				}

				mBuffer.append(":");
				mBuffer.append(contactsEmail.mValue);
				mBuffer.append("\n");
			}

			// - Organization
			if (null != mOrganization) {
				mBuffer.append("ORG:").append(mOrganization);
				mBuffer.append("\n");
			}

			// - Birthday
			if (null != mBirthday) {
				// The birthday is written as stored, so a profile birthday with its year hidden
				// comes out as "05-17".
				mBuffer.append("BDAY;VALUE=DATE:").append(mBirthday);
				mBuffer.append("\n");
			}

			mBuffer.append("END:VCARD\n");

			// - vCard String
			String result = mBuffer.toString();

			return result;
		}

		public boolean isEmpty() {
			// Names are ignored; the card counts as empty only when it has no phone, no email, and
			// an empty or null organization and birthday.
			if ((0 == mPhones.size())
					&& (0 == mEmails.size())
					&& ValidationUtils.isEmpty(mOrganization)
					&& ValidationUtils.isEmpty(mBirthday)) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Pairs a platform type code for a phone or email with its text; the code is turned back into
	 * a label in buildItems and a vCard TYPE in createVCard.
	 */
	private class TypedValue {
		public int mType;
		public String mValue;

		public TypedValue(int type, String value) {
			mType = type;
			mValue = value;
		}
	}

	/**
	 * Rows are built by hand from preview_vcard_list_row, and the layout id given to the
	 * constructor is only passed on to ArrayAdapter.
	 */
	private class VcardAdapter extends ArrayAdapter<VcardItem> {
		private ArrayList<VcardItem> mItems;
		private LayoutInflater mInflater;

		public VcardAdapter(Context context, int textViewResourceId, ArrayList<VcardItem> objects) {
			super(context, textViewResourceId, objects);
			// Keeps the same list instance that was handed to the superclass, so getView and the
			// ArrayAdapter agree on positions.
			mItems = objects;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused, so every view's visibility is set again on each call to
			// clear out what the previous item left.
			if (v == null) {
				v = mInflater.inflate(R.layout.preview_vcard_list_row, null);
			}

			VcardItem item = mItems.get(position);

			if (null != item) {
				TextView headerTitle = (TextView) v.findViewById(R.id.headerTitle);

				if (null != item.getHeaderTitle()) {
					headerTitle.setVisibility(View.VISIBLE);
					headerTitle.setText(item.getHeaderTitle());
				} else {
					headerTitle.setVisibility(View.GONE);
				}

				TextView text = (TextView) v.findViewById(R.id.text);
				text.setText(item.getText());

				TextView title = (TextView) v.findViewById(R.id.title);
				// An empty or null label hides the label view instead of showing a blank.
				if (ValidationUtils.isEmpty(item.getTitle())) {
					title.setVisibility(View.GONE);
				} else {
					title.setVisibility(View.VISIBLE);
					title.setText(item.getTitle());
				}
			}

			return v;
		}
	}

	/**
	 * One list row: an optional section header, an optional type label, the value text, and a kind
	 * that onItemClick uses to choose menu actions.
	 */
	protected class VcardItem {
		public static final int TYPE_ETC = 0;
		public static final int TYPE_PHONE = 1;
		public static final int TYPE_EMAIL = 2;

		private String mHeaderTitle;
		private String mTitle;
		private String mText;
		private int mType;

		/**
		 * Organization and birthday rows use this form, so they have no label and only offer copy.
		 */
		public VcardItem(String headerTitle, String text) {
			this(headerTitle, text, TYPE_ETC);
		}

		public VcardItem(String headerTitle, String text, int type) {
			this(headerTitle, null, text, type);
		}

		public VcardItem(String headerTitle, String title, String text, int type) {
			mHeaderTitle = headerTitle;
			mTitle = title;
			mText =  text;
			mType = type;
		}

		public String getHeaderTitle() {
			return mHeaderTitle;
		}

		public String getText() {
			return mText;
		}

		public String getTitle() {
			return mTitle;
		}

		public int getType() {
			return mType;
		}
	}
	// ====================================================================================================
}
