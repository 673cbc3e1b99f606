package net.daum.mf.code;

/**
 * Result of one decode: the kind of code (16 for a QR code, 32 for another barcode) and its text.
 */
public class CodeClientResult {

	private int type;
	private String data;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
