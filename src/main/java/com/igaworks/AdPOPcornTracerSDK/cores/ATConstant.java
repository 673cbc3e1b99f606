/*
 * Fills the confirm, complete and progress labels once, at construction: in Korean when the
 * default locale's language contains "ko", and in English otherwise.
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

import java.util.Locale;

public class ATConstant {

	public String confirm;
	public String complete;
	public String process;
	
	public ATConstant()
	{
		getLocaleMessage();
	}
	
	private void getLocaleMessage()
	{
		Locale currLocale = Locale.getDefault();
		
		if(currLocale.getLanguage().contains("ko"))
		{
			this.confirm = "확인";
			this.complete = " 완료";
			this.process = "진행상황   ";
		}
		else
		{
			this.confirm = "confirm";
			this.complete = " complete";
			this.process = "Now   ";
		}
	}
}
