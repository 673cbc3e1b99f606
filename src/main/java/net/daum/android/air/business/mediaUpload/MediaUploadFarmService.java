/*
 * Picks the upload service id for a file from its name's extension. getFileType takes the text
 * from the last dot, lowercases it, and looks it up in the image, movie, audio and document sets
 * in that order, falling back to "etc". getFileServiceId then maps that category to one of the
 * SERVICE_ID constants.
 */
package net.daum.android.air.business.mediaUpload;

import java.util.Set;
import java.util.TreeSet;

public class MediaUploadFarmService {

	//[File type]
	public static final String SERVICE_ID_IMG = "myp_moi";
	public static final String SERVICE_ID_MOV = "myp_mom";
	public static final String SERVICE_ID_AUD = "myp_moa";
	public static final String SERVICE_ID_DOC = "myp_mod";
	/**
	 * getFileServiceId never returns this id.
	 */
	public static final String SERVICE_ID_PUBLIC = "myp_pub"; //for profile
	public static final String SERVICE_ID_ETC = "myp_moe";
	//[File extenstions]
	//Image
	private static Set<String> imgSet = new TreeSet<String>();
	static{
		// Entries carry the leading dot and are lowercase, matching the lookup key getFileType
		// builds.
		imgSet.add(".bmp");
		imgSet.add(".gif");
		imgSet.add(".jpg");
		imgSet.add(".jpeg");
		imgSet.add(".png");
		imgSet.add(".psd");
		imgSet.add(".tiff");
	}
	//Movie
	private static Set<String> movSet = new TreeSet<String>();
	static{
		movSet.add(".mov");
		movSet.add(".avi");
		movSet.add(".3gp");
		movSet.add(".mp4");
	}
	//Audio
	private static Set<String> audSet = new TreeSet<String>();
	static{
		audSet.add(".wav");
		audSet.add(".mp3");
		audSet.add(".m4a");
	}
	//Document
	private static Set<String> docSet = new TreeSet<String>();
	static{
		docSet.add(".doc");
		docSet.add(".docx");
		docSet.add(".xls");
		docSet.add(".xlsx");
		docSet.add(".ppt");
		docSet.add(".pptx");
		docSet.add(".hwp");
		docSet.add(".pdf");
	}
	private static String getFileType(String fileName) {
		String fileType = null;
		if (fileName != null) {
			// The last dot decides the extension: "a.tar.JPG" gives ".jpg" and so "img", while
			// "x." gives "." and so "etc".
			int posExt = fileName.lastIndexOf('.');
			if(posExt >=0) {
				String fileExt = fileName.substring(posExt, fileName.length()).toLowerCase();
				if (imgSet.contains(fileExt)) {
					fileType = "img"; 
				}
				else if (movSet.contains(fileExt)) {
					fileType = "mov"; 
				}
				else if (audSet.contains(fileExt)) {
					fileType = "aud"; 
				}
				else if (docSet.contains(fileExt)) {
					fileType = "doc";
				}
				else {
					fileType = "etc";
				}
			}
		}
		return fileType; 
	}
	/**
	 * 미디어 파일 업로드용 service id 추출
	 * @param fileName
	 * @return
	 */
	public static String getFileServiceId(String fileName) {
		// A null name or one with no dot gives a null type, which falls through to SERVICE_ID_ETC.
		String fileType = getFileType(fileName);
		if("img".equals(fileType)) {
			return SERVICE_ID_IMG;
		}
		else if("aud".equals(fileType)) {
			return SERVICE_ID_AUD;
		}
		else if("mov".equals(fileType)) {
			return SERVICE_ID_MOV;
		}
		else if("doc".equals(fileType)) {
			return SERVICE_ID_DOC;
		}
		else {
			return SERVICE_ID_ETC;
		}
	}
}
