/*
 * Shows the user's own QR code image. It is loaded from a cached file when one exists and is
 * otherwise produced by QRCodeGenerateTask, whose bitmap comes back through onTaskCompleted.
 * onTaskCompleted switches between the image layout and an error layout, and the share and save
 * buttons check that layout's visibility to refuse work when no code is shown. Refresh asks for
 * confirmation in MessagePopup and regenerates the code through onActivityResult on RESULT_OK.
 * Saving copies the cached file to the external folder on a background thread and reports success,
 * failure or a duplicate name.
 */
package net.daum.android.air.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;

public class MyQRCodeViewActivity extends BaseActivity implements QRCodeGenerateTask.OnTaskCompleted{
	
	private static final boolean TR_LOG = false;
	
	private static final int REFRESH_MY_QR_CODE = 1;
	/**
	 * Path of the cached QR code image; it is decoded on start, shared, and copied on save.
	 */
	private String mFilePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_qrcode_main);
		
		setHeaderTitle(R.string.my_qrcode_title, 1);
		mFilePath = FileUtils.getMyQRCodePhotoFilePath();
		
		View shareButton = findViewById(R.id.btn_share);
		if(shareButton != null)
		{
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						View errorLayout = findViewById(R.id.my_qrcode_error_layout);
						// A visible error layout means no QR code was loaded, so sharing is
						// refused with the network error message.
						if (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) {
							showMessage(R.string.error_title_network, R.string.error_message_network);
						} else {
							// If the cached file is missing, nothing happens and no message is
							// shown.
							if(FileUtils.isExistFile(mFilePath)) {
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("image/*");
								Uri imageUri = Uri.fromFile(new File(mFilePath));
								shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri); 
								shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								startActivity(shareIntent);
							}
						}
					} catch(Exception e) {
						// Any failure while building or launching the share intent is reported as
						// an unsupported media toast.
						AirToastManager.showToastMessageCustom(R.string.error_toast_unsupported_media_type, Toast.LENGTH_SHORT);
					}
				}
			});
		}
		
		if(shareButton != null)
		{
			// The shareButton variable is reused for the refresh button, so the refresh handler is
			// only attached when the share button exists.
			shareButton = findViewById(R.id.btn_refresh_qrcode);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refresh requires an active network; the popup's result then decides in
					// onActivityResult whether regeneration runs.
					if(AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
						showMessage(R.string.error_title_network, R.string.error_message_network);
					} else {
						Intent i = new Intent(MyQRCodeViewActivity.this, MessagePopup.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
						i.putExtra("message_popup_message", 
								getResources().getString(R.string.refresh_my_qrcode_message));
						i.putExtra("message_popup_buttontype", 2);
						startActivityForResult(i, REFRESH_MY_QR_CODE);
					}
				}
			});
		}
		
		View saveButton = findViewById(R.id.btn_save_image);
		if(saveButton != null)
		{
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View errorLayout = findViewById(R.id.my_qrcode_error_layout);
					if (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) {
						showMessage(R.string.error_title_network, R.string.error_message_network);
					} else {
						new AsyncTask<Void, Void, Integer>() {
							@Override
							protected void onPreExecute() {
								beginBusy(R.string.saving_to_gallery);
							}

							@Override
							protected Integer doInBackground(Void... params) {
								// make filename
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
								Date now = new Date();
								
								// The file name carries a timestamp down to milliseconds, so a
								// second save normally gets a new name. An existing name returns
								// 4, which is shown as a duplicate.
								String destinationFilePath = C.Value.EXTERNAL_ROOT_FOLDER_PATH + "myqrcode" + formatter.format(now) + ".png";
								if (FileUtils.isExistFile(destinationFilePath)) {
									return 4;
								}

								// Result codes read by onPostExecute: 0 for success and 6 for any
								// failure during the copy.
								int result = 0;
								FileInputStream inputStream = null;
								FileOutputStream outputStream = null;
								try {
									//create source file instance
									File file = new File(mFilePath);
									
									//create destination file instance
									File destinationFile = new File(destinationFilePath);
									
									inputStream = new FileInputStream(file);
									outputStream = new FileOutputStream(destinationFile);
									
									byte[] buffer = new byte[1024];
									int length;
									// Copies in 1 KB chunks until read returns 0 or -1 at the end
									// of the file.
									while ((length = inputStream.read(buffer)) > 0){
										outputStream.write(buffer, 0, length);
									}
									
									// Tell the media scanner about the new file so that it is immediately available to the user.
									Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									Uri contentUri = Uri.fromFile(destinationFile);
									mediaScanIntent.setData(contentUri);
									// The media scan is only broadcast after a full copy; a
									// failure before this line skips it.
									sendBroadcast(mediaScanIntent);
									
								} catch (Throwable e) {
									// Catching Throwable sends any error, including a missing
									// source file, to the failure message.
									result = 6;
								} finally {
									// Each stream is closed on its own, so a failure closing one
									// does not leave the other open; close errors do not change
									// the result.
									if (inputStream != null) {
										try {
											inputStream.close();
										} catch (IOException e) {
											// close 실패한 경우는 그냥 무시함.
										}
									}
									if (outputStream != null) {
										try {
											outputStream.close();
										} catch (IOException e) {
											// close 실패한 경우는 그냥 무시함.
										}
									}
								}
								
								return result;
							}

							@Override
							protected void onPostExecute(Integer result) {
								// Ends the busy indicator started in onPreExecute before any
								// message is shown.
								endBusy();
								
								// Any code other than 0 and 6, which here can only be 4, is
								// reported as a duplicate file.
								if (result == 6) {
									MyQRCodeViewActivity.this.showMessage(R.string.label_error, R.string.saving_to_gallery_result_fail);
								} else if (result == 0) {
									AirToastManager.showToastMessageCustom(R.string.saving_to_gallery_result_success, Toast.LENGTH_LONG, false);
								} else {
									MyQRCodeViewActivity.this.showMessage(R.string.label_confirm, R.string.saving_file_result_duplicate);
								}
							}

						}.execute();						
					}
				}
			});
		}
		
		// An existing cached file is decoded directly; if decoding yields null, onTaskCompleted
		// shows the error layout.
		if (FileUtils.isExistFile(mFilePath)) {
			onTaskCompleted(BitmapFactory.decodeFile(mFilePath));
		} else {
			// With no cached file, generation runs with false as its second argument, while
			// refresh passes true.
			new QRCodeGenerateTask(this, false).execute();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled popup or any result other than OK leaves the current code as it is.
		if(resultCode != RESULT_OK){
			return;
		}
		
		switch(requestCode){
			case REFRESH_MY_QR_CODE:
				new QRCodeGenerateTask(this, true).execute();
				break;
				
			default:
				break;
		}
	}

	@Override
	public void onTaskCompleted(Bitmap result) {
		View qrCodeLayout = findViewById(R.id.my_qrcode_layout);
		View errorLayout = findViewById(R.id.my_qrcode_error_layout);
		// Both layouts must exist in the loaded view; otherwise the result is ignored.
		if (qrCodeLayout != null && errorLayout != null) {
			// A null bitmap, from generation or from decoding, shows the error layout, which also
			// blocks share and save.
			if (result == null) {
				qrCodeLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
				ImageView errorImage = (ImageView) findViewById(R.id.my_qrcode_error_image);
				errorImage.setBackgroundResource(R.drawable.setting_img_qr_nosupport);
				TextView errorText = (TextView) findViewById(R.id.my_qrcode_error_text);
				errorText.setText(R.string.error_my_qrcode_load_noti);
			} else {
				qrCodeLayout.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
				ImageView qrCode = (ImageView) findViewById(R.id.my_qrcode_view);
				qrCode.setImageBitmap(result);
			}
		}
	}
}
