/*
 * Holds a country's code string, code number, display name and major-country flag; the display
 * name is not set directly but derived by setCountryName from the code string, and equality
 * compares the code string only.
 */
package net.daum.android.air.domain;

import java.util.Locale;

public final class AirCountryCode {
 private String mCountryCodeNumber;
 private String mCountryCodeString;
 private String mCountryName;
 private boolean mMajorCountry = false;
 
 public void setCountryCodeString(String countryCodeString) {
  mCountryCodeString = countryCodeString;
 }

 public String getCountryCodeString() {
  return mCountryCodeString;
 }
 
 public void setCountryCodeNumber(String countryCodeNumber) {
  mCountryCodeNumber = countryCodeNumber;
 }

 public String getCountryCodeNumber() {
  return mCountryCodeNumber;
 }

 /**
  * Call after setCountryCodeString: the locale pairs the default language with this code, so the
  * name comes out in the user's language, and it is not refreshed if the code changes later.
  */
 public void setCountryName() {
  Locale locale = new Locale(Locale.getDefault().getLanguage(), mCountryCodeString);
  mCountryName = locale.getDisplayCountry();
 }
 
 public String getCountryName() {
  return mCountryName;
 }

 public void setMajorCountry(boolean majorCountry) {
  mMajorCountry = majorCountry;
 }
 
 public boolean getMajorCountry() {
  return mMajorCountry;
 }
 
 @Override
 public boolean equals(Object o) {
  boolean equal = false;
  if(o != null) {
   AirCountryCode country = (AirCountryCode)o;
   if(mCountryCodeString != null && mCountryCodeString.equals(country.mCountryCodeString)) {
    equal = true;
   }
  }
  return equal;
 }
 
}
