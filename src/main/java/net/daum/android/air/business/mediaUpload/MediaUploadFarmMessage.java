package net.daum.android.air.business.mediaUpload;

import android.widget.ProgressBar;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.daum.android.air.business.AirReleaseManager;
import net.daum.android.air.common.TransmitCancelChecker;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************
 * 업로드팜과의 통신을 이 클래스 내에서만 한다고 보면 될 것이다.
 *******************************************************************/

public class MediaUploadFarmMessage {
	private static final String TAG = MediaUploadFarmMessage.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	private static final String MEDIA_UPLOAD_FRAM_URL = AirReleaseManager.getUploadFarmUrl();	
	// 전송 버퍼 크기는 파일크기를 최소 progress 횟수로 나눈 값 이상이 되도록 최소 크기부터 두배씩 늘리되 최대 크기를 넘지 않는다.
	private final static int UPLOAD_MAX_BUFFER_SIZE = 128 * 1024;
	private final static int UPLOAD_MIN_BUFFER_SIZE = 1 * 1024;
	private final static int UPLOAD_MIN_PROGRESS_STEP = 20;  

	/**
	 * 업로드팜 관련된 연결 객체를 생성한다.
	 */
	private static HttpURLConnection _openConnect(final String URLParameter) throws Exception {
		try {
			URL url = new URL(URLParameter);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The 30 s limit applies to connecting and to each read of the response.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			return conn;
		} 
		catch (IOException ioe) {
			throw ioe;
		}

	}
	/**
	 * 열었던 연결을 닫는다. 별 다른 이상 없이 완료되었거나, exception이 던져졌을 때 사용하도록 한다.
	 * conn이 null인 경우는 아무 동작도 하지 않는다.
	 */
	private static void _closeConnect(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * Document에서 response_code를 파싱한다. 파싱하다 오류나는 경우
	 * 잘못된 xml schema인 경우 null을 리턴하도록 한다
	 */
	private static String _parseResponseCode(Document doc) {
		String respCode = null;
		try {
			// A missing or empty response_code element leaves null. The exception from a missing
			// element is swallowed.
			Node childNode = doc.getDocumentElement().getElementsByTagName("response_code").item(0).getFirstChild();
			if (childNode != null) {
				respCode = childNode.getNodeValue();
			}
		} catch (Exception e) {
			;
		}
		return respCode;
	}

	/**
	 * 멀티파트 헤더와 파일을 보낸다
	 */
	private static void _sendUploadRequest(final String token, final String daum_cookie, final String filename, final String path, final String fileServiceId, final ProgressBar indicator, final TransmitCancelChecker cancelChecker, final HttpURLConnection conn) throws Exception {
		FileInputStream fileInputStream = null;
		DataOutputStream dataOutputStream = null;
		Timer forceTimer = null;
		try {
			fileInputStream = new FileInputStream(path);
			// 가용바이트 숫자 
			int filesize = fileInputStream.available();
			int upBufferSize = UPLOAD_MIN_BUFFER_SIZE;
			// The buffer starts at 1 KiB and doubles until it reaches filesize/20 or 128 KiB. For
			// example, 1,000,000 bytes gives an interval of 50,000, so 1024 doubles six times to
			// 65,536. A 10,000,000-byte file caps at 131,072.
			int buffInterval = filesize / UPLOAD_MIN_PROGRESS_STEP;
			while ((upBufferSize < buffInterval) && (upBufferSize < UPLOAD_MAX_BUFFER_SIZE) ) {
				upBufferSize = upBufferSize * 2;
			}
			// This must be set, together with the Content-Type, before getOutputStream connects.
			// Chunked mode sends the body without first buffering it to learn its length.
			conn.setChunkedStreamingMode(upBufferSize);
			// This boundary must match the one _addMultiPart and _writeEndOfMultiPart write.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=gc0p4Jq0M2Yt08jU534c0pmultipartdelimeter");
			
			dataOutputStream = new DataOutputStream(conn.getOutputStream());
			_addMultiPart(dataOutputStream, "daum_cookie", daum_cookie, false);
			_addMultiPart(dataOutputStream, "service", fileServiceId, false);
			_addMultiPart(dataOutputStream, "src", "file", false);
			_addMultiPart(dataOutputStream, "type", "attach", false);
			// The file part goes last. Its bytes follow directly, and the closing boundary
			// supplies the line end after them.
			_addMultiPart(dataOutputStream, "file", filename, true);
			dataOutputStream.flush();

			if (indicator != null) {
				indicator.setMax(filesize);
				// A single unit, so the bar shows movement before the first chunk.
				indicator.incrementProgressBy(1); //show sign
			}

			//개별 쓰기에 타임아웃을 줄 수 없으므로 타이머로 일정 시간 안에 쓰기가 끝나지 않으면 연결을 끊는다.
			forceTimer = new Timer();
			// create a buffer of maximum size
			int maxBufferSize = Math.min(filesize, upBufferSize);
			// For an empty file the size 0 makes a zero-length buffer and read returns 0. Only the
			// form fields and the closing boundary are then sent.
			byte[] buffer = new byte[maxBufferSize];
			// read file and write it into form...
			int bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
			while (bytesRead > 0) {
				if(cancelChecker != null && cancelChecker.getCancelled()) {
					throw new InterruptedIOException("Send media cancelled.");
				}				
				// Watchdog for each chunk: if one write blocks for more than 30 s, the task
				// disconnects the connection, which makes the write fail. The task is cancelled
				// once the write returns.
				TimerTask forceTimerTask = new TimerTask() {
					@Override
					public void run() {
						conn.disconnect();
					}
				};
				forceTimer.schedule(forceTimerTask, 30000L);

				dataOutputStream.write(buffer, 0, bytesRead);
				dataOutputStream.flush();

				forceTimerTask.cancel();

				if (indicator != null) {
					indicator.incrementProgressBy(maxBufferSize);
				}
				// The next read is limited to the bytes still available, so the last chunk is
				// short. The loop ends when read returns 0 or -1.
				maxBufferSize = Math.min(fileInputStream.available(), upBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
			}
			_writeEndOfMultiPart(dataOutputStream);
			dataOutputStream.flush();
			
			if (indicator != null) {
				indicator.setProgress(filesize);
			}
		} catch (Exception e) {
			throw e;
		} finally { //처리가 완료되면 무조건 스트림을 닫는다
			if (forceTimer != null) {
				forceTimer.cancel();
			}
			if (fileInputStream != null) {
				fileInputStream.close();
			}
			if (dataOutputStream != null) {
				// Close failures on the output side are ignored, but closing the input stream
				// above may still throw.
				try {dataOutputStream.close();} catch(Exception ignore) {} //exception 무시
			}
		}
	}

	/**
	 * http response code가 200이고 xml response_code가 2xx인 경우 attach property 값에서 
	 * destination local server address를 추출해서 리턴한다.
	 * http response code가 200이 아니거나 xml response_code가 2xx가 아니면 exception을 던진다.
	 */
	private static String _processUploadResponse(final HttpURLConnection conn) throws Exception {
		String destinationLocalServerAddress = null;
		try {
			// 200 코드인 경우만 success라 하고 나머지는 다 exception으로 처리된다.
			int resultCode = conn.getResponseCode();
			// Any status other than 200 becomes a MediaUploadFarmException carrying the status
			// code as text.
			if (resultCode != HttpURLConnection.HTTP_OK) {
				throw new MediaUploadFarmException(Integer.toString(resultCode), "HTTP Resonse is not 200");
			}
			// 200 OK일 경우 response-body를 parsing하여 처리한다
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// DOCTYPE 선언을 허용하지 않아 외부 엔티티 참조를 막는다
			try {
				// Some parsers reject this feature. In that case parsing goes on with only entity
				// expansion turned off.
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignore) {
			}
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(conn.getInputStream());
			// get response_code
			String respCode = _parseResponseCode(doc);
			// response_code가 없으면 null을 리턴한다
			if (respCode == null) {
				// A body without response_code returns null, not an exception.
				return null;
			}
			// 2xx가 아닌 response code인 경우 -> exception을 던진다.
			if (!(respCode.startsWith("2"))) {
				// Any code starting with "2" counts as success.
				throw new MediaUploadFarmException(respCode, "XML response code is not 2xx");
			}
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("property");
			for (int i = 0; i < nodes.getLength(); i++) {				
				Node node = nodes.item(i);				
				// The first attribute of each property is read as its name, and the first "attach"
				// found wins.
				String name = node.getAttributes().item(0).getNodeValue();
				if ("attach".equals(name)) {
					String value = node.getFirstChild().getNodeValue();				
					int checkPoint = 0;
					// 여섯번째 "/" 이후의 부분만 사용한다.
					for (int prefixPoint = 0 ; prefixPoint < 6; prefixPoint ++) {
						checkPoint = value.indexOf("/", checkPoint + 1);
						if (checkPoint < 0) {
							return null;
						}	
					}
					destinationLocalServerAddress = value.substring(checkPoint+1);
					destinationLocalServerAddress = destinationLocalServerAddress.replace("/", ":");
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		}		
		return destinationLocalServerAddress;
	}

	/**
	 * 업로드팜에 파일을 업로드하고 destination local server address를 리턴한다.
	 * 연결 객체를 만들 수 없으면 null을 리턴한다.
	 */
	public static String upload(String token, String daum_cookie, String filename, String path, String fileServiceId, ProgressBar indicator, TransmitCancelChecker cancelChecker) throws Exception {
		//웹서비스 URL 생성
		String uploadFarmFullURL = MEDIA_UPLOAD_FRAM_URL + "?token="+ token;

		//커넥션 생성
		//여기서는 exception을 그대로 던져, caller에서 처리하도록 한다.
		HttpURLConnection conn = _openConnect(uploadFarmFullURL);
		if (conn == null) {
			return null;
		}
		try {
			_sendUploadRequest(token, daum_cookie, filename, path, fileServiceId, indicator, cancelChecker, conn);
			// The response is read only after the whole body is written. The finally block
			// disconnects on every path.
			return _processUploadResponse(conn);
		} catch (Exception e) { //여기서는 exception을 처리할 필요없이 던져서 caller에서 처리
			throw e;
		} finally {
			_closeConnect(conn);
		}
	}

	public static void query(String token, String daum_cookie, String filename, String filePath, final int fileSize, final String checkSum) {
	}

	public static void info(String token, String daum_cookie, String fileURL) {
	}

	public static void append(String token, String daum_cookie, String fileURL) {
	}

	//multi part write용 util
	private static void _addMultiPart(DataOutputStream outputStream, String name, String content, boolean isFile) throws IOException {
		byte[] lineEnd = "\r\n".getBytes();
		// Two hyphens, the multipart prefix of every boundary line.
		byte[] boundary = { 45, 45 };
		byte[] contentDispositionString = "content-disposition: form-data; name=".getBytes();
		byte[] fileNameString = "; filename=".getBytes();
		byte[] quotation_mark = "\"".getBytes();
		byte[] contentTypeString = "Content-Type: application/octet-stream".getBytes();

		outputStream.write(boundary);
		outputStream.write("gc0p4Jq0M2Yt08jU534c0pmultipartdelimeter".getBytes());
		outputStream.write(lineEnd);
		outputStream.write(contentDispositionString);
		outputStream.write(quotation_mark);
		outputStream.write(name.getBytes());
		outputStream.write(quotation_mark);
		if (isFile) {
			outputStream.write(fileNameString);
			outputStream.write(quotation_mark);
			outputStream.write(content.getBytes());
			outputStream.write(quotation_mark);
			outputStream.write(lineEnd );
			outputStream.write(contentTypeString);
			outputStream.write(lineEnd);
			outputStream.write(lineEnd);
		} else {
			outputStream.write(lineEnd);
			outputStream.write(lineEnd);
			outputStream.write(content.getBytes());
			outputStream.write(lineEnd);
		}		
	}
	private static void _writeEndOfMultiPart(DataOutputStream outputStream) throws IOException {
		byte[] lineEnd = "\r\n".getBytes();
		byte[] boundary = { 45, 45 }; 
		// This CRLF ends the file bytes. The trailing hyphens mark the final boundary.
		outputStream.write(lineEnd);
		outputStream.write(boundary);
		outputStream.write("gc0p4Jq0M2Yt08jU534c0pmultipartdelimeter".getBytes());
		outputStream.write(boundary);
		outputStream.write(lineEnd);
	}
}
